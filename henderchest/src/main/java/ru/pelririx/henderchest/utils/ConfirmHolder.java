/*
 * Inventory holder that carries only an owner UUID; getInventory returns null, so it only tags.
 */
package ru.pelririx.henderchest.utils;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public record ConfirmHolder(UUID owner) implements InventoryHolder {
    @Override public Inventory getInventory() { return null; }
}
