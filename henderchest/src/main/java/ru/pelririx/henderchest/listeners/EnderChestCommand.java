/*
 * Handles the ender chest command for players only. After checking henderchest.open.command, it
 * opens the sender's own chest when no argument is given or the argument matches the sender's name
 * ignoring case; any other name goes to openOther, which requires henderchest.others and looks the
 * target up first among online players and then among offline ones. Each path runs a configured
 * action list through utils.executeActions before opening, or in place of opening when it fails.
 */
package ru.pelririx.henderchest.listeners;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import ru.pelririx.henderchest.config.Config;
import ru.pelririx.henderchest.utils.enderchest.EnderChestUtils;

public final class EnderChestCommand implements CommandExecutor {

    private final Config config;
    private final EnderChestUtils utils;

    public EnderChestCommand(Config config, EnderChestUtils utils) {
        this.config = config;
        this.utils = utils;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (sender instanceof Player player) {

            Location playerLocation = player.getLocation();
            if (!player.hasPermission("henderchest.open.command")) {
                // The number 0 and the permission node are passed to the action list as its
                // values.
                utils.executeActions(player, config.actions_noPerms, playerLocation, 0,"henderchest.open.command");
                return true;
            }
            String playerName = player.getName();
            // One less than the sender's own size, for example 27 becomes 26; the same value is
            // passed when opening another player's chest, not the target's size.
            int size = utils.getPlayerEnderChestSize(player) - 1;
            if (args.length == 0) {
                openOwn(player, playerName, playerLocation, size);
                return true;
            }

            String targetName = args[0];
            // Typing one's own name takes the own-chest path, so henderchest.others is not needed
            // for it.
            if (targetName.equalsIgnoreCase(playerName)) {
                openOwn(player, playerName, playerLocation, size);
                return true;
            }
            openOther(player, targetName, size);
            return true;
        }
        // Returning false makes Bukkit show the command's usage text to non-player senders.
        return false;
    }

    private void openOwn(Player player, String playerName, Location playerLocation, int size) {
        utils.executeActions(player, config.actions_commandOpen, playerLocation, size, playerName);
        utils.open(player, player.getUniqueId(), playerName, size);
    }

    private void openOther(Player viewer, String targetName, int size) {
        Location viewerLocation = viewer.getLocation();
        if (!viewer.hasPermission("henderchest.others")) {
            utils.executeActions(viewer, config.actions_noPerms, viewerLocation, 0, targetName);
            return;
        }

        // Only an online player whose name matches exactly is found here.
        Player target = Bukkit.getPlayerExact(targetName);
        if (target != null) {
            utils.executeActions(viewer, config.actions_someoneOpen, viewerLocation, 0, targetName);
            utils.open(viewer, target.getUniqueId(), targetName, size);
            return;
        }

        // A name never seen on this server reports hasPlayedBefore as false, so the lookup ends
        // with the not-found actions.
        OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
        if (!offlineTarget.hasPlayedBefore()) {
            utils.executeActions(viewer, config.actions_playerNotFound, viewerLocation, 0, targetName);
            return;
        }

        utils.executeActions(viewer, config.actions_someoneOpen, viewerLocation, 0, targetName);
        utils.open(viewer, offlineTarget.getUniqueId(), targetName, size);
    }
}
