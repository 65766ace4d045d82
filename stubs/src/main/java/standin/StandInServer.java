// Stand-in for the Paper server that hosts the plugin. It loads the plugin from the plugin.yml on
// its class path as a server does, then takes console lines, one action each (see the README),
// and prints what players and the console receive. Between lines the main thread ticks until
// what the last line started has settled.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import static org.bukkit.event.inventory.InventoryAction.*;

public final class StandInServer {

    private final File folder;
    private final File playersFile;
    private JavaPlugin plugin;

    /** A new server in the working folder; the names that joined it before are known players. */
    public StandInServer(File folder, Consumer<String> out) throws IOException {
        this.folder = folder;
        this.playersFile = new File(folder, "players.txt");
        Bukkit.out = out;
        Bukkit.players.clear();
        Bukkit.commands.clear();
        Bukkit.scheduler = new BukkitScheduler();
        Bukkit.pluginManager = new PluginManager();
        PlaceholderAPI.expansions.clear();
        if (playersFile.exists()) {
            for (String name : Files.readAllLines(playersFile.toPath())) {
                Player player = new Player(name);
                player.known = true;
                Bukkit.players.put(name.toLowerCase(), player);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."), System.out::println);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Reads plugin.yml, registers its commands, creates its main class and enables it. */
    public void start() throws Exception {
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        ConfigurationSection commands = description.getConfigurationSection("commands");
        for (String name : commands.getKeys(false)) {
            PluginCommand command = new PluginCommand(name, commands.getString(name + ".usage", "/<command>"));
            // Only the bare names and aliases are registered; a server also registers each command
            // under a plugin-name prefix, as in plugin:command.
            Bukkit.commands.put(name.toLowerCase(), command);
            commands.getStringList(name + ".aliases").forEach(alias -> Bukkit.commands.put(alias.toLowerCase(), command));
        }
        String name = description.getString("name");
        plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name));
        plugin.onEnable();
        settle();
    }

    public void stop() {
        // Only onDisable runs; a server disabling a plugin also cancels its scheduled tasks and
        // unregisters its listeners, which here stay registered.
        plugin.onDisable();
    }

    /** One console line: `join NAME [permission…]`, `/command`, or `NAME action…`. */
    public void run(String line) {
        String text = line.strip();
        int space = text.indexOf(' ');
        String first = space < 0 ? text : text.substring(0, space);
        String rest = space < 0 ? "" : line.stripLeading().substring(space + 1).stripLeading();
        String[] words = rest.isBlank() ? new String[0] : rest.strip().split(" +");
        try {
            if (first.isEmpty()) return;
            if (first.startsWith("/")) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), text.substring(1));
            else if (first.equals("join")) join(words);
            else if (Bukkit.getPlayerExact(first) == null) Bukkit.out.accept("No player " + first + " is online");
            else act(Bukkit.getPlayerExact(first), rest, words);
        } catch (RuntimeException e) {
            Bukkit.out.accept("Cannot do \"" + text + "\": " + e);
        }
        settle();
    }

    private void join(String[] words) {
        // No login or join event is fired here, unlike a server, where plugins see a
        // PlayerJoinEvent when a player joins.
        Player player = Bukkit.players.computeIfAbsent(words[0].toLowerCase(), key -> new Player(words[0]));
        if (!player.known) {
            try {
                Files.writeString(playersFile.toPath(), player.getName() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        player.known = true;
        // Op status and permissions come only from this line and are reset at each join, whereas a
        // server keeps its ops across joins.
        player.op = false;
        player.permissions.clear();
        for (String permission : Arrays.copyOfRange(words, 1, words.length)) {
            if (permission.equals("op")) player.op = true;
            else player.permissions.add(permission);
        }
        player.online = true;
        Bukkit.out.accept(player.getName() + " joined");
    }

    private void act(Player player, String rest, String[] words) {
        String action = words.length > 0 ? words[0] : "";
        if (action.startsWith("/")) {
            player.performCommand(rest.strip().substring(1));
            return;
        }
        switch (action) {
            case "quit" -> {
                player.closeInventory();
                Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(player));
                player.online = false;
                Bukkit.out.accept(player.getName() + " left");
            }
            case "give" -> {
                ItemStack item = new ItemStack(Material.valueOf(words[1].toUpperCase()), words.length > 2 ? Integer.parseInt(words[2]) : 1);
                player.getInventory().addItem(item);
                Bukkit.out.accept(player.getName() + " got " + item);
            }
            case "click" -> click(player, Integer.parseInt(words[1]), words.length > 2 ? ClickType.valueOf(words[2].toUpperCase()) : ClickType.LEFT,
                    words.length > 3 ? Integer.parseInt(words[3]) - 1 : -1);
            case "drag" -> drag(player, Arrays.stream(words).skip(1).map(Integer::parseInt).toList());
            case "close" -> player.closeInventory();
            case "interact" -> {
                // Every interact is a right click on an ender chest block, and an uncancelled one
                // opens a new empty 27-slot inventory, not the player's stored ender chest as a
                // server would.
                PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, new Block(Material.ENDER_CHEST));
                Bukkit.getPluginManager().callEvent(event);
                // Unless a plugin cancels it, the server opens its own ender chest.
                if (!event.isCancelled()) player.openInventory(new Inventory(null, 27, "Ender Chest"));
            }
            case "view" -> view(player);
            case "tab" -> tab(player, rest.substring(3).stripLeading().replaceFirst("^/", ""));
            case "papi" -> Bukkit.out.accept("[papi] " + PlaceholderAPI.setPlaceholders(player, rest.substring(4).strip()));
            default -> Bukkit.out.accept("Unknown action: " + rest);
        }
    }

    /** Fires the click with the action such a click has and, unless it is cancelled, applies it. */
    private void click(Player player, int raw, ClickType type, int hotbar) {
        InventoryView view = player.getOpenInventory();
        ItemStack current = view.getItem(raw);
        ItemStack cursor = player.cursor;
        ItemStack hotbarItem = hotbar >= 0 ? player.getInventory().getItem(hotbar) : null;
        InventoryAction action = actionOf(type, current, cursor, hotbarItem);
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type, action, type == ClickType.NUMBER_KEY ? hotbar : -1);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view) return;

        switch (action) {
            case PICKUP_ALL -> {
                player.cursor = current;
                view.setItem(raw, null);
            }
            case PICKUP_HALF -> {
                int half = (current.getAmount() + 1) / 2;
                player.cursor = current.withAmount(half);
                view.setItem(raw, current.withAmount(current.getAmount() - half));
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                int have = current == null ? 0 : current.getAmount();
                int put = Math.min(action == PLACE_ONE ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - have);
                view.setItem(raw, cursor.withAmount(have + put));
                player.cursor = cursor.withAmount(cursor.getAmount() - put);
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(raw, cursor);
                player.cursor = current;
            }
            case MOVE_TO_OTHER_INVENTORY -> view.setItem(raw,
                    (raw < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory()).addItem(current));
            case HOTBAR_SWAP -> {
                view.setItem(raw, hotbarItem);
                player.getInventory().setItem(hotbar, current);
            }
            default -> {}
        }
    }

    private static InventoryAction actionOf(ClickType type, ItemStack current, ItemStack cursor, ItemStack hotbarItem) {
        // Only six click types are imitated; a server also produces drop, double-click and
        // offhand-swap clicks, each with its own actions.
        return switch (type) {
            case LEFT, RIGHT -> {
                if (cursor == null) yield current == null ? NOTHING : type == ClickType.LEFT ? PICKUP_ALL : PICKUP_HALF;
                if (current == null) yield type == ClickType.LEFT ? PLACE_ALL : PLACE_ONE;
                if (!current.isSimilar(cursor)) yield SWAP_WITH_CURSOR;
                int room = current.getMaxStackSize() - current.getAmount();
                yield room <= 0 ? NOTHING : type == ClickType.RIGHT ? PLACE_ONE : room >= cursor.getAmount() ? PLACE_ALL : PLACE_SOME;
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> current == null ? NOTHING : MOVE_TO_OTHER_INVENTORY;
            case NUMBER_KEY -> current == null && hotbarItem == null ? NOTHING : HOTBAR_SWAP;
            case MIDDLE -> NOTHING;
        };
    }

    /** Spreads the cursor evenly over the slots that are empty or hold the same item. */
    private void drag(Player player, List<Integer> rawSlots) {
        ItemStack cursor = player.cursor;
        if (cursor == null) return;
        InventoryView view = player.getOpenInventory();
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        int placed = 0;
        for (int raw : rawSlots) {
            ItemStack here = view.getItem(raw);
            int have = here == null ? 0 : here.getAmount();
            // Only the even split of a left-button drag is imitated; the one-item-per-slot spread
            // of a right-button drag on a server is not.
            int put = Math.min(cursor.getAmount() / rawSlots.size(), cursor.getMaxStackSize() - have);
            if (put <= 0 || here != null && !here.isSimilar(cursor)) continue;
            newItems.put(raw, cursor.withAmount(have + put));
            placed += put;
        }
        InventoryDragEvent event = new InventoryDragEvent(view, newItems);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view) return;
        newItems.forEach(view::setItem);
        player.cursor = cursor.withAmount(cursor.getAmount() - placed);
    }

    private void view(Player player) {
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        Bukkit.out.accept(player.getName() + " views \"" + top.getTitle() + "\" (" + top.getSize() + " slots), cursor: "
                + (player.cursor == null ? "empty" : player.cursor));
        for (int raw = 0; raw < view.countSlots(); raw++) {
            if (view.getItem(raw) != null) {
                Bukkit.out.accept("  " + raw + (raw < top.getSize() ? ": " : " (own): ") + view.getItem(raw));
            }
        }
    }

    /** The completions of the command's last word; without a completer, online players' names. */
    private void tab(Player player, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = Bukkit.commands.get(parts[0].toLowerCase());
        if (command == null) {
            Bukkit.out.accept("[tab] unknown command");
            return;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        TabCompleter completer = command.getTabCompleter();
        List<String> completions = completer != null ? completer.onTabComplete(player, command, parts[0], args) : null;
        if (completions == null) {
            String last = args.length > 0 ? args[args.length - 1].toLowerCase() : "";
            completions = Bukkit.getOnlinePlayers().stream().map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(last)).toList();
        }
        Bukkit.out.accept("[tab] " + String.join(", ", completions));
    }

    /** Ticks the main thread until no task has run and no other thread has worked for a while. */
    public void settle() {
        long deadline = System.nanoTime() + 10_000_000_000L;
        for (int idle = 0; idle < 10 && System.nanoTime() < deadline; ) {
            idle = Bukkit.scheduler.tick() || busy() ? 0 : idle + 1;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean busy() {
        Thread self = Thread.currentThread();
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread != self && !thread.isDaemon()
                && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED));
    }
}
