/*
 * Tags each inventory built by EnderChestUtils.open with its owner's UUID; holds no inventory
 * itself.
 */
package ru.pelririx.henderchest.utils;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public record EnderChestHolder(UUID owner) implements InventoryHolder {
    @Override public Inventory getInventory() { return null; }
}
