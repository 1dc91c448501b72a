/*
 * Runs the proxy side of the ban system. enable prepares the data folder, the config file and the
 * database. Each inbound message from a backend server is decoded, applied either to the database
 * or to an in-memory lockdown state, adjusted to the network settings and re-encoded for
 * forwarding; a null result means the message is dropped. Per-player state is kept in concurrent
 * collections keyed by UUID, and removePlayer clears all of it at once. processInbound depends on
 * enable having completed, because it reads proxyConfig and databaseManager.
 */
package dev.zentetix.craftersban.proxy;

import dev.zentetix.craftersban.managers.LockdownManager;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;
import dev.zentetix.craftersban.network.NetworkCodec;
import dev.zentetix.craftersban.network.NetworkMessage;
import dev.zentetix.craftersban.network.NetworkPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyCoordinator {

    private final String environmentName;
    private final ClassLoader classLoader;
    private final Path dataDirectory;
    private final ProxyLogger logger;

    /**
     * Lockdown state lives only in this object's memory and starts empty for every new
     * coordinator.
     */
    private final LockdownManager lockdownManager = new LockdownManager();

    private ProxyConfig proxyConfig;
    private ProxyDatabaseManager databaseManager;
    private final Set<UUID> verifiedPlayers = ConcurrentHashMap.newKeySet();
    private final Set<UUID> firstConnectionAttempted = ConcurrentHashMap.newKeySet();
    /**
     * Only active, unexpired bans are put in, and an entry that has since expired is removed on
     * its next read.
     */
    private final ConcurrentHashMap<UUID, Punishment> cachedBans = new ConcurrentHashMap<>();

    public ProxyCoordinator(String environmentName, ClassLoader classLoader, Path dataDirectory, ProxyLogger logger) {
        this.environmentName = environmentName;
        this.classLoader = classLoader;
        this.dataDirectory = dataDirectory;
        this.logger = logger;
    }

    public void enable() throws IOException {
        // The directory must exist before the default config is copied into it, and the config
        // must be loaded before the database manager is built from it.
        Files.createDirectories(dataDirectory);
        ProxyConfigLoader.ensureDefaultFiles(classLoader, dataDirectory);
        this.proxyConfig = ProxyConfigLoader.load(dataDirectory);
        try {
            this.databaseManager = new ProxyDatabaseManager(logger, dataDirectory, proxyConfig);
            this.databaseManager.connect();
            this.databaseManager.initTables();
        } catch (Exception exception) {
            // Connection and table-creation failures of any kind are all rethrown as one checked
            // IOException.
            throw new IOException("Failed to initialize proxy database", exception);
        }
        if ("h2".equalsIgnoreCase(databaseManager.getActiveDatabaseType())) {
            logger.warn("[CraftersBan] Proxy is using local H2 storage. No MySQL server is required.");
        }
        logger.info("[CraftersBan] Environment detected: " + environmentName);
        logger.info("[CraftersBan] CraftersBan v1.9 enabled successfully (proxy mode).");
    }

    public void disable() {
        if (databaseManager != null) {
            databaseManager.disconnect();
        }
    }

    public byte[] processInbound(byte[] message, String originServer, int originServerOnline, int networkOnline) {
        NetworkPayload payload = NetworkCodec.fromBytes(message);
        // Bytes that decode to nothing, or to a payload without a type, are dropped instead of
        // forwarded.
        if (payload == null || payload.getType() == null) {
            logger.warn("[CraftersBan] Ignored malformed network payload.");
            return null;
        }

        switch (payload.getType()) {
            case PUNISHMENT_APPLIED:
            case PUNISHMENT_REMOVED:
                return processPunishmentMessage(payload);
            case LOCKDOWN_TOGGLE:
                return processLockdownMessage(payload);
            default:
                // Other message types pass through untouched: the original array is returned, not
                // a re-encoded copy.
                return message;
        }
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public Punishment findActiveNetworkBan(UUID uuid, String ip) {
        // Until enable has created the manager, every lookup reports no ban.
        if (databaseManager == null) {
            return null;
        }
        return databaseManager.getActiveBan(uuid, ip);
    }

    public String createNetworkBanMessage(Punishment punishment) {
        if (punishment == null) {
            // Without a punishment the text is plain, with no colour codes.
            return "You are banned from the network.";
        }

        // Lines are joined with newlines and prefixed with section-sign colour codes; for example,
        // a permanent ban with reason "Cheating" and blank staff yields the header, a Reason line
        // and a "Type: Ban" line.
        StringBuilder builder = new StringBuilder();
        builder.append("§cYou are banned from the network.");
        if (punishment.getReason() != null && !punishment.getReason().isBlank()) {
            builder.append("\n§7Reason: §e").append(punishment.getReason());
        }
        if (punishment.getStaffName() != null && !punishment.getStaffName().isBlank()) {
            builder.append("\n§7Staff: §e").append(punishment.getStaffName());
        }
        if (punishment.getType() == PunishmentType.IPBAN || punishment.getType() == PunishmentType.TEMPIPBAN) {
            builder.append("\n§7Type: §eIP Ban");
        } else {
            builder.append("\n§7Type: §eBan");
        }
        // Expiry is shown only for timed punishments with a positive end in epoch milliseconds,
        // and Date.toString formats it in the JVM's default time zone.
        if (!punishment.isPermanent() && punishment.getEnd() > 0L) {
            builder.append("\n§7Expires: §e").append(new Date(punishment.getEnd()));
        }
        return builder.toString();
    }

    public boolean isPlayerVerified(UUID uuid) {
        return verifiedPlayers.contains(uuid);
    }

    public void markPlayerVerified(UUID uuid) {
        verifiedPlayers.add(uuid);
    }

    public boolean isFirstServerConnectionAttempted(UUID uuid) {
        return firstConnectionAttempted.contains(uuid);
    }

    public void markFirstServerConnectionAttempted(UUID uuid) {
        firstConnectionAttempted.add(uuid);
    }

    /**
     * Clears all three per-player records together; otherwise entries stay until they are removed
     * individually.
     */
    public void removePlayer(UUID uuid) {
        verifiedPlayers.remove(uuid);
        firstConnectionAttempted.remove(uuid);
        cachedBans.remove(uuid);
    }

    public Punishment checkCachedBan(UUID uuid) {
        Punishment punishment = cachedBans.get(uuid);
        if (punishment == null) {
            return null;
        }
        // Eviction happens lazily on read, so a timed ban stops matching after its end even if
        // nothing removed it.
        if (punishment.isExpired()) {
            cachedBans.remove(uuid);
            return null;
        }
        return punishment;
    }

    public void cacheBan(UUID uuid, Punishment punishment) {
        // Null, inactive or already expired bans are ignored, so the cache never starts out
        // holding a dead entry.
        if (punishment != null && punishment.isActive() && !punishment.isExpired()) {
            cachedBans.put(uuid, punishment);
        }
    }

    public void removeCachedBan(UUID uuid) {
        cachedBans.remove(uuid);
    }

    private byte[] processPunishmentMessage(NetworkPayload payload) {
        if (payload.getType() == NetworkMessage.PUNISHMENT_APPLIED) {
            databaseManager.recordPunishment(payload);
        } else {
            databaseManager.deactivatePunishment(payload);
            // Only removals touch the cache; an applied ban is recorded but not cached here.
            if (isBan(payload)) {
                removeCachedBan(payload.toPunishment().getUuid());
            }
        }

        // With network-wide broadcast off, the message text is cleared before forwarding.
        if (!proxyConfig.isBroadcastNetworkWide()) {
            payload.setBroadcastMessage(null);
        }
        // Only bans and IP bans, timed or not, have their network-wide kick flag turned off; other
        // types keep the value they arrived with.
        if (isBan(payload) && !proxyConfig.isKickFromAllServers()) {
            payload.setKickNetworkWide(Boolean.FALSE);
        }
        return NetworkCodec.toBytes(payload);
    }

    private byte[] processLockdownMessage(NetworkPayload payload) {
        // With network lockdown disabled in config, lockdown messages are neither applied nor
        // forwarded.
        if (!proxyConfig.isNetworkLockdown()) {
            return null;
        }

        // Only an explicit TRUE locks, so a missing flag is treated as an unlock.
        boolean enabled = Boolean.TRUE.equals(payload.getLockdownEnabled());
        // A payload without a server name applies to the key "network".
        String server = payload.getServer() == null ? "network" : payload.getServer();
        if (enabled) {
            lockdownManager.lockServer(server);
            lockdownManager.setLockdownReason(server, payload.getReason());
            lockdownManager.setLockdownStaff(server, payload.getStaff());
        } else {
            lockdownManager.unlockServer(server);
        }

        if (!proxyConfig.isBroadcastNetworkWide()) {
            payload.setBroadcastMessage(null);
        }
        // Unlike punishments, the kick flag here is always overwritten with the config value, so
        // it can be switched on as well as off.
        payload.setKickNetworkWide(proxyConfig.isKickFromAllServers());
        return NetworkCodec.toBytes(payload);
    }

    private boolean isBan(NetworkPayload payload) {
        if (payload.getTypePunishment() == null) {
            return false;
        }
        // valueOf throws IllegalArgumentException for a name that is not a PunishmentType
        // constant, and that exception propagates out of processInbound.
        PunishmentType type = PunishmentType.valueOf(payload.getTypePunishment());
        return type == PunishmentType.BAN || type == PunishmentType.TEMPBAN || type == PunishmentType.IPBAN || type == PunishmentType.TEMPIPBAN;
    }
}
