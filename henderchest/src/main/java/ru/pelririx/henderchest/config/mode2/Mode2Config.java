/*
 * Reads mode2.yml from the plugin data folder into public fields: buy entries keyed by integer id,
 * the item and actions for the "buyPrevious" button, and the layout of the confirmation menu. The
 * constructor calls init, and init can be called again to reload; it empties buyConfigs and
 * replaces confirmGui first, so entries from an earlier load do not survive. Each buy entry can
 * carry up to seven ClickConfig blocks, one per click kind, which loadClickConfig fills in place.
 * All item-building goes through the static createConfiguredItem, which resolves the material name
 * and applies the formatted name and lore.
 */
package ru.pelririx.henderchest.config.mode2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.henderchest.utils.HexSupport;

public final class Mode2Config {

    private final JavaPlugin plugin;

    /**
     * Keeps buy entries in the order their keys appear in the YAML; keys that parse to the same
     * number, such as "1" and "01", end as one entry holding whichever was read last.
     */
    public final Map<Integer, BuyConfig> buyConfigs = new LinkedHashMap<>();
    public List<String> actions_buyPrevious = new ArrayList<>();
    public ItemStack buyPreviousItem;
    public ConfirmGuiConfig confirmGui = new ConfirmGuiConfig();

    public Mode2Config(JavaPlugin plugin) {
        this.plugin = plugin;
        init();
    }

    public void init() {
        // With replace set to false, the bundled default is copied only when no mode2.yml exists,
        // so an edited file is never overwritten.
        File mode2File = new File(plugin.getDataFolder(), "mode2.yml");
        if (!mode2File.exists()) {
            plugin.saveResource("mode2.yml", false);
        }

        // Reload starts from empty state; confirmGui is replaced rather than edited because its
        // myItems map is only ever added to.
        buyConfigs.clear();
        confirmGui = new ConfirmGuiConfig();
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(mode2File);

        ConfigurationSection buySection = cfg.getConfigurationSection("buy");
        for (String key : buySection.getKeys(false)) {
            // Every key under "buy" must be an integer string, for example "3" gives id 3.
            int id = Integer.parseInt(key);
            ConfigurationSection section = buySection.getConfigurationSection(key);
            BuyConfig buyConfig = new BuyConfig();

            buyConfig.id = id;
            buyConfig.confirm = section.getBoolean("confirm");
            // The set drops repeated slot numbers but keeps the listed order, so [5, 5, 6] becomes
            // {5, 6}.
            buyConfig.slots = new LinkedHashSet<>(section.getIntegerList("slots"));
            buyConfig.mode = section.getInt("mode");
            buyConfig.material = section.getString("material");
            buyConfig.name = HexSupport.format(section.getString("name"));
            buyConfig.lore = HexSupport.formatLore(section.getStringList("lore"));

            // Click blocks missing from the section keep the empty ClickConfig built with the
            // BuyConfig, whose hasConfig returns false.
            if (section.contains("allClick")) loadClickConfig(section.getConfigurationSection("allClick"), buyConfig.allClick);
            if (section.contains("leftClick")) loadClickConfig(section.getConfigurationSection("leftClick"), buyConfig.leftClick);
            if (section.contains("rightClick")) loadClickConfig(section.getConfigurationSection("rightClick"), buyConfig.rightClick);
            if (section.contains("middleClick")) loadClickConfig(section.getConfigurationSection("middleClick"), buyConfig.middleClick);
            if (section.contains("shiftClick")) loadClickConfig(section.getConfigurationSection("shiftClick"), buyConfig.shiftClick);
            if (section.contains("shiftRightClick")) loadClickConfig(section.getConfigurationSection("shiftRightClick"), buyConfig.shiftRightClick);
            if (section.contains("shiftLeftClick")) loadClickConfig(section.getConfigurationSection("shiftLeftClick"), buyConfig.shiftLeftClick);

            buyConfigs.put(id, buyConfig);
        }

        ConfigurationSection buyPreviousSection = cfg.getConfigurationSection("buyPrevious");
        actions_buyPrevious = buyPreviousSection.getStringList("actions");
        // The buyPrevious item is built once per load and held for reuse.
        buyPreviousItem = createConfiguredItem(
                buyPreviousSection.getString("material"),
                HexSupport.format(buyPreviousSection.getString("name")),
                HexSupport.formatLore(buyPreviousSection.getStringList("lore"))
        );
        loadConfirmGui(cfg);
    }

