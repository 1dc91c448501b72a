/*
 * Reports whether a player name or an IPv4 address has an active mute, following the same lookup
 * order as the ban check but with mute types. An address goes to the cache's IP mutes, then the
 * database by IP for MUTE and then IPMUTE. A name is resolved to a UUID from the online list,
 * stored data or the UUID fetcher, then checked in the mute cache, then in the database for MUTE
 * and then IPMUTE. Found records are printed only if isActive holds, and unlike the ban check, the
 * stored IP is never shown.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.database.PlayerData;
import dev.zentetix.craftersban.managers.CacheManager;
import dev.zentetix.craftersban.managers.MessageManager;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;
import dev.zentetix.craftersban.utils.TimeFormatter;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CheckMuteCommand implements CommandExecutor {

    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final CacheManager cacheManager;
    private final DatabaseManager databaseManager;

    public CheckMuteCommand(CraftersBan plugin) {
        this.plugin          = plugin;
        this.messageManager  = plugin.getMessageManager();
        this.cacheManager    = plugin.getCacheManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (args.length < 1) {
            sender.sendMessage(messageManager.get("errors.usage-checkmute"));
            return true;
        }

        if (!sender.hasPermission("craftersban.checkmute")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }

        String targetArg = args[0];
        // The same dotted IPv4 pattern with 0 to 255 octets decides the mode, so anything else is
        // treated as a player name.
        boolean isIp = targetArg.matches("^((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)$");
        Punishment active = null;

        if (isIp) {
            // IP mode: cache primero, DB como fallback
            active = cacheManager.getActiveIpMute(targetArg).orElse(null);
            if (active == null) {
                // MUTE is checked before IPMUTE, and only on a cache miss.
                active = databaseManager.getActivePunishmentByIp(targetArg, PunishmentType.MUTE);
                if (active == null) active = databaseManager.getActivePunishmentByIp(targetArg, PunishmentType.IPMUTE);
            }
        } else {
            // Username mode: UUID según origen, cache primero
            Player targetOnline = Bukkit.getPlayerExact(targetArg);
            UUID targetUUID;

            if (targetOnline != null) {
                targetUUID = targetOnline.getUniqueId();
            } else {
                PlayerData data = databaseManager.getPlayerData(targetArg);
                // If neither the database nor the remote fetcher knows the name, the command ends
                // with player-not-found.
                if (data == null) data = plugin.getUuidFetcher().fetch(targetArg);
                if (data == null) {
                    sender.sendMessage(messageManager.get("errors.player-not-found", "{player}", targetArg));
                    return true;
                }
                targetUUID = data.getUuid();
            }

            // Both database queries are skipped when the cache already holds an active mute for
            // this UUID.
            active = cacheManager.getActiveMute(targetUUID).orElse(null);
            if (active == null) {
                active = databaseManager.getActivePunishment(targetUUID, PunishmentType.MUTE);
                if (active == null) active = databaseManager.getActivePunishment(targetUUID, PunishmentType.IPMUTE);
            }
        }

        // Rechecking isActive keeps an expired cached or stored mute from being reported as
        // current.
        if (active != null && active.isActive()) {
            sender.sendMessage(messageManager.get("checkmute.header", "{player}", active.getName()));
            sender.sendMessage(messageManager.get("checkmute.id", "{id}", String.valueOf(active.getTypeId())));
            sender.sendMessage(messageManager.get("checkmute.reason", "{reason}", active.getReason()));
            sender.sendMessage(messageManager.get("checkmute.staff", "{staff}", active.getStaffName()));
            sender.sendMessage(messageManager.get("checkmute.date", "{date}", TimeFormatter.formatDate(active.getStart()), "{time}", TimeFormatter.formatTime(active.getStart())));

            String duration = active.isPermanent() ? messageManager.get("duration.permanent") : TimeFormatter.formatDuration(active.getDuration());
            sender.sendMessage(messageManager.get("checkmute.duration", "{duration}", duration));

            String expires = active.isPermanent() ? messageManager.get("duration.permanent") : TimeFormatter.formatDate(active.getEnd());
            sender.sendMessage(messageManager.get("checkmute.expires", "{expires}", expires));

            sender.sendMessage(messageManager.get("checkmute.server", "{server}", active.getServer()));
        } else {
            // The typed argument is echoed because no record supplies a canonical name.
            sender.sendMessage(messageManager.get("checkmute.not-muted", "{player}", targetArg));
        }

        return true;
    }
}
