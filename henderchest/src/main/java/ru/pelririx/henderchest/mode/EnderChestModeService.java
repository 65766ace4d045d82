/*
 * Contract for a chest mode: how many slots a viewer's window gets, how that window is filled from
 * the owner's session, and what a click on one of its slots does.
 */
package ru.pelririx.henderchest.mode;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

import ru.pelririx.henderchest.chest.ChestSession;

public interface EnderChestModeService {
    int inventorySize(Player viewer, ChestSession session);
    void prepareInventory(Player viewer, Inventory inv, ChestSession session);
    void handleClick(Player viewer, Inventory inv, int slot, ChestSession session, ClickType clickType);
}
