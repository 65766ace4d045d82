/*
 * Listens for click, drag and close events on two custom holders: ConfirmHolder purchase
 * confirmation menus and EnderChestHolder chest views. Every open view of one owner's chest shares
 * a ChestSession from EnderChestSessionManager; after a permitted change the touched slot, or the
 * whole inventory, is copied into the session and into each other open view on the next tick, once
 * the event has taken effect. In mode 2, slots at or beyond session.purchasedSlots are locked and
 * clicks on them go to utils.handleClick. Items for which config.isBlockedItem is true are kept
 * out of unlocked chest slots. Closing a view writes it back and saves the owner's data; closing a
 * confirm menu clears the pending confirmation.
 */
package ru.pelririx.henderchest.listeners;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import ru.pelririx.henderchest.Main;
import ru.pelririx.henderchest.chest.ChestSession;
import ru.pelririx.henderchest.chest.EnderChestSessionManager;
import ru.pelririx.henderchest.config.Config;
import ru.pelririx.henderchest.mode.Mode2Service;
import ru.pelririx.henderchest.utils.enderchest.ConfirmHolder;
import ru.pelririx.henderchest.utils.enderchest.EnderChestHolder;
import ru.pelririx.henderchest.utils.enderchest.EnderChestUtils;

public final class EnderChestInventory implements Listener {

    private final EnderChestSessionManager sessions;
    private final Config config;
    private final EnderChestUtils utils;
    private final Main plugin;

