// Stand-in for the Paper server API: the cursor spread over several raw slots.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {

    private final Map<Integer, ItemStack> newItems;

    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newItems = newItems;
    }

    /** Each raw slot with the stack it will hold. */
    public Map<Integer, ItemStack> getNewItems() { return newItems; }

    public Set<Integer> getRawSlots() { return newItems.keySet(); }
}
