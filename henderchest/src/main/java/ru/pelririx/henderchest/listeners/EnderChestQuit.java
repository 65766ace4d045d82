/*
 * When a player leaves, this drops their cached purchased-slot count if the slot-selling mode is
 * active, then unloads their chest session.
 */
package ru.pelririx.henderchest.listeners;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import ru.pelririx.henderchest.Main;
import ru.pelririx.henderchest.chest.EnderChestSessionManager;
import ru.pelririx.henderchest.mode.Mode2Service;

public class EnderChestQuit implements Listener {
    private final EnderChestSessionManager sessions;
    private final Main plugin;

    public EnderChestQuit(EnderChestSessionManager sessions, Main plugin) {
        this.sessions = sessions;
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID pUUID = event.getPlayer().getUniqueId();
        // Removing the entry makes the next getPurchasedSlots call for this player read the count
        // from the database again instead of reusing the old value.
        if(plugin.modeService instanceof Mode2Service mode2) mode2.purchasedCache.remove(pUUID);
        sessions.unload(pUUID);
    }
}
