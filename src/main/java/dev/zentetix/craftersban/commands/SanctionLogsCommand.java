/*
 * Opens a paged sanction history menu for a named player, for player senders only. The UUID lookup
 * and the first page of history load on a background task. The menu is then built and opened on
 * the main server thread, where inventories are opened.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.menus.SanctionLogsMenu;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.utils.UUIDFetcher;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SanctionLogsCommand implements CommandExecutor {

    private final CraftersBan plugin;

    public SanctionLogsCommand(CraftersBan plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            plugin.getMessageManager().send(sender, "errors.console-only");
            return true;
        }

        if (!sender.hasPermission("craftersban.logs.gui")) {
            plugin.getMessageManager().send(sender, "errors.no-permission");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(plugin.getMessageManager().get("errors.usage-sanctionlogs"));
            return true;
        }

        Player player = (Player) sender;
        String targetName = args[0];

        // Resolvemos el UUID y el historial asíncronamente
        CompletableFuture.runAsync(() -> {
            // 1. UUID
            Player targetOnline = Bukkit.getPlayerExact(targetName);
            UUID targetUuid = null;
            if (targetOnline != null) {
                targetUuid = targetOnline.getUniqueId();
            } else {
                // Offline names are resolved through UUIDFetcher rather than stored player data;
                // an unknown name gets the not-found message, sent through the scheduler.
                targetUuid = UUIDFetcher.getUUID(targetName);
                if (targetUuid == null) {
                    Bukkit.getScheduler().runTask(plugin, () -> 
                        plugin.getMessageManager().send(sender, "errors.player-not-found", "{player}", targetName));
                    return;
                }
            }

            // The menu starts on page 1, so history is read from offset 0, 28 entries at a time,
            // along with the total count the menu receives for paging.
            int itemsPerPage = 28;
            int currentPage = 1; 

            List<Punishment> history = plugin.getDatabaseManager().getHistory(targetUuid, itemsPerPage, 0);
            int totalCount = plugin.getDatabaseManager().getHistoryCount(targetUuid);

            // A final copy is needed because targetUuid is reassigned, and the lambda below can
            // only capture effectively final variables.
            final UUID finalUuid = targetUuid;

            // Creamos y abrimos el menu en el hilo principal
            Bukkit.getScheduler().runTask(plugin, () -> {
                SanctionLogsMenu menu = new SanctionLogsMenu(plugin, finalUuid, targetName, currentPage, history, totalCount);
                player.openInventory(menu.getInventory());
            });
        });

        return true;
    }
}
