/*
 * Inventory holder record that carries only an owner UUID; it holds no inventory, so getInventory
 * returns null.
 */
package ru.pelririx.henderchest.utils.enderchest;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public record ConfirmHolder(UUID owner) implements InventoryHolder {
    @Override
    public Inventory getInventory() {

        return null;
    }
}
