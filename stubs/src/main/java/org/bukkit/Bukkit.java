// Stand-in for the Paper server API: the static server facade. It keeps the state of the stand-in
// server (standin.StandInServer), which fills and drives it.
package org.bukkit;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    /** Every player the server knows, online or not, by lower-case name. */
    public static final Map<String, Player> players = new LinkedHashMap<>();
    /** Commands by lower-case name and alias. */
    public static final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    public static BukkitScheduler scheduler = new BukkitScheduler();
    public static PluginManager pluginManager = new PluginManager();
    /** Where the server prints what players and the console receive. */
    public static Consumer<String> out = System.out::println;

    public static final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            if (message == null) return;
            for (String line : message.split("\n")) out.accept("[console] " + line);
        }

        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    private Bukkit() {}

    public static BukkitScheduler getScheduler() { return scheduler; }

    public static PluginManager getPluginManager() { return pluginManager; }

    public static CommandSender getConsoleSender() { return console; }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    public static Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public static Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    public static Player getPlayer(UUID uuid) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    /** A known player, or one that has never played here, with the offline-mode UUID of the name. */
    public static OfflinePlayer getOfflinePlayer(String name) {
        Player player = players.get(name.toLowerCase());
        return player != null ? player : new Player(name);
    }

    /** A known player, or one whose name is unknown (null). */
    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst()
                .orElseGet(() -> new Player(null, uuid));
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (sender == console) out.accept("console ran /" + commandLine);
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            if (sender != console) sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            String[] args = List.of(words).subList(1, words.length).toArray(new String[0]);
            if (!command.getExecutor().onCommand(sender, command, words[0], args)) {
                sender.sendMessage(command.getUsage().replace("<command>", words[0]));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }
}
