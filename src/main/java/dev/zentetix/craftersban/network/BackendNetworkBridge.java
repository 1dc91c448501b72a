/*
 * Relays punishment and lockdown events between servers over a plugin messaging channel, and
 * applies events received from other servers to the local caches. Outgoing events are built by
 * NetworkPayload factories and turned into JSON bytes by NetworkCodec. They are then sent through
 * any online player, since plugin messages travel over a player connection; with nobody online
 * they wait in a queue until flushPendingMessages is given a carrier. Incoming bytes are decoded,
 * dropped when they name this server as origin, and dispatched by type to handlers that update
 * CacheManager and LockdownManager, broadcast text and schedule kicks. The channel is used only
 * when the config reports a local database.
 */
package dev.zentetix.craftersban.network;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.managers.CacheManager;
import dev.zentetix.craftersban.managers.LockdownManager;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class BackendNetworkBridge implements PluginMessageListener {

    /**
     * Uses the namespace:name form that plugin channels require; registration, sending, flushing
     * and the incoming filter all use this one string.
     */
    public static final String CHANNEL = "craftersban:network";
    /**
     * Marks a punishment with no player UUID: handlers skip UUID caches and UUID kicks when they
     * see it, and lockdown kick screens use it as the staff UUID.
     */
    private static final UUID ZERO_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    private final CraftersBan plugin;
    /**
     * Holds encoded messages waiting for a player connection, oldest first; the concurrent queue
     * lets adds and polls happen without a lock.
     */
    private final ConcurrentLinkedQueue<byte[]> pendingMessages = new ConcurrentLinkedQueue<>();

    public BackendNetworkBridge(CraftersBan plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers both directions of the channel only with a local database; with a central one it
     * logs and returns, so this listener never receives anything.
     */
    public void register() {
        if (!plugin.getConfigManager().isLocalDatabase()) {
            plugin.getLogger().info("[Network] DB centralizada detectada. Bridge proxy desactivado.");
            return;
        }

        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, this);
    }

    /**
     * Undoes register, and runs even when register skipped registration.
     */
    public void unregister() {
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL, this);
    }

    public void sendPunishmentApplied(Punishment punishment, String broadcastMessage) {
        send(NetworkPayload.forPunishmentApplied(punishment, broadcastMessage));
    }

    public void sendPunishmentRemoved(Punishment punishment, String broadcastMessage, String removedByName, UUID removedByUuid) {
        send(NetworkPayload.forPunishmentRemoved(punishment, broadcastMessage, removedByName, removedByUuid));
    }

    public void sendLockdownToggle(boolean enabled, String reason, String staffName, UUID staffUuid, String broadcastMessage) {
        send(NetworkPayload.forLockdownToggle(localServerName(), enabled, reason, staffName, staffUuid, broadcastMessage));
    }

    /**
     * Sends every queued message, oldest first, through the given player; a null carrier leaves
     * the queue untouched.
     */
    public void flushPendingMessages(Player carrier) {
        if (carrier == null) {
            return;
        }

        byte[] next;
        // poll removes each entry before it is sent, so a message goes out at most once even if
        // this method runs again.
        while ((next = pendingMessages.poll()) != null) {
            carrier.sendPluginMessage(plugin, CHANNEL, next);
        }
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!CHANNEL.equals(channel)) {
            return;
        }

        // fromBytes yields null for bytes that don't decode into a NetworkPayload; the type check
        // also drops JSON that parsed but has no type.
        NetworkPayload payload = NetworkCodec.fromBytes(message);
        if (payload == null || payload.getType() == null) {
            plugin.getLogger().warning("Ignored malformed network payload on " + CHANNEL + ".");
            return;
        }

        // Ignorar mensajes originados en este mismo servidor
        if (payload.getServer() != null && payload.getServer().equalsIgnoreCase(localServerName())) {
            return;
        }

        // SYNC_REQUEST and any other type fall to default and are ignored.
        switch (payload.getType()) {
            case PUNISHMENT_APPLIED:
                handlePunishmentApplied(payload);
                break;
            case PUNISHMENT_REMOVED:
                handlePunishmentRemoved(payload);
                break;
            case LOCKDOWN_TOGGLE:
                handleLockdownToggle(payload);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing without a local database, in line with register. Otherwise it encodes first, so
     * the same bytes are either sent now or queued unchanged.
     */
    private void send(NetworkPayload payload) {
        if (!plugin.getConfigManager().isLocalDatabase()) return;
        byte[] bytes = NetworkCodec.toBytes(payload);
        // Any online player can carry the message, because it only rides that player's connection.
        Player carrier = firstOnlinePlayer();

        if (carrier == null) {
            pendingMessages.add(bytes);
            plugin.getLogger().warning("Queued network message because no player connection is available for plugin messaging.");
            return;
        }

        carrier.sendPluginMessage(plugin, CHANNEL, bytes);
    }

    /**
     * Returns null when nobody is online; otherwise returns whichever player the online collection
     * yields first.
     */
    private Player firstOnlinePlayer() {
        Collection<? extends Player> players = Bukkit.getOnlinePlayers();
        if (players.isEmpty()) {
            return null;
        }
        return players.iterator().next();
    }

    /**
     * Mirrors a punishment made elsewhere into the local caches. UUID-keyed entries are added
     * unless the UUID is the all-zero one, and IP-keyed entries when the IP is present and not
     * blank; IP bans and IP mutes fill both caches. The broadcast runs for every punishment that
     * passed the null check, including types the switch ignores.
     */
    private void handlePunishmentApplied(NetworkPayload payload) {
        Punishment punishment = payload.toPunishment();
        if (punishment == null || punishment.getType() == null) {
            return;
        }

        CacheManager cacheManager = plugin.getCacheManager();
        switch (punishment.getType()) {
            case BAN:
            case TEMPBAN:
                if (!ZERO_UUID.equals(punishment.getUuid())) {
                    cacheManager.addActiveBan(punishment.getUuid(), punishment);
                }
                // A missing kick_network_wide counts as false. The kick screen key is "ban" for
                // permanent punishments and "ban.temp" otherwise.
                if (Boolean.TRUE.equals(payload.getKickNetworkWide())) {
                    kickPlayerIfOnline(punishment, punishment.isPermanent() ? "ban" : "ban.temp");
                }
                break;
            case IPBAN:
            case TEMPIPBAN:
                if (punishment.getIp() != null && !punishment.getIp().isBlank()) {
                    cacheManager.addActiveIpBan(punishment.getIp(), punishment);
                }
                if (!ZERO_UUID.equals(punishment.getUuid())) {
                    cacheManager.addActiveBan(punishment.getUuid(), punishment);
                }
                if (Boolean.TRUE.equals(payload.getKickNetworkWide())) {
                    // Kicks by IP, not by UUID, so every connection sharing that address is
                    // removed; the key is "ipban" or "ipban.temp".
                    kickPlayersByIp(punishment, punishment.isPermanent() ? "ipban" : "ipban.temp");
                }
                break;
            case MUTE:
            case TEMPMUTE:
                if (!ZERO_UUID.equals(punishment.getUuid())) {
                    cacheManager.addActiveMute(punishment.getUuid(), punishment);
                }
                break;
            case IPMUTE:
            case TEMPIPMUTE:
                if (punishment.getIp() != null && !punishment.getIp().isBlank()) {
                    cacheManager.addActiveIpMute(punishment.getIp(), punishment);
                }
                if (!ZERO_UUID.equals(punishment.getUuid())) {
                    cacheManager.addActiveMute(punishment.getUuid(), punishment);
                }
                break;
            default:
                break;
        }

        broadcastIfPresent(payload.getBroadcastMessage());
    }

    /**
     * Removes cache entries by UUID and by IP under the same zero-UUID and blank-IP rules as the
     * apply handler, but kicks nobody.
     */
    private void handlePunishmentRemoved(NetworkPayload payload) {
        Punishment punishment = payload.toPunishment();
        if (punishment == null || punishment.getType() == null) {
            return;
        }

        CacheManager cacheManager = plugin.getCacheManager();
        switch (punishment.getType()) {
            case BAN:
            case TEMPBAN:
                if (!ZERO_UUID.equals(punishment.getUuid())) {
                    cacheManager.removeActiveBan(punishment.getUuid());
                }
                break;
            case IPBAN:
            case TEMPIPBAN:
                if (!ZERO_UUID.equals(punishment.getUuid())) {
                    cacheManager.removeActiveBan(punishment.getUuid());
                }
                if (punishment.getIp() != null && !punishment.getIp().isBlank()) {
                    cacheManager.removeActiveIpBan(punishment.getIp());
                }
                break;
            case MUTE:
            case TEMPMUTE:
                if (!ZERO_UUID.equals(punishment.getUuid())) {
                    cacheManager.removeActiveMute(punishment.getUuid());
                }
                break;
            case IPMUTE:
            case TEMPIPMUTE:
                if (!ZERO_UUID.equals(punishment.getUuid())) {
                    cacheManager.removeActiveMute(punishment.getUuid());
                }
                if (punishment.getIp() != null && !punishment.getIp().isBlank()) {
                    cacheManager.removeActiveIpMute(punishment.getIp());
                }
                break;
            default:
                break;
        }

        broadcastIfPresent(payload.getBroadcastMessage());
    }

    /**
     * Applies the toggle under this server's own name, not the origin named in the payload, so
     * each receiving server locks or unlocks itself. Enabling sets the cache flag, locks the
     * server, then stores the reason (empty when absent) and the staff (CONSOLE when absent).
     * Disabling clears the flag and unlocks.
     */
    private void handleLockdownToggle(NetworkPayload payload) {
        String localServerName = localServerName();
        CacheManager cacheManager = plugin.getCacheManager();
        LockdownManager lockdownManager = plugin.getLockdownManager();
        // A missing lockdown_enabled counts as false, so such a payload unlocks.
        boolean enabled = Boolean.TRUE.equals(payload.getLockdownEnabled());

        if (enabled) {
            cacheManager.setLockdownActive(localServerName, true);
            lockdownManager.lockServer(localServerName);
            lockdownManager.setLockdownReason(localServerName, Objects.toString(payload.getReason(), ""));
            lockdownManager.setLockdownStaff(localServerName, Objects.toString(payload.getStaff(), "CONSOLE"));
        } else {
            cacheManager.setLockdownActive(localServerName, false);
            lockdownManager.unlockServer(localServerName);
        }

        broadcastIfPresent(payload.getBroadcastMessage());

        // Kicks happen only when enabling with kick_network_wide set; runTask moves the loop onto
        // the server's main thread on a later tick.
        if (enabled && Boolean.TRUE.equals(payload.getKickNetworkWide())) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    // Players holding craftersban.lockdown.bypass stay connected.
                    if (online.hasPermission("craftersban.lockdown.bypass")) {
                        continue;
                    }

                    // This LOCKDOWN punishment is used only to fill the kick screen. Its reason
                    // falls back to "Maintenance", unlike the empty reason stored in
                    // LockdownManager, and its duration and end of -1 match the defaults
                    // toPunishment uses for missing values.
                    Punishment lockdownPunishment = new Punishment();
                    lockdownPunishment.setName(online.getName());
                    lockdownPunishment.setUuid(online.getUniqueId());
                    // getAddress can be null, and then the IP is left null.
                    lockdownPunishment.setIp(online.getAddress() != null ? online.getAddress().getAddress().getHostAddress() : null);
                    lockdownPunishment.setType(PunishmentType.LOCKDOWN);
                    lockdownPunishment.setReason(Objects.toString(payload.getReason(), "Maintenance"));
                    lockdownPunishment.setStaffName(Objects.toString(payload.getStaff(), "CONSOLE"));
                    lockdownPunishment.setStaffUuid(ZERO_UUID);
                    lockdownPunishment.setServer(localServerName);
                    lockdownPunishment.setDuration(-1L);
                    lockdownPunishment.setStart(System.currentTimeMillis());
                    lockdownPunishment.setEnd(-1L);
                    lockdownPunishment.setActive(true);

                    online.kick(plugin.getMessageManager().getKickScreenComponent("lockdown", lockdownPunishment));
                }
            });
        }
    }

    /**
     * Null or blank text means there is nothing to announce; otherwise the message manager parses
     * the text and Bukkit.broadcast sends it to everyone.
     */
    private void broadcastIfPresent(String broadcastMsg) {
        if (broadcastMsg == null || broadcastMsg.isBlank()) {
            return;
        }

        Bukkit.broadcast(plugin.getMessageManager().parseComponent(broadcastMsg));
    }

    /**
     * Finds the player by UUID and kicks them on the main thread. The screen is built before
     * scheduling, and the online check is repeated inside the task because the player may leave
     * before it runs.
     */
    private void kickPlayerIfOnline(Punishment punishment, String screenType) {
        if (ZERO_UUID.equals(punishment.getUuid())) {
            return;
        }

        Player target = Bukkit.getPlayer(punishment.getUuid());
        if (target == null || !target.isOnline()) {
            return;
        }

        Component kickScreen = plugin.getMessageManager().getKickScreenComponent(screenType, punishment);
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (target.isOnline()) {
                target.kick(kickScreen);
            }
        });
    }

    /**
     * Kicks every online player whose host address string is exactly equal, as text, to the
     * punishment IP.
     */
    private void kickPlayersByIp(Punishment punishment, String screenType) {
        if (punishment.getIp() == null || punishment.getIp().isBlank()) {
            return;
        }

        Component kickScreen = plugin.getMessageManager().getKickScreenComponent(screenType, punishment);
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.getAddress() == null) {
                    continue;
                }

                String ip = online.getAddress().getAddress().getHostAddress();
                if (punishment.getIp().equals(ip)) {
                    online.kick(kickScreen);
                }
            }
        });
    }

    /**
     * Reads server-name from config on every call, falling back to "Server". The same value names
     * the origin of outgoing lockdowns, filters echoes and keys local lockdown state.
     */
    private String localServerName() {
        return plugin.getConfig().getString("server-name", "Server");
    }
}
