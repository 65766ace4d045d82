/*
 * Supplies PlaceholderAPI values under the henderchest identifier for the keys size, purchased and
 * available. Each value depends on the configured mode. Mode 1 takes the size from permissions
 * through EnderChestUtils.getSize. Mode 2 uses the plugin's Mode2Service, taking the larger of
 * purchased slots and the permission size. Unknown keys and missing players yield the configured
 * unknown text, and persist keeps the expansion registered across PlaceholderAPI reloads.
 */
package ru.pelririx.henderchest.utils;

import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import ru.pelririx.henderchest.Main;
import ru.pelririx.henderchest.config.Config;
import ru.pelririx.henderchest.mode.Mode2Service;

public class EnderChestPlaceholder extends PlaceholderExpansion {
    private final Main plugin;
    private final Config config;

    public EnderChestPlaceholder (Main plugin, Config config) {
        this.plugin = plugin;
        this.config = config;
    }

    @Override public @NotNull String getIdentifier() {
        return "henderchest";
    }

    @Override public @NotNull String getAuthor () {
        return "PluginAuthor";
    }

    @Override public @NotNull String getVersion () {
        return "1.1";
    }

    @Override public boolean persist () {
        return true;
    }

    @Override public String onPlaceholderRequest (Player player, @NotNull String params) {
        // With no player there is nothing to size, so the unknown text is returned.
        if (player == null) return this.config.settings_unknown;
        UUID pUUID = player.getUniqueId();
        return switch (params) {
            case "size" -> {
                int size;
                // Any mode other than 1 relies on the service type alone, and the value falls to 0
                // when the service is not a Mode2Service.
                if (this.config.settings_mode == 1) {
                    size = EnderChestUtils.getSize (player);
                } else if (this.plugin.modeService instanceof Mode2Service m2)
                    size = EnderChestUtils.getMode2Size (player, m2);
                else size = 0;
                yield String.valueOf(size);
            }
            case "purchased" -> {
                int purchased = (this.config.settings_mode == 2 && this.plugin.modeService instanceof Mode2Service m2) ? m2.getPurchasedSlots (pUUID) : 0;
                yield String.valueOf(purchased);
            }
            case "available" -> {
                // Unlike purchased, this sends every mode other than 1 to getMode2Available, not
                // just mode 2.
                int available = (this.config.settings_mode == 1) ? EnderChestUtils.getSize (player) : getMode2Available (player, pUUID);
                yield String.valueOf(available);
            }
            default -> this.config.settings_unknown;
        };
    }

    /**
     * The larger of purchased slots and permission size: for example, 20 purchased with a size.27
     * permission gives 27. Returns 0 without a Mode2Service.
     */
    private int getMode2Available (Player player, UUID pUUID) {
        if (this.plugin.modeService instanceof Mode2Service m2)
        {
            int purchased = m2.getPurchasedSlots(pUUID);
            int permSize = EnderChestUtils.getSize(player);
            return Math.max(purchased, permSize);
        }
        return 0;
    }
}
