/*
 * Shows one page of active bans, ten per page. Both the page rows and the total count are read
 * from the database on the calling thread. Each entry shows either the permanent label or the
 * remaining time, and the footer reports the current page and the page count derived from the
 * total.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.managers.MessageManager;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;
import dev.zentetix.craftersban.utils.TimeFormatter;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class BanListCommand implements CommandExecutor {

    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final DatabaseManager databaseManager;

    public BanListCommand(CraftersBan plugin) {
        this.plugin          = plugin;
        this.messageManager  = plugin.getMessageManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (!sender.hasPermission("craftersban.banlist")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }

        int page = 1;
        // Only an argument of one to nine digits is used, so a non-numeric or longer argument
        // silently shows page 1, and Math.max turns "0" into page 1.
        if (args.length > 0 && args[0].matches("\\d{1,9}")) {
            page = Math.max(1, Integer.parseInt(args[0]));
        }

        try {
            int pageSize = 10;
            // For example, page 3 gives offset 20, so the query asks for rows 21 to 30.
            int offset   = (page - 1) * pageSize;

            List<Punishment> actives = databaseManager.getActivePunishments(PunishmentType.BAN, pageSize, offset);
            int total      = databaseManager.countActivePunishments(PunishmentType.BAN);
            // A total of 25 gives 25/10 = 2.5, which is rounded up to 3 pages. A total of 0 gives
            // 0 pages, but the empty branch replies first.
            int totalPages = (int) Math.ceil((double) total / pageSize);

            // This check uses the returned page, not the total. If the database returns no rows at
            // this offset, for example a page past the last one, the empty message is shown.
            if (actives.isEmpty()) {
                sender.sendMessage(messageManager.get("banlist.empty"));
                return true;
            }

            sender.sendMessage(messageManager.get("banlist.header", "{total}", String.valueOf(total)));

            for (Punishment p : actives) {
                // Timed bans show the time left until their end, not their original length.
                String remaining = p.isPermanent()
                        ? messageManager.get("duration.permanent")
                        : TimeFormatter.formatRemaining(p.getEnd());

                sender.sendMessage(messageManager.get("banlist.entry",
                        "{player}",  p.getName(),
                        "{reason}",  p.getReason(),
                        "{expires}", remaining,
                        "{staff}",   p.getStaffName(),
                        "{id}",      String.valueOf(p.getTypeId())));
            }

            sender.sendMessage(messageManager.get("banlist.footer",
                    "{page}",        String.valueOf(page),
                    "{total_pages}", String.valueOf(totalPages)));

        } catch (Exception e) {
            // Any exception from either query is reported with the generic error, and only its
            // message is logged.
            sender.sendMessage(messageManager.get("errors.database-error"));
            plugin.getLogger().severe("Error al consultar banlist: " + e.getMessage());
        }

        return true;
    }
}
