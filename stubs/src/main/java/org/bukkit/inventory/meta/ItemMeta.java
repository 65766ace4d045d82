// Stand-in for the Paper server API: an item's name, lore and other properties.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

/**
 * Declares only some of the methods of Paper's ItemMeta, which has many more.
 */
public interface ItemMeta {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    boolean hasCustomModelData();
    int getCustomModelData();
    void setCustomModelData(Integer data);
    boolean isUnbreakable();
    void setUnbreakable(boolean unbreakable);
    boolean hasItemFlag(ItemFlag flag);
    void addItemFlags(ItemFlag... flags);
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
}
