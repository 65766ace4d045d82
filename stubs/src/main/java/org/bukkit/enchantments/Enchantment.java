// Stand-in for the Paper server API: a few enchantments, by their key and their old constant name.
package org.bukkit.enchantments;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/**
 * Knows only four enchantments, so both lookups give null for any other, even ones the game has.
 */
public enum Enchantment {
    SHARPNESS("DAMAGE_ALL"), UNBREAKING("DURABILITY"), EFFICIENCY("DIG_SPEED"), MENDING("MENDING");

    private final String oldName;

    Enchantment(String oldName) {
        this.oldName = oldName;
    }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public static Enchantment getByName(String name) {
        for (Enchantment enchantment : values()) {
            if (enchantment.oldName.equals(name) || enchantment.name().equals(name)) return enchantment;
        }
        return null;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        for (Enchantment enchantment : values()) {
            if (enchantment.getKey().equals(key)) return enchantment;
        }
        return null;
    }
}
