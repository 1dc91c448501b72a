/*
 * Shows the command sender a paged list of one player's warnings. The target name is resolved to a
 * UUID and display name in three steps: online players first, then stored player data, then the
 * UUID fetcher. That UUID then drives two database calls, one that fetches a ten-row page and one
 * that counts every warning. Both feed MessageManager templates for a header, one line per warning
 * and a footer that appears only when there is more than one page.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.database.PlayerData;
import dev.zentetix.craftersban.managers.MessageManager;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;
import dev.zentetix.craftersban.utils.TimeFormatter;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CheckWarnCommand implements CommandExecutor {

    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final DatabaseManager databaseManager;

    public CheckWarnCommand(CraftersBan plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(messageManager.get("errors.usage-checkwarn"));
            return true;
        }

        if (!sender.hasPermission("craftersban.checkwarn")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }

        int page = 1;
        // Only a second argument of one to nine digits is read as a page, so "-2", "abc" or a number
        // too large for an int leave page 1, and Math.max turns "0" into 1.
        if (args.length > 1 && args[1].matches("\\d{1,9}")) {
            page = Math.max(1, Integer.parseInt(args[1]));
        }

        String targetName = args[0];
        Player targetOnline = Bukkit.getPlayerExact(targetName);
        UUID targetUUID;
        // Starts as the typed name but is replaced by the name the server or the stored data
        // reports, so replies use that spelling rather than the sender's input.
        String actualTargetName = targetName;
        if (targetOnline != null) {
            targetUUID = targetOnline.getUniqueId();
            actualTargetName = targetOnline.getName();
        } else {
            // The database record is tried first, and the UUID fetcher is consulted only when
            // there is no local record.
            PlayerData data = databaseManager.getPlayerData(targetName);
            if (data == null)
                data = plugin.getUuidFetcher().fetch(targetName);
            if (data == null) {
                sender.sendMessage(messageManager.get("errors.player-not-found", "{player}", targetName));
                return true;
            }
            targetUUID = data.getUuid();
            actualTargetName = data.getName();
        }

        try {
            int pageSize = 10;
            // Page 3 gives offset (3 - 1) * 10 = 20, so warnings 21 to 30 are requested.
            int offset = (page - 1) * pageSize;

            List<Punishment> warns = databaseManager
                    .getPlayerPunishments(targetUUID, PunishmentType.WARN, pageSize,
                            offset);

            int total = databaseManager.countPlayerPunishments(targetUUID,
                    PunishmentType.WARN);
            // The double cast avoids integer division: a total of 25 gives ceil(2.5) = 3 pages,
            // where 25 / 10 would give 2.
            int totalPages = (int) Math.ceil((double) total / pageSize);

            // This tests the fetched page, not the total, so a page past the end also shows the
            // not-warned message, for example page 5 for a player with 12 warnings.
            if (warns.isEmpty()) {
                sender.sendMessage(messageManager.get("checkwarn.not-warned", "{player}", actualTargetName));
                return true;
            }

            sender.sendMessage(messageManager.get("checkwarn.header",
                    "{player}", actualTargetName,
                    "{total}", String.valueOf(total)));

            for (Punishment p : warns) {
                sender.sendMessage(messageManager.get("checkwarn.entry",
                        "{id}", String.valueOf(p.getTypeId()),
                        "{reason}", p.getReason(),
                        "{staff}", p.getStaffName(),
                        "{date}",
                        TimeFormatter.formatDate(p.getStart())));
            }

            // With ten or fewer warnings totalPages is at most 1, so no footer is sent.
            if (totalPages > 1) {
                sender.sendMessage(messageManager.get("checkwarn.footer",
                        "{page}", String.valueOf(page),
                        "{total_pages}", String.valueOf(totalPages)));
            }
        } catch (Exception e) {
            // Any exception from the queries or the formatting ends here, and only the exception
            // message is logged, not the stack trace.
            sender.sendMessage(messageManager.get("errors.database-error"));
            plugin.getLogger().severe("Error al consultar checkwarn: " + e.getMessage());
        }
        // Every path returns true, so Bukkit never prints the command's registered usage text on
        // top of these replies.
        return true;
    }
}