    public EnderChestInventory(EnderChestSessionManager sessions, Config config, EnderChestUtils utils, Main plugin) {
        this.sessions = sessions;
        this.config = config;
        this.utils = utils;
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        Inventory topInventory = e.getView().getTopInventory();

        if (topInventory.getHolder() instanceof ConfirmHolder confirmHolder) {
            handleConfirmClick(e, topInventory, confirmHolder);
            return;
        }

        // The record pattern takes the owner's UUID straight from the holder.
        if (topInventory.getHolder() instanceof EnderChestHolder(UUID ownerUUID)) {
            Player player = (Player) e.getWhoClicked();
            int rawSlot = e.getRawSlot();
            int topSize = topInventory.getSize();

            // A viewer who is neither the owner nor holds henderchest.modify has the click
            // cancelled and the view closed.
            if (!player.getUniqueId().equals(ownerUUID) && !player.hasPermission("henderchest.modify")) {
                utils.executeActions(player, config.actions_noPerms, player.getLocation(), 0, "henderchest.modify");
                e.setCancelled(true);
                player.closeInventory();
                return;
            }

            ChestSession session = sessions.sessions.get(ownerUUID);

            if (session != null) {
                handleEnderClick(e, topInventory, player, session, rawSlot, topSize);
                return;
            }

            // When no session is held in memory, handling runs in the callback once sessions.load
            // supplies one.
            sessions.load(ownerUUID, loadedSession ->
                    handleEnderClick(e, topInventory, player, loadedSession, rawSlot, topSize)
            );
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        Inventory topInventory = e.getView().getTopInventory();

        if (topInventory.getHolder() instanceof ConfirmHolder) {
            // Raw slots below the top inventory's size belong to the menu, so a drag is cancelled
            // only if it covers at least one menu slot; drags wholly inside the player's own
            // inventory go ahead.
            for (int rawSlot : e.getRawSlots()) {
                if (rawSlot >= 0 && rawSlot < topInventory.getSize()) {
                    e.setCancelled(true);
                    return;
                }
            }
            return;
        }

        if (topInventory.getHolder() instanceof EnderChestHolder(UUID ownerUUID)) {
            Player player = (Player) e.getWhoClicked();

            if (!player.getUniqueId().equals(ownerUUID) && !player.hasPermission("henderchest.modify")) {
                utils.executeActions(player, config.actions_noPerms, player.getLocation(), 0, "henderchest.modify");
                e.setCancelled(true);
                player.closeInventory();
                return;
            }

            ChestSession session = sessions.sessions.get(ownerUUID);

            if (session != null) {
                handleEnderDrag(e, topInventory, session);
                return;
            }

            sessions.load(ownerUUID, loadedSession ->
                    handleEnderDrag(e, topInventory, loadedSession)
            );
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        Inventory inventory = e.getInventory();

        if (inventory.getHolder() instanceof ConfirmHolder) {
            if (config.settings_mode == 2 && plugin.modeService instanceof Mode2Service mode2) {
                mode2.clearPendingConfirmation(e.getPlayer().getUniqueId());
            }
            return;
        }

        // The closing view is synced and then detached, so it is no longer among the views that
        // later syncs copy into; save runs even when no session was in memory.
        if (inventory.getHolder() instanceof EnderChestHolder(UUID owner)) {
            ChestSession session = sessions.sessions.get(owner);

            if (session != null) {
                sync(session, inventory);
                session.detach(inventory);
            }

            sessions.save(owner);
        }
    }

    private void sync(ChestSession session, Inventory source) {
        if (config.settings_mode == 2) {
            // In mode 2 the session's purchasedSlots count is passed along with the inventory.
            session.updateFromInventory(source, session.purchasedSlots);
        } else {
            session.updateFromInventory(source);
        }

        for (Inventory inv : session.inventories) {
            if (inv == source) {
                continue;
            }
            // Copies only the slots both views have; a 27-slot source and a 54-slot view share
            // slots 0 to 26.
            int size = Math.min(inv.getSize(), source.getSize());
            for (int i = 0; i < size; i++) {
                inv.setItem(i, source.getItem(i));
            }
        }
    }

    private void handleEnderClick(InventoryClickEvent e, Inventory inventory, Player player,
                                  ChestSession session, int rawSlot, int topSize) {
        // The blocked-item check runs before the locked-slot and bottom-inventory checks, so a
        // blocked item is refused in every case it covers.
        ItemStack blockedItem = getBlockedIncomingItem(e, player, session, rawSlot, topSize);

        if (blockedItem != null) {
            e.setCancelled(true);
            executeBlockedItemActions(player, blockedItem);
            return;
        }

        if (config.settings_mode == 2 && isLockedMode2Slot(session, rawSlot, topSize)) {
            ItemStack cursor = e.getCursor();
            e.setCancelled(true); // Отменяем все действия
            // Only a click with an empty cursor is passed to handleClick, using e.getSlot() as the
            // slot.
            if (cursor.getType().isAir()) {
                utils.handleClick(player, inventory, e.getSlot(), session, e.getClick());   // Защита при покупке
            }
            return;
        }

        // Clicks in the player's own inventory leave the chest untouched, except shift-moves and
        // collect-to-cursor, which can take from or add to the top inventory.
        if (rawSlot >= topSize && e.getAction() != InventoryAction.MOVE_TO_OTHER_INVENTORY && e.getAction() != InventoryAction.COLLECT_TO_CURSOR) {
            return;
        } // Проверка на изменение инвентаря игрока

        // These actions can touch several slots or an unknown slot, so the whole inventory is
        // copied instead of one slot.
        if (shouldFullSync(e.getAction())) {

            Bukkit.getScheduler().runTask(plugin, () -> sync(session, inventory));
            return;
        }

        // runTask delays the copy to the next tick, when the inventory already shows the click's
        // result.
        Bukkit.getScheduler().runTask(plugin, () -> syncSlot(session, inventory, e.getSlot()));
    }

    private void handleEnderDrag(InventoryDragEvent e, Inventory inventory, ChestSession session) {
        if (config.settings_mode == 2) {
            // In mode 2, a drag that covers even one locked slot is cancelled entirely.
            for (int rawSlot : e.getRawSlots()) {
                if (isLockedMode2Slot(session, rawSlot, inventory.getSize())) {
                    e.setCancelled(true);
                    return;
                }
            }
        }

        // getNewItems is keyed by raw slot, so slots in the player's own inventory fail
        // isUnlockedTopSlot and are never checked against the blocked list.
        for (Map.Entry<Integer, ItemStack> entry : e.getNewItems().entrySet()) {
            int rawSlot = entry.getKey();
            if (isUnlockedTopSlot(session, rawSlot, inventory.getSize()) && config.isBlockedItem(entry.getValue())) {
                e.setCancelled(true);
                executeBlockedItemActions((Player) e.getWhoClicked(), entry.getValue());
                return;
            }
        }

        Bukkit.getScheduler().runTask(plugin, () -> sync(session, inventory));
    }

    private void syncSlot(ChestSession session, Inventory source, int slot) {
        // Guards slot numbers outside the inventory, such as the -999 Bukkit reports for clicks
        // outside the window.
        if (slot < 0 || slot >= source.getSize()) {
            return;
        }

        if (config.settings_mode == 2) {
            session.updateSlotFromInventory(source, slot, session.purchasedSlots);
        } else {
            session.updateSlotFromInventory(source, slot);
        }

        ItemStack item = source.getItem(slot);
        for (Inventory inv : session.inventories) {
            if (inv != source && slot < inv.getSize()) {
                inv.setItem(slot, item);
            }
        }
    }

    private boolean isLockedMode2Slot(ChestSession session, int rawSlot, int topSize) {
        // A top slot below 54 is locked when its index is at or past purchasedSlots; with 18
        // bought in a 54-slot view, slots 18 to 53 are locked and 0 to 17 open.
        return rawSlot >= 0 && rawSlot < topSize && rawSlot < 54 && rawSlot >= session.purchasedSlots;
    }

    private boolean isUnlockedTopSlot(ChestSession session, int rawSlot, int topSize) {
        // Outside mode 2 every top slot below 54 counts as unlocked; in mode 2 only those below
        // purchasedSlots do.
        return rawSlot >= 0 && rawSlot < topSize && rawSlot < 54 && (config.settings_mode != 2 || rawSlot < session.purchasedSlots);
    }

    /**
     * Returns the item a click would put into an unlocked chest slot when that item is blocked:
     * the cursor item, the hotbar item of a number-key swap (button 0 to 8), or the clicked item
     * when shift-moving from the player's inventory; null when nothing is blocked.
     */
    private ItemStack getBlockedIncomingItem(InventoryClickEvent e, Player player, ChestSession session,
                                             int rawSlot, int topSize) {
        InventoryAction action = e.getAction();

        if (isUnlockedTopSlot(session, rawSlot, topSize)) {
            ItemStack cursor = e.getCursor();
            if (config.isBlockedItem(cursor)) {
                return cursor;
            }

            int hotbarButton = e.getHotbarButton();
            if (hotbarButton >= 0 && hotbarButton < 9) {
                ItemStack hotbarItem = player.getInventory().getItem(hotbarButton);
                if (config.isBlockedItem(hotbarItem)) {
                    return hotbarItem;
                }
            }
        }

        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY && rawSlot >= topSize) {
            ItemStack current = e.getCurrentItem();
            if (config.isBlockedItem(current)) {
                return current;
            }
        }

        return null;
    }

    private void executeBlockedItemActions(Player player, ItemStack item) {
        // With no actions configured nothing runs here; the caller still cancels the event.
        if (config.actions_blockedItem == null || config.actions_blockedItem.isEmpty()) {
            return;
        }
        // The item's amount and material name are passed as the action list's values.
        utils.executeActions(player, config.actions_blockedItem, player.getLocation(),
                item.getAmount(), item.getType().name());
    }

    private boolean shouldFullSync(InventoryAction action) {
        return action == InventoryAction.MOVE_TO_OTHER_INVENTORY ||
                action == InventoryAction.COLLECT_TO_CURSOR ||
                action == InventoryAction.NOTHING ||
                action == InventoryAction.UNKNOWN;
    }

    private void handleConfirmClick(InventoryClickEvent e, Inventory inventory, ConfirmHolder holder) {
        if (config.settings_mode != 2 || !(plugin.modeService instanceof Mode2Service mode2)) {
            return;
        }

        int rawSlot = e.getRawSlot();
        if (rawSlot < 0) {
            return;
        }

        // Clicks in the player's own inventory below a confirm menu are allowed, except
        // shift-moves and collect-to-cursor, which could move items into or out of the menu.
        if (rawSlot >= inventory.getSize()) {
            InventoryAction action = e.getAction();
            if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY || action == InventoryAction.COLLECT_TO_CURSOR) {
                e.setCancelled(true);
            }
            return;
        }

        // Every click on a menu slot is cancelled, so menu items can never be taken.
        e.setCancelled(true);

        Player player = (Player) e.getWhoClicked();
        // Only the menu's owner gets a response; anyone else's click is just cancelled.
        if (!player.getUniqueId().equals(holder.owner())) {
            return;
        }

        // The slot is read now, while the event is current, and used later in the callback.
        int slot = e.getSlot();
        // Once the session is loaded, runTask runs the Mode2Service handling on the server's main
        // thread.
        sessions.load(holder.owner(), session -> Bukkit.getScheduler().runTask(plugin, () ->
                mode2.handleConfirmClick(player, slot, session)));
    }
}
