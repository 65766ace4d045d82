// Stand-in for the Paper server API: the damage of an item. Every item's meta has it, as on a server.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();
    void setDamage(int damage);
}
