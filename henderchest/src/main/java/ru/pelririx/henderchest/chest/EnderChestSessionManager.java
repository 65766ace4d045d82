package ru.pelririx.henderchest.chest;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

import ru.pelririx.henderchest.Main;

/**
 * Keeps the loaded chests by owner. A chest stays loaded until its owner quits.
 */
public final class EnderChestSessionManager {

    public final Map<UUID, ChestSession> sessions = new ConcurrentHashMap<>();
    private final Main plugin;

    public EnderChestSessionManager(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Calls back at once with a loaded session; otherwise loads the items and purchased slots and
     * calls back on the main thread, keeping the session.
     */
    public void load(UUID owner, Consumer<ChestSession> callback) {
        ChestSession loaded = sessions.get(owner);
        if (loaded != null) {
            callback.accept(loaded);
            return;
        }

        plugin.database.loadItemsAsync(owner)
                .thenCombine(plugin.database.loadPurchasedSlotsAsync(owner), (items, slots) -> new ChestSession(owner, items, slots))
                // A session loaded meanwhile by another call wins, so every view shares one session.
                .thenAccept(session -> Bukkit.getScheduler().runTask(plugin, () ->
                        callback.accept(sessions.computeIfAbsent(owner, id -> session))));
    }

    public void save(UUID owner) {
        ChestSession session = sessions.get(owner);
        if (session != null) plugin.database.saveAsync(owner, session.items, session.purchasedSlots);
    }

    public void unload(UUID owner) {
        save(owner);
        sessions.remove(owner);
    }
}
