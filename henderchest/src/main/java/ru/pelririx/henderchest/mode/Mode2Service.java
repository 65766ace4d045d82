/*
 * Sells ender chest slots to the owner: the first N slots (N cached per owner in purchasedCache,
 * loaded from the database on a miss) show stored items, and locked slots show either a buy item
 * or a buy-previous item. An owner's click on a locked slot passes an availability check and a
 * click config, then either buys at once or records a pending confirmation and opens a confirm
 * window whose Yes button runs the same purchase. A purchase updates the cache, the session and
 * the database, then re-renders and reopens every window of that session. Other players' clicks,
 * and the owner's clicks on bought slots, only copy the window back into the session and re-render
 * all its windows.
 */
package ru.pelririx.henderchest.mode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import ru.pelririx.henderchest.Main;
import ru.pelririx.henderchest.actions.ActionExecutor;
import ru.pelririx.henderchest.chest.ChestSession;
import ru.pelririx.henderchest.config.Config;
import ru.pelririx.henderchest.config.mode2.Mode2Config;
import ru.pelririx.henderchest.storage.DatabaseManager;
import ru.pelririx.henderchest.utils.ExpressionChecker;
import ru.pelririx.henderchest.utils.PlaceholderUtils;
import ru.pelririx.henderchest.utils.enderchest.ConfirmHolder;
import ru.pelririx.henderchest.utils.enderchest.EnderChestHolder;

public final class Mode2Service implements EnderChestModeService {
    /**
     * Every chest window in this mode is six full rows; slots not yet bought are filled with buy
     * items rather than removed.
     */
    private static final int MAX_SIZE = 54;

    private final ActionExecutor actions;
    private final DatabaseManager database;
    private final Main plugin;
    private final Config config;
    private final Mode2Config mode2Config;

    /**
     * Owner UUID to number of bought slots; slots 0 to count minus one are usable storage.
     */
    public final ConcurrentHashMap<UUID, Integer> purchasedCache = new ConcurrentHashMap<>();

    /**
     * Keeps insertion order so getBuyConfigForSlot returns the first registered config that lists
     * a slot.
     */
    private final Map<Integer, Mode2Config.BuyConfig> buyConfigs = new LinkedHashMap<>();
    /**
     * One prebuilt item per buy config id, cloned each time it is placed so windows never share an
     * ItemStack instance.
     */
    private final Map<Integer, ItemStack> barrierItems = new HashMap<>();
    /**
     * Display items for every confirm-window slot; a slot listed by several buttons shows the last
     * one registered (custom items come last), while handleConfirmClick checks Yes, then No, then
     * custom.
     */
    private final Map<Integer, ItemStack> confirmItemsBySlot = new HashMap<>();
    private final Map<Integer, Mode2Config.GuiItemConfig> confirmYesItemsBySlot = new HashMap<>();
    private final Map<Integer, Mode2Config.GuiItemConfig> confirmNoItemsBySlot = new HashMap<>();
    private final Map<Integer, Mode2Config.GuiItemConfig> confirmCustomItemsBySlot = new HashMap<>();
    /**
     * At most one pending purchase per viewer; opening another confirm window replaces the earlier
     * entry.
     */
    private final Map<UUID, PendingConfirmation> pendingConfirmations = new ConcurrentHashMap<>();

    public Mode2Service(Config config, Mode2Config mode2Config, ActionExecutor actions, DatabaseManager database, Main plugin) {
        this.config = config;
        this.mode2Config = mode2Config;
        this.actions = actions;
        this.database = database;
        this.plugin = plugin;

        for (Mode2Config.BuyConfig buyConfig : mode2Config.buyConfigs.values()) {
            // A repeated id overwrites the earlier config and item for that id.
            buyConfigs.put(buyConfig.id, buyConfig);
            barrierItems.put(buyConfig.id, buyConfig.createItem());
        }

        registerConfirmItem(mode2Config.confirmGui.yes, confirmYesItemsBySlot);
        registerConfirmItem(mode2Config.confirmGui.noButton, confirmNoItemsBySlot);
        for (Mode2Config.GuiItemConfig itemConfig : mode2Config.confirmGui.myItems.values()) {
            registerConfirmItem(itemConfig, confirmCustomItemsBySlot);
        }
    }

    @Override
    public int inventorySize(Player viewer, ChestSession session) {
        // Always 54 whatever the owner has bought, since renderChestInventory fills the locked
        // slots.
        return MAX_SIZE;
    }

