/*
 * Runs the admin command and its tab completion, all behind one permission: help text, a reload,
 * and three slot subcommands. The reload closes chest and confirm menus, unloads the loaded
 * sessions, shuts the database down, re-reads the config and reopens the storage and mode. The
 * slot subcommands need the mode service to be a Mode2Service. They resolve the target player by
 * name and parse a fixed or random amount. They then ask the service for an asynchronous change
 * and report the result, or a failure, back on the server thread.
 */
package ru.pelririx.henderchest.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

import ru.pelririx.henderchest.Main;
import ru.pelririx.henderchest.config.Config;
import ru.pelririx.henderchest.mode.Mode2Service;
import ru.pelririx.henderchest.utils.enderchest.ConfirmHolder;
import ru.pelririx.henderchest.utils.enderchest.EnderChestHolder;
import ru.pelririx.henderchest.utils.enderchest.EnderChestUtils;

public final class CommandHandler implements TabExecutor {
    private final Config config;
    private final EnderChestUtils utils;
    private final Main plugin;

    public CommandHandler(Config config, EnderChestUtils utils, Main plugin) {
        this.config = config;
        this.utils = utils;
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Players without permission get the configured no-permission actions, while the console
        // gets no reply. True is always returned, so Bukkit never prints its own usage text.
        if (!sender.hasPermission("henderchest.admin")) {
            if (sender instanceof Player player) {
                utils.executeActions(player, config.actions_noPerms, player.getLocation(), 0, "henderchest.admin");
            }
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sender.sendMessage(config.messages_help);
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            // Menus for the chest and the confirm dialog are closed first, so no player still has
            // one open while the sessions behind it are unloaded.
            for (Player player : Bukkit.getOnlinePlayers()) {
                InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
                if (holder instanceof EnderChestHolder || holder instanceof ConfirmHolder) {
                    player.closeInventory();
                }
            }
            // Loaded chests are saved and dropped and the storage is opened anew, since its file
            // and table follow the mode.
            plugin.sessions.sessions.keySet().forEach(plugin.sessions::unload);
            plugin.database.shutdown();
            // The config is re-read before openStorageAndMode receives it, so the storage and mode
            // are rebuilt from the new settings.
            config.init();
            plugin.openStorageAndMode(config);
            sender.sendMessage(config.messages_reload);
            return true;
        }

        if (isSlotsCommand(args[0])) {
            handleSlotsCommand(sender, args);
            return true;
        }

        sender.sendMessage(config.messages_help);
        return true;
    }

    private void handleSlotsCommand(CommandSender sender, String[] args) {
        // Slot counts exist only in this mode. Any other mode service gets the mode-only message.
        if (!(plugin.modeService instanceof Mode2Service mode2Service)) {
            sender.sendMessage(config.messages_slotsModeOnly);
            return;
        }

        // The command takes exactly three arguments: the subcommand, the player name and the
        // amount.
        if (args.length != 3) {
            sender.sendMessage(config.messages_slotsUsage.replace("{command}", args[0].toLowerCase()));
            return;
        }

        boolean setSlots = args[0].equalsIgnoreCase("setslots");
        Integer amount = parseAmount(args[2]);
        // Setslots accepts zero, but addslots and removeslots need a positive amount. A null
        // result from parseAmount means the amount was not a number.
        if (amount == null || (setSlots ? amount < 0 : amount <= 0)) {
            sender.sendMessage(config.messages_slotsInvalidAmount);
            return;
        }

        // An exact online name is tried first, and otherwise the offline lookup by name supplies
        // the UUID.
        Player onlineTarget = Bukkit.getPlayerExact(args[1]);
        OfflinePlayer target = onlineTarget != null ? onlineTarget : Bukkit.getOfflinePlayer(args[1]);
        UUID uuid = target.getUniqueId();

        boolean remove = args[0].equalsIgnoreCase("removeslots");
        // Removeslots becomes a negative change. For example, "removeslots Steve 5" calls
        // changePurchasedSlots with -5, while setslots replaces the count outright.
        var future = setSlots
                ? mode2Service.setPurchasedSlots(uuid, amount)
                : mode2Service.changePurchasedSlots(uuid, remove ? -amount : amount);

        // The future may complete off the server thread, so the message is sent from a scheduled
        // task. {changed} is the absolute difference: going from 10 to 4 slots reports 6.
        future.thenAccept(result -> Bukkit.getScheduler().runTask(plugin, () -> {
            int changed = Math.abs(result.newSlots() - result.previousSlots());
            String template = setSlots
                    ? config.messages_slotsSetSuccess
                    : remove
                    ? config.messages_slotsRemoveSuccess
                    : config.messages_slotsAddSuccess;
            sender.sendMessage(template
                    .replace("{player}", args[1])
                    .replace("{changed}", String.valueOf(changed))
                    .replace("{previous}", String.valueOf(result.previousSlots()))
                    .replace("{new}", String.valueOf(result.newSlots())));
        })).exceptionally(error -> {
            Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(config.messages_slotsError.replace("{player}", args[1])));
            return null;
        });
    }

    /**
     * Reads either a plain integer or a "min-max" range, and the range returns a random value
     * including both ends. Reversed bounds are swapped, so "9-1" gives nextInt(1, 10), which
     * yields 1 to 9. A leading minus such as "-5" splits into an empty part, fails to parse, and
     * yields null.
     */
    private Integer parseAmount(String input) {
        try {
            if (!input.contains("-")) return Integer.parseInt(input);

            String[] split = input.split("-", 2);
            int min = Integer.parseInt(split[0]);
            int max = Integer.parseInt(split[1]);
            if (min > max) {
                int tmp = min;
                min = max;
                max = tmp;
            }
            return ThreadLocalRandom.current().nextInt(min, max + 1);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    @Override
    public @NotNull List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Non-admins get no suggestions, which matches the permission check in onCommand.
        if (!sender.hasPermission("henderchest.admin")) return Collections.emptyList();
        if (args.length > 3) return Collections.emptyList();

        List<String> suggestions = new ArrayList<>();
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            addIfStartsWith(suggestions, "help", input);
            addIfStartsWith(suggestions, "reload", input);
            addIfStartsWith(suggestions, "addslots", input);
            addIfStartsWith(suggestions, "removeslots", input);
            addIfStartsWith(suggestions, "setslots", input);
            return suggestions;
        }

        // Only online players are suggested, even though offline names are accepted.
        if (args.length == 2 && isSlotsCommand(args[0])) {
            String input = args[1].toLowerCase();
            for (Player player : Bukkit.getOnlinePlayers()) {
                addIfStartsWith(suggestions, player.getName(), input);
            }
            return suggestions;
        }

        if (args.length == 3 && isSlotsCommand(args[0])) {
            String input = args[2].toLowerCase();
            // Zero is offered only for setslots, because the other two subcommands reject it.
            if (args[0].equalsIgnoreCase("setslots")) {
                addIfStartsWith(suggestions, "0", input);
            }
            addIfStartsWith(suggestions, "1", input);
            addIfStartsWith(suggestions, "9", input);
            addIfStartsWith(suggestions, "1-9", input);
        }

        return suggestions;
    }

    private boolean isSlotsCommand(String command) {
        return command.equalsIgnoreCase("addslots")
                || command.equalsIgnoreCase("removeslots")
                || command.equalsIgnoreCase("setslots");
    }

    /**
     * Callers pass input that is already lowercased, so the match ignores case on both sides while
     * the suggestion keeps its own casing.
     */
    private void addIfStartsWith(List<String> suggestions, String value, String input) {
        if (value.toLowerCase().startsWith(input)) suggestions.add(value);
    }
}
