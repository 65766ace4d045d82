/*
 * Registers a PlaceholderAPI expansion named "henderchest" that answers "size", "purchased" and
 * "available" for a player. The answers depend on config.settings_mode: in mode 1 they come from
 * EnderChestUtils.getSize, and otherwise from the Mode2Service held in plugin.modeService when one
 * is active. Returning true from persist keeps the expansion registered when PlaceholderAPI
 * reloads.
 */
package ru.pelririx.henderchest.hooks;

import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import ru.pelririx.henderchest.Main;
import ru.pelririx.henderchest.config.Config;
import ru.pelririx.henderchest.mode.Mode2Service;
import ru.pelririx.henderchest.utils.enderchest.EnderChestUtils;

public class PlaceholderHook extends PlaceholderExpansion {

    private final Main plugin;
    private final Config config;

    public PlaceholderHook(Main plugin, Config config) {
        this.plugin = plugin;
        this.config = config;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "henderchest";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return "1.1";
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // Requests made without a player, and unknown parameter names, both return the configured
        // fallback text.
        if (player == null) return config.settings_unknown;
        UUID pUUID = player.getUniqueId();
        return switch (params) {
            // Outside mode 1, the result is 0 unless the active mode service is a Mode2Service.
            case "size" -> String.valueOf(config.settings_mode == 1 ? EnderChestUtils.getSize(player)
                    : plugin.modeService instanceof Mode2Service mode2 ? EnderChestUtils.getMode2Size(player, mode2) : 0);
            // "purchased" is non-zero only in mode 2 with a Mode2Service active.
            case "purchased" -> String.valueOf(config.settings_mode == 2 && plugin.modeService instanceof Mode2Service mode2
                    ? mode2.getPurchasedSlots(pUUID) : 0);
            case "available" -> String.valueOf(config.settings_mode == 1
                    ? EnderChestUtils.getSize(player)
                    : getMode2Available(player, pUUID));
            default -> config.settings_unknown;
        };
    }

    /**
     * Takes the larger of bought slots and the permission-based size; for example 9 bought and 27
     * from permission give 27.
     */
    private int getMode2Available(Player player, UUID pUUID) {
        if (plugin.modeService instanceof Mode2Service mode2) {
            int purchased = mode2.getPurchasedSlots(pUUID);
            int permSize = EnderChestUtils.getSize(player);
            return Math.max(purchased, permSize);
        }
        return 0;
    }
}
