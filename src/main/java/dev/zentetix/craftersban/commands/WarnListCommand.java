/*
 * Shows one page of active warnings, ten per page. Both the page rows and the total count are read
 * from the database on the calling thread; the footer reports the current page and the page count
 * derived from the total.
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

/**
 * Page and total come from two separate queries, both using the active-and-unexpired filter, so a
 * warning added or lifted between them can make the header count differ from the rows shown.
 */
public class WarnListCommand implements CommandExecutor {

    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final DatabaseManager databaseManager;

    public WarnListCommand(CraftersBan plugin) {
        this.plugin          = plugin;
        this.messageManager  = plugin.getMessageManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (!sender.hasPermission("craftersban.warnlist")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }

        int page = 1;
        // At most nine digits keeps parseInt inside int range; any other argument silently leaves
        // page 1, and "0" is lifted to 1 by Math.max.
        if (args.length > 0 && args[0].matches("\\d{1,9}")) {
            page = Math.max(1, Integer.parseInt(args[0]));
        }

        try {
            int pageSize = 10;
            // Page 3 skips (3 - 1) * 10 = 20 rows and shows warnings 21 to 30 in newest-first
            // order.
            int offset   = (page - 1) * pageSize;

            List<Punishment> actives = databaseManager.getActivePunishments(PunishmentType.WARN, pageSize, offset);
            int total      = databaseManager.countActivePunishments(PunishmentType.WARN);
            // Rounded up so a partial last page counts: a total of 25 gives 2.5, so 3 pages; a
            // total of 0 gives 0 pages, but the empty message is sent before the footer.
            int totalPages = (int) Math.ceil((double) total / pageSize);

            // A page past the end also lands here, so it shows the same empty message as having no
            // warnings at all.
            if (actives.isEmpty()) {
                sender.sendMessage(messageManager.get("warnlist.empty"));
                return true;
            }

            sender.sendMessage(messageManager.get("warnlist.header", "{total}", String.valueOf(total)));

            for (Punishment p : actives) {
                // Permanent entries show the configured permanent text; others get a countdown
                // formatted from their end time.
                String remaining = p.isPermanent()
                        ? messageManager.get("duration.permanent")
                        : TimeFormatter.formatRemaining(p.getEnd());

                sender.sendMessage(messageManager.get("warnlist.entry",
                        "{player}",  p.getName(),
                        "{reason}",  p.getReason(),
                        "{expires}", remaining,
                        "{staff}",   p.getStaffName(),
                        "{id}",      String.valueOf(p.getTypeId())));
            }

            sender.sendMessage(messageManager.get("warnlist.footer",
                    "{page}",        String.valueOf(page),
                    "{total_pages}", String.valueOf(totalPages)));

        } catch (Exception e) {
            // Any failure while reading or sending ends the listing here, so lines already sent
            // stay on screen.
            sender.sendMessage(messageManager.get("errors.database-error"));
            plugin.getLogger().severe("Error al consultar warnlist: " + e.getMessage());
        }

        return true;
    }
}
