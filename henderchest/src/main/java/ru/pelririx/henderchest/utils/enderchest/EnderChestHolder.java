/*
 * Holder record given to ender chest inventories created by open, so each inventory carries the
 * UUID of its owner.
 */
package ru.pelririx.henderchest.utils.enderchest;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public record EnderChestHolder(UUID owner) implements InventoryHolder {
        @Override
    public Inventory getInventory() {
        return null;
    }
}