    private void loadConfirmGui(YamlConfiguration cfg) {
        ConfigurationSection confirmSection = cfg.getConfigurationSection("confirm");
        ConfigurationSection yesSection = confirmSection.getConfigurationSection("yes");
        // "yes" is looked up first and "true" second; under YAML 1.1 rules an unquoted yes key is
        // read as boolean true, so the section may only be reachable under "true". The same holds
        // for "no" and "false".
        if (yesSection == null) yesSection = confirmSection.getConfigurationSection("true");

        ConfigurationSection noSection = confirmSection.getConfigurationSection("no");
        if (noSection == null) noSection = confirmSection.getConfigurationSection("false");

        confirmGui.title = HexSupport.format(confirmSection.getString("title"));
        confirmGui.yes = loadGuiItemConfig(yesSection);
        confirmGui.noButton = loadGuiItemConfig(noSection);
        ConfigurationSection myItemsSection = confirmSection.getConfigurationSection("myItems");
        if (myItemsSection != null) {
            for (String key : myItemsSection.getKeys(false)) {
                // myItems keys must also be integer strings and keep their file order.
                int id = Integer.parseInt(key);
                confirmGui.myItems.put(id, loadGuiItemConfig(myItemsSection.getConfigurationSection(key)));
            }
        }
        confirmGui.size = confirmSection.getInt("size");
    }

    /**
     * Builds one menu entry from a section; the material stays a string and becomes an item only
     * when createItem is called.
     */
    private GuiItemConfig loadGuiItemConfig(ConfigurationSection section) {
        GuiItemConfig guiItemConfig = new GuiItemConfig();
        guiItemConfig.slots = new LinkedHashSet<>(section.getIntegerList("slots"));
        guiItemConfig.material = section.getString("material");
        guiItemConfig.name = HexSupport.format(section.getString("name"));
        guiItemConfig.lore = HexSupport.formatLore(section.getStringList("lore"));
        guiItemConfig.actions = section.getStringList("actions");
        return guiItemConfig;
    }

    /**
     * Fills the given ClickConfig in place rather than returning a new one.
     */
    private void loadClickConfig(ConfigurationSection section, ClickConfig clickConfig) {
        if (section.contains("expressions")) {
            List<String> expressionsRaw = section.getStringList("expressions");
            clickConfig.expressions = new LinkedHashMap<>();
            for (String s : expressionsRaw) {
                // The limit of 2 splits only at the first colon, so "3:a:b" stores key 3 with
                // value "a:b"; a repeated key keeps the later value.
                String[] split = s.split(":", 2);
                clickConfig.expressions.put(Integer.parseInt(split[0]), split[1]);
            }
        }

        clickConfig.actionsOnBuy = section.getStringList("actionsOnBuy");
        clickConfig.actionsOnCancel = new HashMap<>();
        // Only direct child keys are scanned; the number after the prefix becomes the map key, so
        // "actionsOnCancel_2" stores its list under 2.
        for (String key : section.getKeys(false)) {
            if (key.startsWith("actionsOnCancel_")) {
                int id = Integer.parseInt(key.substring("actionsOnCancel_".length()));
                clickConfig.actionsOnCancel.put(id, section.getStringList(key));
            }
        }
    }

    private static ItemStack createConfiguredItem(String material, String name, List<String> lore) {
        // Bukkit's matchMaterial ignores case and accepts a "minecraft:" prefix.
        Material mat = Material.matchMaterial(material);
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // When the material has no meta, as with air, the item is returned without name or lore.
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    public static class ConfirmGuiConfig {

        public String title;
        public int size;
        public GuiItemConfig yes = new GuiItemConfig();
        public GuiItemConfig noButton = new GuiItemConfig();
        public Map<Integer, GuiItemConfig> myItems = new LinkedHashMap<>();
    }

    public static class GuiItemConfig {

        public Set<Integer> slots = new LinkedHashSet<>();
        public String material;
        public String name;
        public List<String> lore = new ArrayList<>();
        public List<String> actions = new ArrayList<>();

        /**
         * Builds a new ItemStack on each call, so callers can change the result freely.
         */
        public ItemStack createItem() {
            return createConfiguredItem(material, name, lore);
        }
    }

    public static class BuyConfig {

        public int id;
        public boolean confirm;
        public Set<Integer> slots = new LinkedHashSet<>();
        public int mode;
        public String material;
        public String name;
        public List<String> lore = new ArrayList<>();

        /**
         * Seven independent click blocks, each starting empty until loadClickConfig fills it.
         */
        public ClickConfig leftClick = new ClickConfig(), allClick = new ClickConfig(),
                rightClick = new ClickConfig(), middleClick = new ClickConfig(),
                shiftClick = new ClickConfig(), shiftRightClick = new ClickConfig(),
                shiftLeftClick = new ClickConfig();

        public ItemStack createItem() {
            return createConfiguredItem(material, name, lore);
        }
    }

    public static class ClickConfig {

        public Map<Integer, String> expressions = new LinkedHashMap<>();
        public List<String> actionsOnBuy = new ArrayList<>();
        public Map<Integer, List<String>> actionsOnCancel = new HashMap<>();

        /**
         * Tells a click block that was configured apart from the empty default: true when any one
         * of its three collections has an entry.
         */
        public boolean hasConfig() {
            return !expressions.isEmpty() || !actionsOnBuy.isEmpty() || !actionsOnCancel.isEmpty();
        }
    }
}
