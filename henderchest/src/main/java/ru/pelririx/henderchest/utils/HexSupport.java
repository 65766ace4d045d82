package ru.pelririx.henderchest.utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/**
 * Turns "&" colour codes and "&#RRGGBB" hex colours into the server's colour codes.
 */
public final class HexSupport {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");

    public static String format(String text) {
        if (text == null) return null;

        // &#FFAA00 becomes &x&F&F&A&A&0&0, which the colour translation then finishes.
        Matcher matcher = HEX.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(result, "&x" + matcher.group(1).replaceAll("(.)", "&$1"));
        }
        matcher.appendTail(result);
        return ChatColor.translateAlternateColorCodes('&', result.toString());
    }

    public static List<String> formatLore(List<String> lore) {
        return lore.stream().map(HexSupport::format).toList();
    }
}
