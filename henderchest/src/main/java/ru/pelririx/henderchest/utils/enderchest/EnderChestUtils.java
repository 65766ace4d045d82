/*
 * Opens and sizes players' ender chests. open loads the owner's session, then builds and shows the
 * inventory on the server thread, using the active mode service for its size, contents and click
 * handling. Sizes are rows of nine up to 54. They come from "henderchest.size.N" permissions, from
 * slots purchased in mode 2, or, for offline players, from the highest occupied item slot.
 */
package ru.pelririx.henderchest.utils.enderchest;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import ru.pelririx.henderchest.Main;
import ru.pelririx.henderchest.actions.ActionExecutor;
import ru.pelririx.henderchest.chest.ChestSession;
import ru.pelririx.henderchest.chest.EnderChestSessionManager;
import ru.pelririx.henderchest.config.Config;
import ru.pelririx.henderchest.mode.EnderChestModeService;
import ru.pelririx.henderchest.mode.Mode2Service;
import ru.pelririx.henderchest.utils.PlaceholderUtils;

public final class EnderChestUtils {

    private final EnderChestSessionManager sessions;
    private final ActionExecutor actionExecutor;
    private final Config config;
    private final Main plugin;

    public EnderChestUtils(EnderChestSessionManager sessions, ActionExecutor actionExecutor, Config config, Main plugin) {
        this.sessions = sessions;
        this.actionExecutor = actionExecutor;
        this.config = config;
        this.plugin = plugin;
    }

    public void executeActions(Player player, List<String> actionsList,
                               Location location, int size, String target) {
        actionExecutor.execute(player, actionsList, location, size, target);
    }

    public void open(Player viewer, UUID owner, String ownerName, int size) {
        // The inventory is built in the load callback, so it opens only once the session is
        // available. runTask moves the work onto the main server thread, where Bukkit inventory
        // calls belong.
        sessions.load(owner, session -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The viewer is viewing their own chest when their UUID matches the owner, which
                // selects the "my" title over the "someone" title.
                String title = viewer.getUniqueId().equals(owner)
                        ? PlaceholderUtils.replace(config.settings_titles_my, viewer, size, ownerName)
                        : PlaceholderUtils.replace(config.settings_titles_someone, viewer, size, ownerName);

                EnderChestModeService mode = plugin.modeService;
                Inventory inv = Bukkit.createInventory(new EnderChestHolder(owner),
                        mode.inventorySize(viewer, session), title);
                mode.prepareInventory(viewer, inv, session);
                viewer.openInventory(inv);
            });
        });
    }

    /**
     * Picks the largest permitted tier, starting from 9, so the size.9 permission changes nothing.
     * With size.27 and size.45 granted, the result is 45.
     */
    public static int getSize(Player player) {
        int maxSize = 9;
        for (int s : new int[]{9, 18, 27, 36, 45, 54}) {
            if (s > maxSize && player.hasPermission("henderchest.size." + s)) {
                maxSize = s;
            }
        }
        return maxSize;
    }

    /**
     * Mode 1 uses permission tiers. Mode 2 uses purchased slots, but only when the active mode
     * service is a Mode2Service. Any other case gives 0.
     */
    public int getPlayerEnderChestSize(Player player) {
        if (config.settings_mode == 1) {
            return getSize(player);
        }
        if (config.settings_mode == 2 && plugin.modeService instanceof Mode2Service mode2) {
            return mode2.getPurchasedSlots(player.getUniqueId());
        }
        return 0;
    }

    public static int getSize(UUID uuid, ItemStack[] items) {
        Player player = Bukkit.getPlayer(uuid);
        // Online players are sized by permission and their items are ignored.
        if (player != null) return getSize(player);

        if (items != null && items.length > 0) {
            int maxUsedSlot = -1;
            // At most the first 54 slots are scanned. maxUsedSlot ends at the highest non-null
            // index.
            for (int i = 0; i < Math.min(items.length, 54); i++) {
                if (items[i] != null) maxUsedSlot = i;
            }
            if (maxUsedSlot >= 0) {
                // The size is rounded up to whole rows. For example, a last item at index 20 needs
                // ceil(21/9)=3 rows, giving 27. requiredSize is a multiple of 9 no larger than 54,
                // so the loop returns it unchanged.
                int requiredRows = (int) Math.ceil((maxUsedSlot + 1) / 9.0);
                int requiredSize = requiredRows * 9;
                for (int s : new int[]{9, 18, 27, 36, 45, 54}) {
                    if (s >= requiredSize) return s;
                }
            }
        }

        // A null, empty or all-null item array falls back to one row.
        return 9;
    }

    /**
     * Takes whichever is larger: the purchased slot count or the permission tier.
     */
    public static int getMode2Size(Player player, Mode2Service mode2) {
        int purchased = mode2.getPurchasedSlots(player.getUniqueId());
        int permSize = getSize(player);
        return Math.max(purchased, permSize);
    }

    /**
     * Click behaviour depends entirely on the active mode service.
     */
    public void handleClick(Player viewer, Inventory inv, int slot, ChestSession session, ClickType clickType) {
        plugin.modeService.handleClick(viewer, inv, slot, session, clickType);
    }
}