    @Override
    public void prepareInventory(Player viewer, Inventory inv, ChestSession session) {
        // Attaching first lets syncAll re-render this window on later changes.
        session.attach(inv);
        renderChestInventory(inv, session);
    }

    @Override
    public void handleClick(Player viewer, Inventory inv, int slot, ChestSession session, ClickType clickType) {
        if(!viewer.getUniqueId().equals(session.owner)) {
            // Non-owners cannot buy; the copy back uses the session's own count and runs as a
            // scheduled task, so the window is read after the current click has been handled.
            Bukkit.getScheduler().runTask(plugin, () -> {
                session.updateFromInventory(inv, session.purchasedSlots);
                syncAll(session);
            });
            return;
        }

        // On a cache miss this waits for the database load.
        int purchased = getPurchasedSlots(session.owner);

        // A bought slot is ordinary storage, handled the same deferred way.
        if(slot < purchased) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                session.updateFromInventory(inv, purchased);
                syncAll(session);
            });
            return;
        }

        Mode2Config.BuyConfig buyConfig = getBuyConfigForSlot(slot);
        // Locked slots without a buy config render empty and ignore clicks.
        if(buyConfig == null) return;

        Location viewerLocation = viewer.getLocation();
        String viewerName = viewer.getName();

        // Example in one-slot mode with 5 bought: only slot 5 is buyable, so clicking slot 7 runs
        // the buy-previous actions.
        if(!isSlotAvailableForPurchase(slot, purchased, buyConfig)) {
            actions.execute(viewer, mode2Config.actions_buyPrevious, viewerLocation, purchased, viewerName);
            return;
        }

        Mode2Config.ClickConfig clickConfig = getClickConfigForType(buyConfig, clickType);
        if(clickConfig == null || !clickConfig.hasConfig()) return;

        // The click type is stored with the pending entry so Yes later resolves the same click
        // config.
        if(buyConfig.confirm) {
            openConfirmInventory(viewer, session, slot, buyConfig, clickType);
            return;
        }

        executePurchase(viewer, session, slot, buyConfig, clickConfig, false);
    }

    /**
     * Handles a click in the confirm window only if the viewer has a pending purchase for this
     * same owner. Yes runs its actions and then the purchase, keeping the pending entry and
     * redrawing the window if the purchase fails so it can be tried again; No runs its actions,
     * drops the entry and returns to the chest; a custom button runs its actions and redraws the
     * window, keeping the entry.
     */
    public void handleConfirmClick(Player viewer, int slot, ChestSession session) {
        PendingConfirmation pending = pendingConfirmations.get(viewer.getUniqueId());
        if(pending == null) return;
        if(!pending.owner().equals(session.owner)) return;

        Mode2Config.GuiItemConfig yesItem = confirmYesItemsBySlot.get(slot);
        if(yesItem != null) {
            executeConfirmActions(viewer, session, pending, yesItem);

            Mode2Config.BuyConfig buyConfig = buyConfigs.get(pending.buyConfigId());
            if(buyConfig == null) {
                pendingConfirmations.remove(viewer.getUniqueId());
                reopenChestIfStillInConfirm(viewer, session);
                return;
            }

            // Re-resolving here repeats the click-type fallback used when the confirm window was
            // opened.
            Mode2Config.ClickConfig clickConfig = getClickConfigForType(buyConfig, pending.clickType());
            if(clickConfig == null || !clickConfig.hasConfig()) {
                pendingConfirmations.remove(viewer.getUniqueId());
                reopenChestIfStillInConfirm(viewer, session);
                return;
            }

            boolean success = executePurchase(viewer, session, pending.slot(), buyConfig, clickConfig, true);
            if(success) pendingConfirmations.remove(viewer.getUniqueId());
            else refreshConfirmInventory(viewer);
            return;
        }

        Mode2Config.GuiItemConfig noItem = confirmNoItemsBySlot.get(slot);
        if(noItem != null) {
            executeConfirmActions(viewer, session, pending, noItem);
            pendingConfirmations.remove(viewer.getUniqueId());
            reopenChestIfStillInConfirm(viewer, session);
            return;
        }

        Mode2Config.GuiItemConfig customItem = confirmCustomItemsBySlot.get(slot);
        if(customItem != null) {
            executeConfirmActions(viewer, session, pending, customItem);
            refreshConfirmInventory(viewer);
        }
    }

    public void clearPendingConfirmation(UUID viewerId) {
        pendingConfirmations.remove(viewerId);
    }

    /**
     * Builds one ItemStack per button and shares it across all of the button's slots; callers
     * clone it when placing it. A null button config registers nothing.
     */
    private void registerConfirmItem(Mode2Config.GuiItemConfig itemConfig, Map<Integer, Mode2Config.GuiItemConfig> targetMap) {
        if(itemConfig == null) return;

        ItemStack itemStack = itemConfig.createItem();
        for (Integer slot : itemConfig.slots) {
            confirmItemsBySlot.put(slot, itemStack);
            targetMap.put(slot, itemConfig);
        }
    }

    private void openConfirmInventory(Player viewer, ChestSession session, int slot, Mode2Config.BuyConfig buyConfig, ClickType clickType) {
        // Recorded before the window opens, so a Yes click always finds the slot, config id and
        // click type.
        pendingConfirmations.put(viewer.getUniqueId(), new PendingConfirmation(session.owner, slot, buyConfig.id, clickType));

        // Example in row mode with 9 bought and slot 12 clicked: the title is given 18, the count
        // the purchase would produce.
        int previewSlots = resolvePurchasedAfterBuy(slot, session.purchasedSlots, buyConfig);
        String title = PlaceholderUtils.replace(mode2Config.confirmGui.title, viewer, previewSlots, viewer.getName());

        Inventory confirmInventory = Bukkit.createInventory(new ConfirmHolder(session.owner), mode2Config.confirmGui.size, title);

        for (Map.Entry<Integer, ItemStack> entry : confirmItemsBySlot.entrySet())
            confirmInventory.setItem(entry.getKey(), entry.getValue().clone());

        // The window opens in a later scheduled task instead of inside the current click handling.
        Bukkit.getScheduler().runTask(plugin, () -> viewer.openInventory(confirmInventory));
    }

    /**
     * Redraws all 54 slots from the cached count. Example in row mode with 9 bought: slots 0 to 8
     * show items, configured slots 9 to 17 show the buy item, and configured slots from 18 on show
     * the buy-previous item.
     */
    private void renderChestInventory(Inventory inv, ChestSession session) {
        int purchased = getPurchasedSlots(session.owner);
        ItemStack[] items = session.items;

        for (int i = 0; i < MAX_SIZE; i++) {
            Mode2Config.BuyConfig buyConfig = getBuyConfigForSlot(i);

            if(i < purchased) {
                inv.setItem(i, items[i]);
                continue;
            }

            if(buyConfig != null) {
                if(isSlotAvailableForPurchase(i, purchased, buyConfig)) inv.setItem(i, barrierItems.get(buyConfig.id).clone());
                else inv.setItem(i, mode2Config.buyPreviousItem.clone());
            } else {
                inv.setItem(i, null);
            }
        }
    }

    /**
     * Iterates the session's live window list; nothing in this loop attaches or opens windows.
     */
    private void syncAll(ChestSession session) {
        for (Inventory inv : session.inventories)
            renderChestInventory(inv, session);
    }

    /**
     * Returns true only once the purchase is committed. The count is re-read here because it may
     * have changed after a confirm window opened. An expression result of null or -1 lets the
     * purchase go ahead; any other value picks the cancel actions at that index.
     */
    private boolean executePurchase(Player viewer, ChestSession session, int slot, Mode2Config.BuyConfig buyConfig, Mode2Config.ClickConfig clickConfig, boolean reopenOnSuccess) {
        int purchased = getPurchasedSlots(session.owner);

        if(slot < purchased) return false;
        if(!isSlotAvailableForPurchase(slot, purchased, buyConfig)) return false;

        Location viewerLocation = viewer.getLocation();
        String viewerName = viewer.getName();

        Integer failId = ExpressionChecker.check(viewer, clickConfig.expressions);
        if(failId != null && failId != -1) {
            actions.execute(viewer, clickConfig.actionsOnCancel.get(failId), viewerLocation, purchased, viewerName);
            return false;
        }

        int newPurchased = resolvePurchasedAfterBuy(slot, purchased, buyConfig);
        // The buy actions receive the count after purchase as their amount placeholder.
        actions.execute(viewer, clickConfig.actionsOnBuy, viewerLocation, newPurchased, viewerName);
        purchasedCache.put(session.owner, newPurchased);
        session.purchasedSlots = newPurchased;
        // The current items are saved with the new count, so storage is never left holding the old
        // count.
        database.saveAsync(session.owner, session.items, newPurchased);

        Bukkit.getScheduler().runTask(plugin, () -> {
            syncAll(session);
            // refreshTitles reopens only players viewing chest windows; a buyer still in the
            // confirm window is reopened separately on the next line.
            refreshTitles(session);
            if (reopenOnSuccess && isViewingConfirm(viewer)) openChestInventory(viewer, session);
        });

        return true;
    }

    private void executeConfirmActions(Player viewer, ChestSession session, PendingConfirmation pending, Mode2Config.GuiItemConfig itemConfig) {
        if(itemConfig == null || itemConfig.actions.isEmpty()) return;

        // Button actions see the count the pending purchase would produce, or the current count
        // when its buy config id is unknown.
        int previewSlots = resolvePendingPreviewSlots(session, pending);
        actions.execute(viewer, itemConfig.actions, viewer.getLocation(), previewSlots, viewer.getName());
    }

    private int resolvePendingPreviewSlots(ChestSession session, PendingConfirmation pending) {
        Mode2Config.BuyConfig buyConfig = buyConfigs.get(pending.buyConfigId());
        if(buyConfig == null) return session.purchasedSlots;
        return resolvePurchasedAfterBuy(pending.slot(), session.purchasedSlots, buyConfig);
    }

    private void reopenChestIfStillInConfirm(Player viewer, ChestSession session) {
        // The check runs in the scheduled task, so a player who has closed or left the confirm
        // window is not pulled back into the chest.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if(isViewingConfirm(viewer)) openChestInventory(viewer, session);
        });
    }

    /**
     * Clears every slot before redrawing so items moved by clicks are put back; updateInventory
     * then sends the result to the client.
     */
    private void refreshConfirmInventory(Player viewer) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            if(!isViewingConfirm(viewer)) return;

            Inventory inventory = viewer.getOpenInventory().getTopInventory();
            for (int slot = 0; slot < inventory.getSize(); slot++)
                inventory.setItem(slot, null);

            for (Map.Entry<Integer, ItemStack> entry : confirmItemsBySlot.entrySet())
                inventory.setItem(entry.getKey(), entry.getValue().clone());

            viewer.updateInventory();
        });
    }

    private boolean isViewingConfirm(Player viewer) {
        // An offline player never counts as viewing the confirm window.
        if(!viewer.isOnline()) return false;
        return viewer.getOpenInventory().getTopInventory().getHolder() instanceof ConfirmHolder;
    }

    private void openChestInventory(Player viewer, ChestSession session) {
        Inventory inventory = createChestInventory(viewer, session);
        viewer.openInventory(inventory);
    }

    private Inventory createChestInventory(Player viewer, ChestSession session) {
        String ownerName = resolveOwnerName(session.owner);
        // The title placeholder gets the bought count minus one, never below zero: 10 bought gives
        // 9, 0 bought gives 0.
        int slots = Math.max(session.purchasedSlots - 1, 0);

        String title = viewer.getUniqueId().equals(session.owner)
                ? PlaceholderUtils.replace(config.settings_titles_my, viewer, slots, ownerName)
                : PlaceholderUtils.replace(config.settings_titles_someone, viewer, slots, ownerName);

        // Builds a new 54-slot window; prepareInventory attaches it to the session and fills it.
        Inventory inventory = Bukkit.createInventory(new EnderChestHolder(session.owner), inventorySize(viewer, session), title);
        prepareInventory(viewer, inventory, session);
        return inventory;
    }

    // Mode 2 sells whole rows: any slot in the current row is buyable; otherwise only the next slot
    private boolean isSlotAvailableForPurchase(int slot, int purchased, Mode2Config.BuyConfig buyConfig) {
        if(buyConfig == null) return false;
        // Example in row mode with 14 bought (row 1): slots 0 to 17 pass, while slot 20 (row 2)
        // fails; callers filter out slots that are already bought.
        return buyConfig.mode == 2 ? slot / 9 <= purchased / 9 : slot == purchased;
    }

    private int resolvePurchasedAfterBuy(int slot, int currentPurchased, Mode2Config.BuyConfig buyConfig) {
        // One-slot mode always adds exactly one, whichever slot was clicked.
        return buyConfig.mode == 2 ? getNewPurchasedByRows(slot, currentPurchased) : currentPurchased + 1;
    }

    /**
     * Example: slot 20 is in row 3, so 27 slots are needed. The clamp never lowers the count (with
     * 30 bought, slot 20 gives 30) and never exceeds 54; Math.clamp throws if currentPurchased is
     * above 54.
     */
    private int getNewPurchasedByRows(int slot, int currentPurchased) {
        int row = (slot / 9) + 1;
        int neededSlots = row * 9;
        return Math.clamp(neededSlots, currentPurchased, MAX_SIZE);
    }

    private Mode2Config.BuyConfig getBuyConfigForSlot(int slot) {
        // Linear scan; a slot listed by several configs belongs to the first one.
        for (Mode2Config.BuyConfig buyConfig : buyConfigs.values()) {
            if(buyConfig.slots.contains(slot)) return buyConfig;
        }
        return null;
    }

    /**
     * An all-click config overrides every click type. Shift-left and shift-right fall back to the
     * generic shift config, and any other click type uses the left-click config. Returns null when
     * the chosen config is empty.
     */
    private Mode2Config.ClickConfig getClickConfigForType(Mode2Config.BuyConfig buyConfig, ClickType clickType) {
        if(buyConfig.allClick.hasConfig()) return buyConfig.allClick;
        return switch (clickType) {
            case RIGHT -> buyConfig.rightClick.hasConfig() ? buyConfig.rightClick : null;
            case MIDDLE -> buyConfig.middleClick.hasConfig() ? buyConfig.middleClick : null;
            case SHIFT_LEFT -> buyConfig.shiftLeftClick.hasConfig() ? buyConfig.shiftLeftClick : buyConfig.shiftClick.hasConfig() ? buyConfig.shiftClick : null;
            case SHIFT_RIGHT -> buyConfig.shiftRightClick.hasConfig() ? buyConfig.shiftRightClick : buyConfig.shiftClick.hasConfig() ? buyConfig.shiftClick : null;
            default -> buyConfig.leftClick.hasConfig() ? buyConfig.leftClick : null;
        };
    }

    private void refreshTitles(ChestSession session) {
        // Both lists are copied because opening a new window attaches it to session.inventories
        // and changes the old window's viewers while the loops run.
        List<Inventory> inventories = new ArrayList<>(session.inventories);
        for (Inventory inv : inventories) {
            List<HumanEntity> viewers = new ArrayList<>(inv.getViewers());
            for (HumanEntity humanEntity : viewers) {
                if (humanEntity instanceof Player player) {
                    // Each viewer gets a freshly built window so the title reflects the new count.
                    player.openInventory(createChestInventory(player, session));
                }
            }
        }
    }

    private String resolveOwnerName(UUID owner) {
        String resolvedName = Bukkit.getOfflinePlayer(owner).getName();
        // An owner with no known name gets an empty string in titles.
        return resolvedName != null ? resolvedName : "";
    }

    public int getPurchasedSlots(UUID owner) {
        Integer cached = purchasedCache.get(owner);
        if(cached != null) return cached;

        // join blocks the calling thread until the load finishes, and a failed load surfaces here
        // as an exception.
        int slots = database.loadPurchasedSlotsAsync(owner).join();
        purchasedCache.put(owner, slots);
        return slots;
    }

    public CompletableFuture<SlotChangeResult> changePurchasedSlots(UUID owner, int delta) {
        // A negative delta removes slots, and the sum is clamped in setPurchasedSlots, so 50 plus
        // 10 gives 54.
        return setPurchasedSlots(owner, getPurchasedSlots(owner) + delta);
    }

    /**
     * The previous count is read before any change. If the owner has a loaded session, the cache
     * and session update at once, items and count are saved, and windows refresh on the next tick.
     * Otherwise only the count is saved, and the cache is updated once that save completes.
     */
    public CompletableFuture<SlotChangeResult> setPurchasedSlots(UUID owner, int slots) {
        int current = getPurchasedSlots(owner);
        int updated = Math.clamp(slots, 0, MAX_SIZE);

        ChestSession session = plugin.sessions.sessions.get(owner);
        if(session != null) {
            purchasedCache.put(owner, updated);
            session.purchasedSlots = updated;
            database.saveAsync(owner, session.items, updated);

            Bukkit.getScheduler().runTask(plugin, () -> {
                syncAll(session);
                refreshTitles(session);
            });

            return CompletableFuture.completedFuture(new SlotChangeResult(current, updated));
        }

        return database.savePurchasedSlotsAsync(owner, updated).thenApply(ignored -> {
            purchasedCache.put(owner, updated);
            return new SlotChangeResult(current, updated);
        });
    }

    /**
     * Count before the change and the clamped count after it.
     */
    public record SlotChangeResult(int previousSlots, int newSlots) {}
    /**
     * The owner whose chest is being bought from, the clicked slot, the buy config id and the
     * original click type.
     */
    private record PendingConfirmation(UUID owner, int slot, int buyConfigId, ClickType clickType) {}
}
