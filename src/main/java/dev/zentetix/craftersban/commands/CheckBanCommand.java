/*
 * Reports whether a player name or an IPv4 address has an active ban. For an address, the cache's
 * IP bans are tried first, then the database by IP for BAN and then IPBAN. For a name, a UUID is
 * resolved from the online list, stored data or the UUID fetcher, then looked up in the cache,
 * then in the database for BAN and then IPBAN. Any record found is checked with isActive before
 * its details are printed. Everything runs on the calling thread.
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

public class CheckBanCommand implements CommandExecutor {

    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final CacheManager cacheManager;
    private final DatabaseManager databaseManager;

    public CheckBanCommand(CraftersBan plugin) {
        this.plugin          = plugin;
        this.messageManager  = plugin.getMessageManager();
        this.cacheManager    = plugin.getCacheManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (args.length < 1) {
            sender.sendMessage(messageManager.get("errors.usage-checkban"));
            return true;
        }

        if (!sender.hasPermission("craftersban.checkban")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }

        String targetArg = args[0];
        boolean isIp = targetArg.matches("^((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)$");
        Punishment active = null;

        if (isIp) {
            // IP mode: cache primero, DB como fallback
            active = cacheManager.getActiveIpBan(targetArg).orElse(null);
            if (active == null) {
                // BAN is queried before IPBAN, and IPBAN is only consulted when no BAN is found
                // for the address.
                active = databaseManager.getActivePunishmentByIp(targetArg, PunishmentType.BAN);
                if (active == null) active = databaseManager.getActivePunishmentByIp(targetArg, PunishmentType.IPBAN);
            }
        } else {
            // Username mode: UUID según origen, cache primero
            Player targetOnline = Bukkit.getPlayerExact(targetArg);
            UUID targetUUID;

            if (targetOnline != null) {
                targetUUID = targetOnline.getUniqueId();
            } else {
                PlayerData data = databaseManager.getPlayerData(targetArg);
                // The remote fetcher is used only when the database has no record of the name, and
                // both missing ends the command.
                if (data == null) data = plugin.getUuidFetcher().fetch(targetArg);
                if (data == null) {
                    sender.sendMessage(messageManager.get("errors.player-not-found", "{player}", targetArg));
                    return true;
                }
                targetUUID = data.getUuid();
            }

            // Only when the cache has no active ban for this UUID are the two database queries
            // made.
            active = cacheManager.getActiveBan(targetUUID).orElse(null);
            if (active == null) {
                active = databaseManager.getActivePunishment(targetUUID, PunishmentType.BAN);
                if (active == null) active = databaseManager.getActivePunishment(targetUUID, PunishmentType.IPBAN);
            }
        }

        // The isActive recheck means an expired record from either the cache or the database
        // prints not-banned.
        if (active != null && active.isActive()) {
            sender.sendMessage(messageManager.get("checkban.header", "{player}", active.getName()));
            sender.sendMessage(messageManager.get("checkban.id", "{id}", String.valueOf(active.getTypeId())));
            sender.sendMessage(messageManager.get("checkban.reason", "{reason}", active.getReason()));
            sender.sendMessage(messageManager.get("checkban.staff", "{staff}", active.getStaffName()));
            sender.sendMessage(messageManager.get("checkban.date", "{date}", TimeFormatter.formatDate(active.getStart()), "{time}", TimeFormatter.formatTime(active.getStart())));

            // The duration line shows the total length, while the expires line below shows only
            // the end date.
            String duration = active.isPermanent() ? messageManager.get("duration.permanent") : TimeFormatter.formatDuration(active.getDuration());
            sender.sendMessage(messageManager.get("checkban.duration", "{duration}", duration));

            String expires = active.isPermanent() ? messageManager.get("duration.permanent") : TimeFormatter.formatDate(active.getEnd());
            sender.sendMessage(messageManager.get("checkban.expires", "{expires}", expires));

            sender.sendMessage(messageManager.get("checkban.server", "{server}", active.getServer()));

            // The stored IP is shown only to holders of craftersban.admin, and only when the
            // record has one.
            if (sender.hasPermission("craftersban.admin") && active.getIp() != null) {
                sender.sendMessage(messageManager.get("checkban.ip", "{ip}", active.getIp()));
            }
        } else {
            // With no record, there is no canonical name, so the argument is echoed as typed.
            sender.sendMessage(messageManager.get("checkban.not-banned", "{player}", targetArg));
        }

        return true;
    }
}
