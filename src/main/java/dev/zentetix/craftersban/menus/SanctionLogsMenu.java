/*
 * Builds one page of a player's punishment history as an inventory whose layout comes from the
 * logs menu config. Everything is built once in the constructor: the title, background glass, a
 * statistics item filled from database counters, previous and next arrows, and then one item per
 * history entry in each slot still left empty. The caller supplies the entries for the page and
 * the overall total. The menu registers itself as the inventory holder, so code that receives the
 * inventory can get back to the target and page through the getters.
 */
package dev.zentetix.craftersban.menus;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SanctionLogsMenu implements InventoryHolder {

    private final CraftersBan plugin;
    private final UUID targetUuid;
    private final String targetName;
    private final int page;
    /**
     * The class does not slice this list; each entry is shown in order until the free slots run
     * out.
     */
    private final List<Punishment> history;
    /**
     * The total across all pages, used only to decide whether a next arrow is shown.
     */
    private final int totalPunishments;
    private Inventory inventory;
    private FileConfiguration config;

    public SanctionLogsMenu(CraftersBan plugin, UUID targetUuid, String targetName, int page, List<Punishment> history, int totalPunishments) {
        this.plugin = plugin;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.page = page;
        this.history = history;
        this.totalPunishments = totalPunishments;
        // May be null, and createInventory then builds a bare 54-slot error inventory with no
        // items.
        this.config = plugin.getConfigManager().getLogsMenuConfig();
        createInventory();
    }

    private void createInventory() {
        if (config == null) {
            inventory = Bukkit.createInventory(this, 54, "Error loading config");
            return;
        }

        // The title template can use {player} and {page}, and the MiniMessage-style default
        // applies when the config has no title.
        String titleRaw = config.getString("title", "<dark_gray>Historial de <red>{player}")
                .replace("{player}", targetName)
                .replace("{page}", String.valueOf(page));
        
        Component title = plugin.getMessageManager().parseComponent(titleRaw);

        // The Component-title overload is tried first; if the running server lacks it, the
        // NoSuchMethodError path serializes the title to a legacy section-sign string.
        try {
            this.inventory = Bukkit.createInventory(this, config.getInt("size", 54), title);
        } catch (NoSuchMethodError e) {
            this.inventory = Bukkit.createInventory(this, config.getInt("size", 54), LegacyComponentSerializer.legacySection().serialize(title));
        }

        // Fill background
        if (config.contains("items.glass")) {
            // An unknown material name makes matchMaterial return null, and the whole background
            // fill is then skipped.
            Material mat = Material.matchMaterial(config.getString("items.glass.material", "BLACK_STAINED_GLASS_PANE"));
            if (mat != null) {
                ItemStack glass = new ItemStack(mat);
                ItemMeta meta = glass.getItemMeta();
                if (meta != null) {
                    meta.displayName(plugin.getMessageManager().parseComponent(config.getString("items.glass.name", " ")));
                    glass.setItemMeta(meta);
                }
                // Listed slots outside the inventory size are skipped instead of throwing.
                for (int slot : config.getIntegerList("items.glass.slots")) {
                    if (slot >= 0 && slot < inventory.getSize()) {
                        this.inventory.setItem(slot, glass);
                    }
                }
            }
        }

        // Info Item
        if (config.contains("items.info")) {
            Material mat = Material.matchMaterial(config.getString("items.info.material", "BOOK"));
            if (mat != null) {
                ItemStack info = new ItemStack(mat);
                ItemMeta meta = info.getItemMeta();
                if (meta != null) {
                    String name = config.getString("items.info.name", "<yellow>Estadísticas").replace("{player}", targetName);
                    meta.displayName(plugin.getMessageManager().parseComponent(name));
                    
                    // All five counters are fetched on every build, whether or not the lore
                    // template uses them.
                    int warns = plugin.getDatabaseManager().getPlayerStat(targetUuid, "warns");
                    int mutes = plugin.getDatabaseManager().getPlayerStat(targetUuid, "mutes");
                    int kicks = plugin.getDatabaseManager().getPlayerStat(targetUuid, "kicks");
                    int tempBans = plugin.getDatabaseManager().getPlayerStat(targetUuid, "temp_bans");
                    int permBans = plugin.getDatabaseManager().getPlayerStat(targetUuid, "perm_bans");

                    List<String> loreRaw = config.getStringList("items.info.lore");
                    List<Component> lore = new ArrayList<>();
                    for (String l : loreRaw) {
                        l = l.replace("{player}", targetName)
                             .replace("{warns}", String.valueOf(warns))
                             .replace("{mutes}", String.valueOf(mutes))
                             .replace("{kicks}", String.valueOf(kicks))
                             .replace("{temp_bans}", String.valueOf(tempBans))
                             .replace("{perm_bans}", String.valueOf(permBans));
                        lore.add(plugin.getMessageManager().parseComponent(l));
                    }
                    meta.lore(lore);
                    info.setItemMeta(meta);
                }
                // Placed after the glass, so it replaces any glass in the same slot, which also
                // keeps it out of the history fill.
                this.inventory.setItem(config.getInt("items.info.slot", 49), info);
            }
        }

        // Navigation
        if (page > 1 && config.contains("items.previous")) {
            Material mat = Material.matchMaterial(config.getString("items.previous.material", "ARROW"));
            if (mat != null) {
                ItemStack prev = new ItemStack(mat);
                ItemMeta meta = prev.getItemMeta();
                if (meta != null) {
                    meta.displayName(plugin.getMessageManager().parseComponent(config.getString("items.previous.name", "<green>Previous Page")));
                    prev.setItemMeta(meta);
                }
                this.inventory.setItem(config.getInt("items.previous.slot", 45), prev);
            }
        }
        
        // Pages count as 28 entries each. For example, page 2 with 60 in total gives 56 < 60, so a
        // next arrow is shown; with 56 in total it is not.
        boolean hasNext = (page * 28) < totalPunishments;
        if (hasNext && config.contains("items.next")) {
            Material mat = Material.matchMaterial(config.getString("items.next.material", "ARROW"));
            if (mat != null) {
                ItemStack next = new ItemStack(mat);
                ItemMeta meta = next.getItemMeta();
                if (meta != null) {
                    meta.displayName(plugin.getMessageManager().parseComponent(config.getString("items.next.name", "<green>Next Page")));
                    next.setItemMeta(meta);
                }
                this.inventory.setItem(config.getInt("items.next.slot", 53), next);
            }
        }

        // Punishments
        int histIndex = 0;
        // Slots already holding glass, the info item or arrows are skipped, so entries fill the
        // remaining slots in index order. This stops when the history runs out or the inventory is
        // full, and entries beyond the free slots are not shown.
        for (int i = 0; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) != null && inventory.getItem(i).getType() != Material.AIR) continue; // Skip if occupied by other items
            if (histIndex >= history.size()) break;

            Punishment p = history.get(histIndex++);
            String typeStr = p.getType().name();
            // IP variants share the format of their base type, so IPBAN becomes BAN and IPMUTE
            // becomes MUTE.
            if (p.getType().name().startsWith("IP")) {
                typeStr = p.getType().name().substring(2);
            }
            
            String path = "punishment_format." + typeStr;
            // Types without a format section of their own borrow the BAN format.
            if (!config.contains(path)) path = "punishment_format.BAN"; // fallback

            Material mat = Material.matchMaterial(config.getString(path + ".material", "PAPER"));
            // An invalid material name in the format falls back to paper instead of skipping the
            // entry.
            if (mat == null) mat = Material.PAPER;

            ItemStack pItem = new ItemStack(mat);
            ItemMeta pMeta = pItem.getItemMeta();
            if (pMeta != null) {
                // With the default name, a MUTE entry with id 17 is titled "<red>MUTE #17".
                String nameRaw = config.getString(path + ".name", "<red>" + typeStr + " #{id}").replace("{id}", String.valueOf(p.getId()));
                pMeta.displayName(plugin.getMessageManager().parseComponent(nameRaw));
                
                // Permanent entries show Permanent for both the expiry and the duration, instead
                // of formatted times.
                String expires = p.isPermanent() ? "Permanent" : TimeFormatter.formatDate(p.getEnd());
                String duration = p.isPermanent() ? "Permanent" : TimeFormatter.formatDuration(p.getDuration());

                // Any type whose name contains KICK or WARN shows N/A for both values, overriding
                // the values above.
                if (p.getType().name().contains("KICK") || p.getType().name().contains("WARN")) {
                    expires = "N/A";
                    duration = "N/A";
                }

                List<String> loreRaw = config.getStringList(path + ".lore");
                List<Component> lore = new ArrayList<>();
                for (String l : loreRaw) {
                    // A missing reason shows as N/A and a missing staff name as CONSOLE, which
                    // matches the staff default used for lockdowns.
                    l = l.replace("{reason}", p.getReason() != null ? p.getReason() : "N/A")
                         .replace("{staff}", p.getStaffName() != null ? p.getStaffName() : "CONSOLE")
                         .replace("{date}", TimeFormatter.formatDate(p.getStart()))
                         .replace("{time}", TimeFormatter.formatTime(p.getStart()))
                         .replace("{duration}", duration)
                         .replace("{expires}", expires);
                    lore.add(plugin.getMessageManager().parseComponent(l));
                }
                pMeta.lore(lore);
                pItem.setItemMeta(pMeta);
            }
            inventory.setItem(i, pItem);
        }
    }

    @Override
    public Inventory getInventory() {
        // Returns the single inventory built in the constructor; it is not rebuilt on later calls.
        return inventory;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public String getTargetName() {
        return targetName;
    }

    public int getPage() {
        return page;
    }
}
