/*
 * Plain chest mode: the window size comes from EnderChestUtils.getSize for the owner and the
 * stored items, capped at 54, and exactly that many slots are copied from the session's items;
 * clicks get no extra handling.
 */
package ru.pelririx.henderchest.mode;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import ru.pelririx.henderchest.chest.ChestSession;
import ru.pelririx.henderchest.utils.enderchest.EnderChestUtils;

public final class Mode1Service implements EnderChestModeService {
    @Override
    public int inventorySize(Player viewer, ChestSession session) {
        int size = EnderChestUtils.getSize(session.owner, session.items);
        // 54 is six rows of nine, the largest chest window, so any larger computed size is cut
        // down to it.
        return Math.min(size, 54);
    }

    @Override
    public void prepareInventory(Player viewer, Inventory inv, ChestSession session) {
        // The window is attached to the session before filling, and items[i] is read for every i
        // below size, so items must hold at least that many entries.
        session.attach(inv);
        ItemStack[] items = session.items;
        int size = inventorySize(viewer, session);
        for (int i = 0; i < size; i++) {
            inv.setItem(i, items[i]);
        }
    }

    @Override
    public void handleClick(Player viewer, Inventory inv, int slot, ChestSession session, ClickType clickType) {}
}
