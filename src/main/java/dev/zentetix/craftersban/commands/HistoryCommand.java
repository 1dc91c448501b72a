/*
 * Answers a history request for one player. It checks usage first and permission second, then
 * resolves the name to a UUID. It reads one page of up to ten punishments plus the player's total
 * count, and sends a header, one formatted line per punishment and a footer with the page count.
 * The name is tried against online players, then the stored player record, then the UUID fetcher,
 * and is reported as not found only when all three fail. Any exception from the queries or the
 * formatting is shown to the sender as a database error and logged.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.database.PlayerData;
import dev.zentetix.craftersban.managers.MessageManager;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.utils.TimeFormatter;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class HistoryCommand implements CommandExecutor {
    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final DatabaseManager databaseManager;

    public HistoryCommand(CraftersBan plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 1) { sender.sendMessage(messageManager.get("errors.usage-history")); return true; }
        if (!sender.hasPermission("craftersban.history")) { sender.sendMessage(messageManager.get("errors.no-permission")); return true; }

        int page = 1;
        // Only a second argument of one to nine digits changes the page, so it always fits an int;
        // anything else is ignored and page 1 is shown. Math.max turns page 0 into 1.
        if (args.length > 1 && args[1].matches("\\d{1,9}")) page = Math.max(1, Integer.parseInt(args[1]));

        String targetName = args[0];
        Player targetOnline = Bukkit.getPlayerExact(targetName);
        UUID targetUUID;
        // Starts as the typed name but is replaced by the name from the online player or stored
        // record, so every message shows the resolved spelling.
        String actualTargetName = targetName;

        if (targetOnline != null) {
            targetUUID = targetOnline.getUniqueId();
            actualTargetName = targetOnline.getName();
        } else {
            PlayerData data = databaseManager.getPlayerData(targetName);
            if (data == null) data = plugin.getUuidFetcher().fetch(targetName);
            if (data == null) { sender.sendMessage(messageManager.get("errors.player-not-found", "{player}", targetName)); return true; }
            targetUUID = data.getUuid();
            actualTargetName = data.getName();
        }

        try {
            int pageSize = 10;
            // Rows to skip before the requested page: page 3 gives (3 - 1) * 10 = 20, so entries
            // 21 to 30 are read.
            int offset = (page - 1) * pageSize;
            List<Punishment> history = databaseManager.getPlayerHistory(targetUUID, pageSize, offset);
            int total = databaseManager.countPlayerHistory(targetUUID);
            // Rounds up so a partial last page counts: 25 entries give ceil(2.5) = 3 pages, and 0
            // entries give 0.
            int totalPages = (int) Math.ceil((double) total / pageSize);

            // Tested on the fetched page, not on the total, so asking for page 5 of a player with
            // 25 entries shows the empty message and no header.
            if (history.isEmpty()) { sender.sendMessage(messageManager.get("history.empty", "{player}", actualTargetName)); return true; }

            sender.sendMessage(messageManager.get("history.header", "{player}", actualTargetName, "{page}", String.valueOf(page), "{total}", String.valueOf(total)));
            for (Punishment p : history) {
                // Permanent punishments show the configured permanent label instead of a formatted
                // length.
                String duration = p.isPermanent() ? messageManager.get("duration.permanent") : TimeFormatter.formatDuration(p.getDuration());
                String status = p.isActive() ? messageManager.get("history.active") : messageManager.get("history.inactive");
                sender.sendMessage(messageManager.get("history.entry", "{id}", String.valueOf(p.getTypeId()), "{type}", p.getType().toString(), "{reason}", p.getReason(), "{duration}", duration, "{date}", TimeFormatter.formatDate(p.getStart()), "{time}", TimeFormatter.formatTime(p.getStart()), "{staff}", p.getStaffName(), "{status}", status));
            }
            sender.sendMessage(messageManager.get("history.footer", "{page}", String.valueOf(page), "{total_pages}", String.valueOf(totalPages)));
        } catch (Exception e) {
            sender.sendMessage(messageManager.get("errors.database-error"));
            plugin.getLogger().severe("Error querying history: " + e.getMessage());
        }
        return true;
    }
}
