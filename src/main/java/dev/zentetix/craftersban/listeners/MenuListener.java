/*
 * Handles clicks in the sanction log menu. Every click there is cancelled, and clicks on arrow
 * items in the two bottom corner slots open the next or previous page. A page load queries the
 * database off the main thread, then builds and opens a fresh menu back on the main thread, where
 * inventories must be opened.
 */
package dev.zentetix.craftersban.listeners;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.menus.SanctionLogsMenu;
import dev.zentetix.craftersban.models.Punishment;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryHolder;

public class MenuListener implements Listener {

    private final CraftersBan plugin;

    public MenuListener(CraftersBan plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        
        if (holder instanceof SanctionLogsMenu) {
            // This is cancelled before any other check, so clicks on empty slots or by non-players
            // also can't move items.
            event.setCancelled(true);
            if (event.getCurrentItem() == null) return;
            if (!(event.getWhoClicked() instanceof Player)) return;
            
            Player player = (Player) event.getWhoClicked();
            SanctionLogsMenu menu = (SanctionLogsMenu) holder;
            // Raw slots number the top inventory first, so 45 and 53 are the bottom-left and
            // bottom-right of a six-row menu. A click in the player's own inventory never matches
            // them.
            int slot = event.getRawSlot();
            
            // Slot 53 is 'Next Page'
            if (slot == 53 && event.getCurrentItem().getType().name().contains("ARROW")) {
                openPage(player, menu.getTargetUuid(), menu.getTargetName(), menu.getPage() + 1);
            } 
            // Slot 45 is 'Previous Page'
            else if (slot == 45 && event.getCurrentItem().getType().name().contains("ARROW")) {
                // Pages are 1-based, so there is no page before 1.
                if (menu.getPage() > 1) {
                    openPage(player, menu.getTargetUuid(), menu.getTargetName(), menu.getPage() - 1);
                }
            }
        }
    }

    private void openPage(Player player, UUID targetUuid, String targetName, int page) {
        CompletableFuture.runAsync(() -> {
            int limit = 28;
            // For example, page 3 with 28 entries per page gives offset 56, which fetches entries
            // 57 to 84.
            int offset = (page - 1) * limit;
            List<Punishment> history = 
                plugin.getDatabaseManager().getHistory(targetUuid, limit, offset);
            // The total count goes to the menu along with the page of entries.
            int total = plugin.getDatabaseManager().getHistoryCount(targetUuid);

            // The scheduler moves back to the main thread before the inventory is touched.
            Bukkit.getScheduler().runTask(plugin, () -> {
                SanctionLogsMenu newMenu = new SanctionLogsMenu(plugin, targetUuid, targetName, page, history, total);
                player.openInventory(newMenu.getInventory());
            });
        });
    }
}
