// Stand-in for the Paper server API: a click on a raw slot of an open view.
package org.bukkit.event.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarButton;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action, int hotbarButton) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
        this.hotbarButton = hotbarButton;
    }

    public int getRawSlot() { return rawSlot; }

    public int getSlot() { return getView().convertSlot(rawSlot); }

    public ClickType getClick() { return click; }

    public InventoryAction getAction() { return action; }

    /** The hotbar slot of a number key, else -1. */
    public int getHotbarButton() { return hotbarButton; }

    public ItemStack getCurrentItem() { return getView().getItem(rawSlot); }

    /** What the cursor holds; air when it is empty. */
    public ItemStack getCursor() {
        ItemStack cursor = ((Player) getWhoClicked()).cursor;
        return cursor != null ? cursor : new ItemStack(Material.AIR);
    }
}
