// Stand-in for the Paper server API: a player, with the permissions, inventories and cursor that
// the stand-in server gives it. What it receives is printed through Bukkit.out.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Op grants every permission here, where on a server ops still lack nodes that default to false;
 * messages, sounds and windows are printed through Bukkit.out rather than sent.
 */
public class Player implements HumanEntity, CommandSender, OfflinePlayer {

    private final String name;
    private final UUID uuid;
    public final Set<String> permissions = new HashSet<>();
    public boolean op;
    public boolean online;
    public boolean known;
    public ItemStack cursor;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView craftingView;
    private InventoryView view;

    /** A player with the offline-mode UUID of the name. */
    public Player(String name) {
        this(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public Player(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
        this.craftingView = new InventoryView(this, new Inventory(null, 5, "Crafting"), inventory);
        this.view = craftingView;
    }

    @Override public String getName() { return name; }

    @Override public UUID getUniqueId() { return uuid; }

    @Override public boolean hasPlayedBefore() { return known; }

    public boolean isOnline() { return online; }

    @Override public boolean hasPermission(String permission) { return op || permissions.contains(permission); }

    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        for (String line : message.split("\n")) Bukkit.out.accept("[" + name + "] " + line);
    }

    public boolean performCommand(String command) { return Bukkit.dispatchCommand(this, command); }

    /**
     * Always the same spot, wherever the player is.
     */
    public Location getLocation() { return new Location(0, 64, 0); }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.out.accept(name + " hears " + sound + " (volume " + volume + ", pitch " + pitch + ")");
    }

    @Override public PlayerInventory getInventory() { return inventory; }

    @Override public InventoryView getOpenInventory() { return view; }

    /** Opening a view over another closes that one first, as on a server. */
    @Override
    public InventoryView openInventory(Inventory top) {
        closeView();
        view = new InventoryView(this, top, inventory);
        top.getViewers().add(this);
        Bukkit.out.accept(name + " opened \"" + top.getTitle() + "\" (" + top.getSize() + " slots)");
        return view;
    }

    @Override
    public void closeInventory() {
        String title = view.getTopInventory().getTitle();
        if (closeView()) Bukkit.out.accept(name + " closed \"" + title + "\"");
    }

    private boolean closeView() {
        if (view == craftingView) return false;
        InventoryView closing = view;
        view = craftingView;
        closing.getTopInventory().getViewers().remove(this);
        // What the cursor holds goes back into the player's own inventory.
        if (cursor != null) inventory.addItem(cursor);
        cursor = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        return true;
    }

    /**
     * Does nothing, where a server resends the inventory to the client.
     */
    public void updateInventory() {}
}
