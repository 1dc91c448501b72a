/*
 * Implements the punishment API on the plugin's DatabaseManager and cache manager, returning
 * futures that complete off the caller's thread. Profile reads, active checks and revocation each
 * run as one CompletableFuture.supplyAsync task, trying the ban and mute cache before the database
 * where they read bans or mutes. Dispatch instead fires the pre-punish event in a main-thread
 * task, and only if it is not cancelled does a Bukkit async task insert the row, update the cache
 * and fire the post-punish event. Revocation deactivates the row by id, clears the cache and fires
 * the same post event with its revoked flag set.
 */
package dev.zentetix.craftersban.api;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.database.PlayerData;
import dev.zentetix.craftersban.events.PlayerPrePunishEvent;
import dev.zentetix.craftersban.events.PlayerPunishEvent;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;

/**
 * Default implementation of {@link CraftersBanAPI}.
 *
 * <p>All DB operations run <em>asynchronously</em>. Callers may attach their own
 * {@code thenAcceptAsync(…, mainThreadExecutor)} if needed.
 */
public final class CraftersBanAPIImpl implements CraftersBanAPI {

    /**
     * Recorded as the staff UUID in dispatchPunishment and as the revoker UUID in
     * revokeActivePunishment whenever the caller passes none.
     */
    private static final UUID CONSOLE_UUID =
            UUID.fromString("00000000-0000-0000-0000-000000000000");

    private final CraftersBan plugin;
    private final DatabaseManager db;

    public CraftersBanAPIImpl(CraftersBan plugin) {
        this.plugin = plugin;
        // The database manager is read once here, so the plugin must have created it before this
        // runs; the cache and config managers are fetched anew on every call.
        this.db = plugin.getDatabaseManager();
    }

    // ------------------------------------------------------------------ //
    // getProfile
    // ------------------------------------------------------------------ //

    @Override
    public CompletableFuture<PunishmentProfile> getProfile(UUID uuid) {
        // With no executor given this runs on the common ForkJoinPool, and any exception from a
        // database call completes the future exceptionally instead of yielding a partial profile.
        return CompletableFuture.supplyAsync(() -> {
            // Try cache first, fall back to DB
            Punishment activeBan = plugin.getCacheManager().getActiveBan(uuid)
                    .orElseGet(() -> db.getActivePunishment(uuid, PunishmentType.BAN));
            Punishment activeMute = plugin.getCacheManager().getActiveMute(uuid)
                    .orElseGet(() -> db.getActivePunishment(uuid, PunishmentType.MUTE));

            // Only the first 50 warning rows at offset 0 are fetched before inactive ones are
            // dropped.
            List<Punishment> warnings = db.getPlayerPunishments(uuid, PunishmentType.WARN, 50, 0)
                    .stream().filter(Punishment::isActive).collect(Collectors.toList());

            // Capped at 100 rows, which also caps the profile's total punishment count at 100.
            List<Punishment> history = db.getHistory(uuid, 100, 0);

            // Resolve name from history or playerdata
            String name = history.isEmpty() ? null : history.get(0).getName();
            // An empty history or a null name on its first row falls back to stored player data,
            // and a missing player record gives "Unknown".
            if (name == null) {
                PlayerData data = db.getPlayerData(uuid.toString());
                name = data != null ? data.getName() : "Unknown";
            }

            return new PunishmentProfile(uuid, name, activeBan, activeMute, warnings, history);
        });
    }

    // ------------------------------------------------------------------ //
    // isActivePunishment
    // ------------------------------------------------------------------ //

    @Override
    public CompletableFuture<Boolean> isActivePunishment(UUID uuid, PunishmentType type) {
        // Bans and mutes query the database only when the cache has no entry, and either source
        // must still report isActive().
        return CompletableFuture.supplyAsync(() -> {
            switch (type) {
                case BAN: {
                    Punishment ban = plugin.getCacheManager().getActiveBan(uuid)
                            .orElseGet(() -> db.getActivePunishment(uuid, PunishmentType.BAN));
                    return ban != null && ban.isActive();
                }
                case MUTE: {
                    Punishment mute = plugin.getCacheManager().getActiveMute(uuid)
                            .orElseGet(() -> db.getActivePunishment(uuid, PunishmentType.MUTE));
                    return mute != null && mute.isActive();
                }
                case WARN:
                    // Integer.MAX_VALUE as the limit fetches every warning, so any single active
                    // one yields true.
                    return !db.getPlayerPunishments(uuid, PunishmentType.WARN, Integer.MAX_VALUE, 0)
                            .stream().filter(Punishment::isActive)
                            .collect(Collectors.toList()).isEmpty();
                default:
                    // Other types count any non-null row as active, without an isActive() check.
                    return db.getActivePunishment(uuid, type) != null;
            }
        });
    }

    // ------------------------------------------------------------------ //
    // dispatchPunishment
    // ------------------------------------------------------------------ //

