// Stand-in for the Paper server API: an inventory of slots. Empty slots hold null, and a stack
// set into a slot is copied.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }

    public int getSize() { return items.length; }

    public String getTitle() { return title; }

    public List<HumanEntity> getViewers() { return viewers; }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    /** Fills stacks of the same item first, then empty slots; returns what did not fit, or null. */
    public ItemStack addItem(ItemStack item) {
        int left = item.getAmount();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int i = 0; i < items.length && left > 0; i++) {
                ItemStack here = items[i];
                if (pass == 0 ? here == null || !here.isSimilar(item) : here != null) continue;
                int amount = Math.min(item.getMaxStackSize(), (here == null ? 0 : here.getAmount()) + left);
                left -= amount - (here == null ? 0 : here.getAmount());
                setItem(i, item.withAmount(amount));
            }
        }
        return item.withAmount(left);
    }
}
