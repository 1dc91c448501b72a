// Stand-in for Paper's org.bukkit.Material: the item kinds CraftersBan and its menu file name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, PAPER, BOOK, ARROW, BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    WHITE_WOOL, LIGHT_BLUE_WOOL, YELLOW_WOOL, ORANGE_WOOL, RED_WOOL;

    /** The material of that name ("minecraft:" prefix, case and spaces allowed), or null. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isAir() { return this == AIR; }
}
