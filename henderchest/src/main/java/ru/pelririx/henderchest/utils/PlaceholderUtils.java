package ru.pelririx.henderchest.utils;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

public final class PlaceholderUtils {

    /**
     * Puts in {size} and {player}, then the viewer's placeholders; used for the titles.
     */
    public static String replace(String text, Player viewer, int size, String name) {
        return setPlaceholders(viewer, text.replace("{size}", String.valueOf(size)).replace("{player}", name));
    }

    public static String setPlaceholders(Player player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
