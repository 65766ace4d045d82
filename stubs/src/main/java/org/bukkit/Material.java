// Stand-in for the Paper server API: the materials that the shipped configs and the tests use.
package org.bukkit;

import java.util.Locale;

/**
 * Holds only a handful of materials, so matchMaterial gives null for any other name, even one the
 * game knows.
 */
public enum Material {
    AIR(0), STONE(64), DIRT(64), DIAMOND(64), EMERALD(64), GOLD_INGOT(64), BEDROCK(64), TNT(64),
    PAPER(64), BOOK(64), ENDER_CHEST(64), ENDER_PEARL(16), DIAMOND_SWORD(1), NETHERITE_SWORD(1),
    LIME_STAINED_GLASS_PANE(64), RED_STAINED_GLASS_PANE(64), GRAY_STAINED_GLASS_PANE(64),
    YELLOW_STAINED_GLASS_PANE(64);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() { return maxStackSize; }

    public boolean isAir() { return this == AIR; }

    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
