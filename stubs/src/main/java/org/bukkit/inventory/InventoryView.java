// Stand-in for Paper's org.bukkit.inventory.InventoryView: an inventory as one player has it open.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    HumanEntity getPlayer();
}
