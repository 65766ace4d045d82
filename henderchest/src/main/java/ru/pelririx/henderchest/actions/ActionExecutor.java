/*
 * Runs a list of configured lines for one player. Each line first gets {player}, {size} and
 * {target} replaced, then PlaceholderAPI placeholders, then colour codes, and only after that is
 * its leading bracketed type read, so the tag is matched on the formatted text.
 */
package ru.pelririx.henderchest.actions;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

import ru.pelririx.henderchest.utils.HexSupport;
import ru.pelririx.henderchest.utils.PlaceholderUtils;

/**
 * Runs configured action lines of the form "[type] text": message, console, player, sound, close.
 */
public final class ActionExecutor {

    /**
     * A null target becomes the text "null" wherever {target} appears.
     */
    public void execute(Player player, List<String> actions, Location location, int size, String target) {
        // Mode2Service can pass a missing actionsOnCancel_N, which is null.
        if (actions == null) return;

        for (String action : actions) {
            String line = HexSupport.format(PlaceholderUtils.setPlaceholders(player, action
                    .replace("{player}", player.getName())
                    .replace("{size}", String.valueOf(size))
                    .replace("{target}", String.valueOf(target))));
            int end = line.indexOf(']');
            // For "[message] Hi", end is 8, the type is "message" and the text is "Hi"; a line
            // without a leading tag is skipped.
            if (!line.startsWith("[") || end < 0) continue;
            String text = line.substring(end + 1).trim();

            switch (line.substring(1, end).toLowerCase(Locale.ROOT)) {
                case "message" -> player.sendMessage(text);
                case "console" -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), text);
                case "player" -> player.performCommand(text);
                case "sound" -> {
                    // [sound] NAME [volume] [pitch]
                    String[] parts = text.split(" ");
                    // An unknown sound name or a non-numeric volume or pitch throws here and ends
                    // the loop, so the later lines of the list do not run.
                    player.playSound(location, Sound.valueOf(parts[0].toUpperCase(Locale.ROOT)),
                            parts.length > 1 ? Float.parseFloat(parts[1]) : 1f,
                            parts.length > 2 ? Float.parseFloat(parts[2]) : 1f);
                }
                case "close" -> player.closeInventory();
                default -> { }
            }
        }
    }
}
