// Stand-in for Paper's org.bukkit.inventory.Inventory: only the members CraftersBan calls.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    InventoryHolder getHolder();
}
