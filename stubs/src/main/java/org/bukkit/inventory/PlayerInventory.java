// Stand-in for the Paper server API: a player's own 36 slots, the hotbar being 0 to 8.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {

    public PlayerInventory(HumanEntity owner) {
        super(null, 36, owner.getName() + "'s inventory");
    }
}
