/*
 * Enforces sanctions at login and in chat. Login checks the server lockdown, then UUID bans, then
 * IP bans. Chat checks UUID mutes, then IP mutes, then the global chat mute. Ban lookups read
 * CacheManager first and fall back to DatabaseManager, caching any hit, while mute checks read the
 * cache only. An expired ban found at login is deactivated in the database asynchronously and
 * dropped from the cache, so the login goes on. An expired mute is only dropped from the cache.
 */
package dev.zentetix.craftersban.listeners;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.managers.CacheManager;
import dev.zentetix.craftersban.managers.MessageManager;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;
import dev.zentetix.craftersban.utils.TimeFormatter;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

public class PlayerLoginListener implements Listener {

    private final CraftersBan plugin;
    private final CacheManager cacheManager;
    private final MessageManager messageManager;
    private final DatabaseManager databaseManager;

    public PlayerLoginListener(CraftersBan plugin, CacheManager cacheManager, MessageManager messageManager, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.cacheManager = cacheManager;
        this.messageManager = messageManager;
        this.databaseManager = databaseManager;
    }

    /**
     * HIGH priority runs after NORMAL and lower handlers, so a disallow here overrides their
     * results.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        UUID playerUuid = player.getUniqueId();
        String playerName = player.getName();
        // This address string is also the key used for the IP ban lookups below.
        String playerIp = event.getAddress().getHostAddress();
        String serverName = plugin.getConfig().getString("server-name", "Server");

        // Lockdown is checked first, so a banned player sees the lockdown screen during a
        // lockdown. The bypass permission here is "craftersban.lockdown.bypass", not the one the
        // command listener checks.
        if (cacheManager.isLockdownActive(serverName) && !player.hasPermission("craftersban.lockdown.bypass")) {
            // This Punishment only supplies placeholder values for the lockdown kick screen. It is
            // built fresh with the start set to now and end and duration set to -1, and it is not
            // stored here.
            Punishment lockdownPunishment = new Punishment();
            lockdownPunishment.setName(playerName);
            lockdownPunishment.setUuid(playerUuid);
            lockdownPunishment.setIp(playerIp);
            lockdownPunishment.setType(PunishmentType.LOCKDOWN);
            lockdownPunishment.setServer(serverName);
            lockdownPunishment.setReason(plugin.getLockdownManager().getLockdownReason(serverName));
            lockdownPunishment.setStaffName(plugin.getLockdownManager().getLockdownStaff(serverName));
            lockdownPunishment.setStaffUuid(UUID.fromString("00000000-0000-0000-0000-000000000000"));
            lockdownPunishment.setStart(System.currentTimeMillis());
            lockdownPunishment.setEnd(-1);
            lockdownPunishment.setDuration(-1);

            event.disallow(PlayerLoginEvent.Result.KICK_OTHER, messageManager.getKickScreenComponent("lockdown", lockdownPunishment));
            return;
        }

        // Cache first. On a miss, the database is queried synchronously on the login thread, and a
        // found ban is cached so the next login skips the query.
        Punishment ban = cacheManager.getActiveBan(playerUuid).orElse(null);
        if (ban == null) {
            ban = databaseManager.getActivePunishment(playerUuid, PunishmentType.BAN);
            if (ban != null) cacheManager.addActiveBan(playerUuid, ban);
        }
        if (ban != null) {
            if (!ban.isExpired()) {
                // Permanent bans use the "ban" message key and all others use "ban.temp".
                event.disallow(PlayerLoginEvent.Result.KICK_BANNED, messageManager.getKickScreenComponent(ban.isPermanent() ? "ban" : "ban.temp", ban));
                return;
            } else {
                // The ban is copied to a local that is effectively final so the lambda can capture
                // it.
                Punishment expiredBan = ban;
                // The database update runs asynchronously so the login is not delayed, while the
                // cache entry is removed right away.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> databaseManager.deactivatePunishment(expiredBan.getId(), null, "SYSTEM"));
                cacheManager.removeActiveBan(playerUuid);
            }
        }

        // Same cache-then-database pattern as the UUID ban, keyed by the IP string. The "ipban"
        // and "ipban.temp" keys are chosen the same way.
        Punishment ipBan = cacheManager.getActiveIpBan(playerIp).orElse(null);
        if (ipBan == null) {
            ipBan = databaseManager.getActivePunishmentByIp(playerIp, PunishmentType.IPBAN);
            if (ipBan != null) cacheManager.addActiveIpBan(playerIp, ipBan);
        }
        if (ipBan != null) {
            if (!ipBan.isExpired()) {
                event.disallow(PlayerLoginEvent.Result.KICK_BANNED, messageManager.getKickScreenComponent(ipBan.isPermanent() ? "ipban" : "ipban.temp", ipBan));
                return;
            } else {
                Punishment expiredIpBan = ipBan;
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> databaseManager.deactivatePunishment(expiredIpBan.getId(), null, "SYSTEM"));
                cacheManager.removeActiveIpBan(playerIp);
            }
        }
    }

    /**
     * LOWEST priority runs before default-priority chat handlers, such as the blocked-word filter.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID playerUuid = player.getUniqueId();
        
        // Without an address no IP key can be formed, so every check, including the global chat
        // mute, is skipped.
        if (player.getAddress() == null) return;
        String playerIp = player.getAddress().getAddress().getHostAddress();

        // Mutes are read only from the cache, with no database fallback.
        Optional<Punishment> activeMute = cacheManager.getActiveMute(playerUuid);
        if (activeMute.isPresent()) {
            // An entry that is no longer active is evicted, and the check falls through to the IP
            // mute.
            if (activeMute.get().isActive()) {
                Punishment mute = activeMute.get();
                // The remaining time is formatted from the mute's end timestamp.
                String blockedMessage = messageManager.get("mute.blocked-message",
                        "{reason}", mute.getReason(),
                        "{duration}", TimeFormatter.formatRemaining(mute.getEnd()));
                event.setCancelled(true);
                event.getPlayer().sendMessage(blockedMessage);
                return;
            } else {
                cacheManager.removeActiveMute(playerUuid);
            }
        }

        Optional<Punishment> activeIpMute = cacheManager.getActiveIpMute(playerIp);
        if (activeIpMute.isPresent()) {
            if (activeIpMute.get().isActive()) {
                Punishment ipMute = activeIpMute.get();
                String blockedMessage = messageManager.get("ipmute.blocked-message",
                        "{reason}", ipMute.getReason(),
                        "{duration}", TimeFormatter.formatRemaining(ipMute.getEnd()));
                event.setCancelled(true);
                event.getPlayer().sendMessage(blockedMessage);
                return;
            } else {
                cacheManager.removeActiveIpMute(playerIp);
            }
        }

        // The global chat mute is checked last, so it applies only when no personal mute has
        // already blocked the message.
        if (cacheManager.isChatMuted() && !player.hasPermission("craftersban.chat.bypass")) {
            event.setCancelled(true);
            player.sendMessage(messageManager.get("mutechat.blocked"));
        }
    }
}
