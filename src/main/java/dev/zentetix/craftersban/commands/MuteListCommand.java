/*
 * Shows one page of active MUTE punishments, ten per page, with a header carrying the total count
 * and a footer with the page number and page count. The page rows and the total come from two
 * separate database queries, and an exception from either is reported as a database error.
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

public class MuteListCommand implements CommandExecutor {
    
    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final DatabaseManager databaseManager;
    
    public MuteListCommand(CraftersBan plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
        this.databaseManager = plugin.getDatabaseManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("craftersban.mutelist")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }
        
        // Parsear página
        int page = 1;
        // Only arguments of one to nine digits count, so "-2", "abc" or a number too large for an
        // int leave page 1, and Math.max turns "0" into page 1.
        if (args.length > 0 && args[0].matches("\\d{1,9}")) {
            page = Math.max(1, Integer.parseInt(args[0]));
        }
        
        try {
            int perPage = 10;
            // Page 3 gives offset 20, so entries 21 to 30 are requested.
            int offset = (page - 1) * perPage;
            
            List<Punishment> mutes = databaseManager.getActivePunishments(PunishmentType.MUTE, perPage, offset);
            int total = databaseManager.countActivePunishments(PunishmentType.MUTE);
            // Rounds up so a partial last page counts: total 25 gives 3 pages, total 0 gives 0.
            int totalPages = (int) Math.ceil((double) total / perPage);
            
            // A page past the last one also returns no rows, so it shows the empty message rather
            // than a footer.
            if (mutes.isEmpty()) {
                sender.sendMessage(messageManager.get("mutelist.empty"));
                return true;
            }
            
            // Encabezado
            sender.sendMessage(messageManager.get("mutelist.header", "{total}", String.valueOf(total)));
            
            // Listar mutes
            for (Punishment mute : mutes) {
                // Permanent entries show the permanent label; others show the time left until the
                // stored end timestamp.
                String expires = mute.isPermanent() ? messageManager.get("duration.permanent") : TimeFormatter.formatRemaining(mute.getEnd());
                
                sender.sendMessage(messageManager.get("mutelist.entry",
                        "{player}", mute.getName(),
                        "{reason}", mute.getReason(),
                        "{expires}", expires,
                        "{staff}", mute.getStaffName(),
                        "{id}", String.valueOf(mute.getTypeId())
                ));
            }
            
            // Pie de página
            sender.sendMessage(messageManager.get("mutelist.footer",
                    "{page}", String.valueOf(page),
                    "{total_pages}", String.valueOf(totalPages)
            ));
            
        } catch (Exception e) {
            sender.sendMessage(messageManager.get("errors.database-error"));
            plugin.getLogger().severe("Error al consultar mutelist: " + e.getMessage());
        }
        
        return true;
    }
}
