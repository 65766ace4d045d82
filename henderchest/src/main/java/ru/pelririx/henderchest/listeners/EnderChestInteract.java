package ru.pelririx.henderchest.listeners;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

import ru.pelririx.henderchest.config.Config;
import ru.pelririx.henderchest.utils.enderchest.EnderChestUtils;

/**
 * A right click on an ender chest block opens the player's own chest instead of the server's.
 */
public final class EnderChestInteract implements Listener {

    private final Config config;
    private final EnderChestUtils utils;

    public EnderChestInteract(Config config, EnderChestUtils utils) {
        this.config = config;
        this.utils = utils;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock().getType() != Material.ENDER_CHEST) return;
        e.setCancelled(true);

        Player player = e.getPlayer();
        // Sized as /enderchest sizes one's own chest.
        int size = utils.getPlayerEnderChestSize(player) - 1;
        utils.executeActions(player, config.actions_interactOpen, player.getLocation(), size, player.getName());
        utils.open(player, player.getUniqueId(), player.getName(), size);
    }
}
