/*
 * Holds one owner's chest contents as a fixed 54-slot array, the purchased slot count, and the set
 * of open inventories showing those contents. Callers attach and detach inventories as views open
 * and close, and copy edits back into the array either for the whole inventory or for one slot.
 */
package ru.pelririx.henderchest.chest;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ChestSession {

    public final UUID owner;

    public final ItemStack[] items = new ItemStack[54];

    /**
     * A copy-on-write set, so looping over the open views does not fail while a view is attached
     * or detached.
     */
    public final Set<Inventory> inventories = new CopyOnWriteArraySet<>();

    public int purchasedSlots;

    public ChestSession(UUID owner, ItemStack[] items, int purchasedSlots) {
        this.owner = owner;
        this.purchasedSlots = purchasedSlots;
        if (items != null) {
            // Only the first 54 entries are kept, and a null array leaves every slot empty.
            System.arraycopy(items, 0, this.items, 0, Math.min(items.length, this.items.length));
        }
    }

    public void attach(Inventory inv) { inventories.add(inv); }

    public void detach(Inventory inv) { inventories.remove(inv); }

    public void updateFromInventory(Inventory inv) {
        int size = Math.min(items.length, inv.getSize());
        for (int i = 0; i < size; i++) {
            items[i] = inv.getItem(i);
        }
    }

    public void updateFromInventory(Inventory inv, int visibleSlots) {
        int size = Math.min(items.length, inv.getSize());
        // Slots from the visible count onward are cleared. For example, with a 27-slot inventory
        // and 9 visible slots, slots 0–8 are copied, 9–26 become null, and 27–53 are left as they
        // were.
        int visible = Math.min(size, Math.max(0, visibleSlots));

        for (int i = 0; i < visible; i++) {
            items[i] = inv.getItem(i);
        }

        for (int i = visible; i < size; i++) {
            items[i] = null;
        }
    }

    public void updateSlotFromInventory(Inventory inv, int slot) {
        if (slot < 0 || slot >= items.length || slot >= inv.getSize()) return;
        items[slot] = inv.getItem(slot);
    }

    public void updateSlotFromInventory(Inventory inv, int slot, int visibleSlots) {
        if (slot < 0 || slot >= items.length || slot >= inv.getSize()) return;
        // A slot at or past the visible count is stored as null, the same as in the bulk update.
        items[slot] = slot < visibleSlots ? inv.getItem(slot) : null;
    }

}