    @Override
    public CompletableFuture<PunishmentResult> dispatchPunishment(PunishmentRequest request) {
        // Returned before any work runs and completed later by a scheduled task; this method never
        // completes it exceptionally, so errors arrive as failure results.
        CompletableFuture<PunishmentResult> future = new CompletableFuture<>();

        long now = System.currentTimeMillis();
        Punishment punishment = new Punishment();
        punishment.setUuid(request.getTargetUuid());
        punishment.setName(request.getTargetName() != null ? request.getTargetName() : "Unknown");
        punishment.setType(request.getType());
        punishment.setReason(request.getReason());
        punishment.setStaffUuid(request.getExecutorUuid() != null ? request.getExecutorUuid() : CONSOLE_UUID);
        punishment.setStaffName(request.getExecutorName());
        punishment.setServer(request.getServer() != null ? request.getServer()
                : plugin.getConfigManager().getServerName());
        punishment.setDuration(request.getDuration());
        punishment.setStart(now);
        // Only exactly -1 is stored as a permanent end of -1; otherwise end is start plus
        // duration, e.g. now 1,000,000 with 3,600,000 ms gives 4,600,000.
        punishment.setEnd(request.isPermanent() ? -1L : now + request.getDuration());
        punishment.setActive(true);
        punishment.setSilent(request.isSilent());

        // Run pre-event and DB write on the correct threads
        ConsoleCommandSender consoleSender = Bukkit.getConsoleSender();

        // A listener cancelling the pre-event completes the future with CANCELLED_BY_EVENT and its
        // cancel reason, and nothing is written or cached.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Fire pre-event on main thread
            PlayerPrePunishEvent preEvent = new PlayerPrePunishEvent(punishment, consoleSender);
            Bukkit.getPluginManager().callEvent(preEvent);

            if (preEvent.isCancelled()) {
                future.complete(PunishmentResult.failure(
                        PunishmentResult.FailureReason.CANCELLED_BY_EVENT,
                        preEvent.getCancelReason()));
                return;
            }

            // DB write async
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // The stored id is set before caching, the post-event and the result, so all
                    // three carry it.
                    int id = db.insertPunishment(punishment);
                    punishment.setId(id);

                    // Update cache
                    switch (punishment.getType()) {
                        // IP variants are cached under the target's UUID like plain bans and
                        // mutes; WARN and other types are only written to the database.
                        case BAN, TEMPBAN, IPBAN, TEMPIPBAN -> plugin.getCacheManager().addActiveBan(punishment.getUuid(), punishment);
                        case MUTE, TEMPMUTE, IPMUTE, TEMPIPMUTE -> plugin.getCacheManager().addActiveMute(punishment.getUuid(), punishment);
                        default -> {}
                    }

                    // Fire post-event
                    PlayerPunishEvent postEvent = new PlayerPunishEvent(punishment, consoleSender, false);
                    // Fired from the async task rather than the main thread, with the console as
                    // sender.
                    Bukkit.getPluginManager().callEvent(postEvent);

                    future.complete(PunishmentResult.success(punishment));

                } catch (Exception e) {
                    // Any exception from the insert, cache update or post-event ends here; only
                    // its message is logged and the caller gets DATABASE_ERROR with a generic
                    // text.
                    plugin.getLogger().severe("[API] DB error in dispatchPunishment: " + e.getMessage());
                    future.complete(PunishmentResult.failure(
                            PunishmentResult.FailureReason.DATABASE_ERROR,
                            "A database error occurred. Check console for details."));
                }
            });
        });

        return future;
    }

    // ------------------------------------------------------------------ //
    // revokeActivePunishment
    // ------------------------------------------------------------------ //

    @Override
    public CompletableFuture<PunishmentResult> revokeActivePunishment(UUID targetUuid,
                                                                      PunishmentType type,
                                                                      UUID revokerUuid,
                                                                      String revokerName) {
        return CompletableFuture.supplyAsync(() -> {
            // Read from the database, not the cache; e.g. a missing TEMPMUTE fails with "No active
            // tempmute found for that player."
            Punishment active = db.getActivePunishment(targetUuid, type);
            if (active == null || !active.isActive()) {
                return PunishmentResult.failure(
                        PunishmentResult.FailureReason.NOT_ACTIVE,
                        "No active " + type.name().toLowerCase() + " found for that player.");
            }

            UUID resolvedRevoker = revokerUuid != null ? revokerUuid : CONSOLE_UUID;
            String resolvedName = revokerName != null ? revokerName : "CONSOLE";

            db.deactivatePunishment(active.getId(), resolvedRevoker, resolvedName);

            // Update cache
            switch (type) {
                // Clears the UUID entry and, when the row recorded an IP, the IP entry too.
                case BAN, TEMPBAN, IPBAN, TEMPIPBAN -> {
                    plugin.getCacheManager().removeActiveBan(targetUuid);
                    if (active.getIp() != null) plugin.getCacheManager().removeActiveIpBan(active.getIp());
                }
                case MUTE, TEMPMUTE, IPMUTE, TEMPIPMUTE -> {
                    plugin.getCacheManager().removeActiveMute(targetUuid);
                    if (active.getIp() != null) plugin.getCacheManager().removeActiveIpMute(active.getIp());
                }
                default -> {}
            }

            // Fire post-revoke event
            PlayerPunishEvent postEvent = new PlayerPunishEvent(active,
                    Bukkit.getConsoleSender(), true);
            // The true flag marks this post event as a revocation; it is fired from the async pool
            // thread.
            Bukkit.getPluginManager().callEvent(postEvent);

            // The returned object is the one loaded before deactivation; only its id went to
            // deactivatePunishment.
            return PunishmentResult.success(active);
        });
    }

    // ------------------------------------------------------------------ //
    // Metadata
    // ------------------------------------------------------------------ //

    @Override
    public String getPluginVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean isLocalDatabase() {
        // Delegates to the config manager, so the answer follows its current setting.
        return plugin.getConfigManager().isLocalDatabase();
    }
}
