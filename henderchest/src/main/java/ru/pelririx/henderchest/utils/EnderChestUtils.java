/*
 * Opens ender chest inventories and works out their sizes. open loads the owner's session through
 * the session manager with a callback. That callback schedules a main-thread task, which builds an
 * inventory held by EnderChestHolder, sized and filled by the plugin's current mode service. The
 * title depends on whether viewers look at their own chest. The static getSize overloads take
 * sizes from size permissions or, for offline owners, from stored items, while clicks go straight
 * to the mode service.
 */
package ru.pelririx.henderchest.utils;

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

public final class EnderChestUtils {

    private final EnderChestSessionManager sessions;
    private final ActionExecutor actionExecutor;
    private final Config config;
    private final Main plugin;

    public EnderChestUtils (EnderChestSessionManager sessions,
                            ActionExecutor actionExecutor,
                            Config config,
                            Main plugin) {

        this.sessions       = sessions;
        this.actionExecutor = actionExecutor;
        this.config         = config;
        this.plugin         = plugin;
    }

    public void executeActions (Player player, List<String> actionsList, Location location, int size, String target) {
        actionExecutor.execute(player, actionsList, location, size, target);
    }

    public void open (Player viewer, UUID owner, String ownerName, int size) {
        // runTask moves inventory creation and opening onto the main server thread, where Bukkit
        // expects inventory work.
        sessions.load(owner, session -> Bukkit.getScheduler().runTask(plugin, () -> {
            // The own-chest title is used when the viewer's UUID equals the owner. The size
            // argument only feeds the title placeholders, since the real inventory size comes from
            // the mode service.
            String title = viewer.getUniqueId().equals(owner)
                    ? PlaceholderUtils.replace(config.settings_titles_my,      viewer, size, ownerName)
                    : PlaceholderUtils.replace(config.settings_titles_someone, viewer, size, ownerName);

            EnderChestModeService mode = plugin.modeService;
            Inventory inv = Bukkit.createInventory(
                    new EnderChestHolder(owner),
                    mode.inventorySize(viewer, session),
                    title
            );
            mode.prepareInventory(viewer, inv, session);
            viewer.openInventory(inv);
        }));
    }

    /**
     * Returns the largest of 9 to 54 granted as henderchest.size.N, defaulting to 9; for example,
     * size.18 plus size.45 gives 45.
     */
    public static int getSize (Player player) {
        int maxSize = 9;
        for (int s : new int[]{9, 18, 27, 36, 45, 54}) {
            if (s > maxSize && player.hasPermission("henderchest.size." + s)) {
                maxSize = s;
            }
        }
        return maxSize;
    }

    /**
     * Mode 2 returns purchased slots alone, not the larger value that getMode2Size computes; any
     * other mode gives 0.
     */
    public int getPlayerEnderChestSize(Player player) {
        if (config.settings_mode == 1) {
            return getSize(player);
        } else if (config.settings_mode == 2 && plugin.modeService instanceof Mode2Service mode2) {
            return mode2.getPurchasedSlots(player.getUniqueId());
        }
        return 0;
    }

    /**
     * Online players get their permission size. Offline owners get the smallest row multiple that
     * holds the last non-null item among the first 54. For example, a last item at index 20 gives
     * ceil(21/9) = 3 rows, which is 27.
     */
    public static int getSize (UUID uuid, ItemStack[] items) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) return getSize(player);
        if (items == null || items.length == 0) return 9;

        int maxUsedSlot = -1;
        for (int i = 0; i < Math.min(items.length, 54); i++) {
            if (items[i] != null) maxUsedSlot = i;
        }
        if (maxUsedSlot < 0) return 9;

        int requiredRows = (int) Math.ceil((maxUsedSlot + 1) / 9.0);
        int requiredSize = requiredRows * 9;

        for (int s : new int[]{9, 18, 27, 36, 45, 54}) {
            if (s >= requiredSize) return s;
        }
        return 9;
    }

    public static int getMode2Size(Player player, Mode2Service mode2) {
        int purchased = mode2.getPurchasedSlots(player.getUniqueId());
        int permSize  = getSize(player);
        return Math.max(purchased, permSize);
    }

    public void handleClick(Player viewer, Inventory inv, int slot, ChestSession session, ClickType clickType) {
        plugin.modeService.handleClick(viewer, inv, slot, session, clickType);
    }
}
