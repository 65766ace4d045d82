/*
 * Loads config.yml into public fields and turns the settings.blockedItems.rules section into rules
 * that decide whether an ItemStack is blocked. init reads the plain settings, formats titles and
 * messages through HexSupport, reads the action string lists, and then parses each rule into a
 * BlockedItemRule. A BlockedItemRule may hold TextRule matchers for the item's name and lore.
 * isBlockedItem tests an item against the loaded rules in file order. init must run before any
 * field or isBlockedItem is used, and calling it again re-reads the file and rebuilds the rule
 * list from scratch.
 */
package ru.pelririx.henderchest.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.henderchest.utils.HexSupport;

public class Config {

    public String settings_unknown;
    public int settings_mode;
    public String settings_prefix;
    public String settings_database_type;
    public String settings_database_mysql_host;
    public int settings_database_mysql_port;
    public String settings_database_mysql_database;
    public String settings_database_mysql_user;
    public String settings_database_mysql_password;
    public int settings_database_slots;
    public String settings_titles_my;
    public String settings_titles_someone;

    public String messages_help;
    public String messages_reload;
    public String messages_slotsModeOnly;
    public String messages_slotsUsage;
    public String messages_slotsInvalidAmount;
    public String messages_slotsAddSuccess;
    public String messages_slotsRemoveSuccess;
    public String messages_slotsSetSuccess;
    public String messages_slotsError;

    public List<String> actions_interactOpen;
    public List<String> actions_commandOpen;
    public List<String> actions_someoneOpen;
    public List<String> actions_noPerms;
    public List<String> actions_blockedItem;
    public List<String> actions_playerNotFound;

    public boolean blockedItems_enabled;
    /**
     * Cleared and refilled by loadBlockedItems on each init. A rule is kept whenever it has at
     * least one criterion, so rules with enable: false are stored too; their matches method then
     * always returns false.
     */
    public List<BlockedItemRule> blockedItems = new ArrayList<>();

    private final JavaPlugin plugin;

    public Config(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void init() {
        // saveDefaultConfig copies the bundled default only when config.yml does not exist yet, so
        // an edited file on disk is left as it is.
        plugin.saveDefaultConfig();

        File configFile = new File(plugin.getDataFolder(), "config.yml");
        // The file is read directly from the data folder rather than through plugin.getConfig(),
        // so every init call picks up the current contents on disk.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);

        settings_unknown = cfg.getString("settings.unknown");
        settings_mode = cfg.getInt("settings.mode");
        settings_prefix = cfg.getString("settings.prefix");
        settings_database_type = cfg.getString("settings.database.type");
        settings_database_mysql_host = cfg.getString("settings.database.mysql.host");
        settings_database_mysql_port = cfg.getInt("settings.database.mysql.port");
        settings_database_mysql_database = cfg.getString("settings.database.mysql.database");
        settings_database_mysql_user = cfg.getString("settings.database.mysql.user");
        settings_database_mysql_password = cfg.getString("settings.database.mysql.password");
        // The stored slot count is one more than the configured value. For example, a configured
        // 26 is stored as 27, and a missing key gives 0 + 1 = 1.
        settings_database_slots = cfg.getInt("settings.database.slots") + 1;
        settings_titles_my = HexSupport.format(cfg.getString("settings.titles.my"));
        settings_titles_someone = HexSupport.format(cfg.getString("settings.titles.someone"));

        // Messages are loaded after settings_prefix is set because loadMessage substitutes
        // {prefix}. If these lines ran earlier, the prefix would still be null and every {prefix}
        // would become an empty string.
        messages_help = loadMessage(cfg, "messages.help");
        messages_reload = loadMessage(cfg, "messages.reload");
        messages_slotsModeOnly = loadMessage(cfg, "messages.slotsModeOnly");
        messages_slotsUsage = loadMessage(cfg, "messages.slotsUsage");
        messages_slotsInvalidAmount = loadMessage(cfg, "messages.slotsInvalidAmount");
        messages_slotsAddSuccess = loadMessage(cfg, "messages.slotsAddSuccess");
        messages_slotsRemoveSuccess = loadMessage(cfg, "messages.slotsRemoveSuccess");
        messages_slotsSetSuccess = loadMessage(cfg, "messages.slotsSetSuccess");
        messages_slotsError = loadMessage(cfg, "messages.slotsError");

        // The actions section must be present in the file. Within it, getStringList returns an
        // empty list for any absent key.
        ConfigurationSection actions = cfg.getConfigurationSection("actions");
        actions_interactOpen = actions.getStringList("interactOpen");
        actions_commandOpen = actions.getStringList("commandOpen");
        actions_someoneOpen = actions.getStringList("someoneOpen");
        actions_noPerms = actions.getStringList("noPerms");
        actions_blockedItem = actions.getStringList("blockedItem");
        actions_playerNotFound = actions.getStringList("playerNotFound");

        loadBlockedItems(cfg.getConfigurationSection("settings.blockedItems"));
    }

    /**
     * A missing or blank message returns null instead of an empty string. Otherwise {prefix} is
     * replaced first and formatting runs second. For example, "{prefix} Reloaded" with prefix
     * "&a[HC]" becomes "&a[HC] Reloaded" before it goes to HexSupport.format.
     */
    private String loadMessage(YamlConfiguration cfg, String path) {
        String message = cfg.getString(path);
        if(message == null || message.isBlank()) {
            return null;
        }
        return HexSupport.format(message.replace("{prefix}", Objects.toString(settings_prefix, "")));
    }

    private void loadBlockedItems(ConfigurationSection section) {
        blockedItems.clear();
        // When the section exists, enable defaults to true. When the whole section is missing, the
        // feature is off and no rules are loaded.
        blockedItems_enabled = section != null && section.getBoolean("enable", true);
        if(section == null) {
            return;
        }

        ConfigurationSection rulesSection = section.getConfigurationSection("rules");
        if(rulesSection == null) {
            return;
        }

        // getKeys(false) returns only the direct children, and each key becomes the rule id. A
        // child that is a plain value rather than a section is skipped.
        for(String key : rulesSection.getKeys(false)) {
            ConfigurationSection ruleSection = rulesSection.getConfigurationSection(key);
            if(ruleSection == null) {
                continue;
            }

            BlockedItemRule rule = new BlockedItemRule();
            rule.id = key;
            rule.enabled = ruleSection.getBoolean("enable", true);
            rule.materials = loadMaterials(ruleSection);
            // Name rules read the single key "name" and the list key "names". Lore uses "lore" for
            // both, so the same key can be written either as one string or as a list.
            rule.name = loadTextRule(ruleSection, "name", "names", "nameMode", "nameMatch", "nameIgnoreCase", "nameStripColors");
            rule.lore = loadTextRule(ruleSection, "lore", "lore", "loreMode", "loreMatch", "loreIgnoreCase", "loreStripColors");
            // getIntegerList yields an empty list when the value is a single number, so the isInt
            // check below covers that form. For example, customModelData: 1001 gives the set
            // {1001}.
            rule.customModelData = new LinkedHashSet<>(ruleSection.getIntegerList("customModelData"));
            if(ruleSection.isInt("customModelData")) {
                rule.customModelData.add(ruleSection.getInt("customModelData"));
            }
            // A Boolean is used so that a missing key stays null and means no check. This keeps it
            // distinct from an explicit false. unbreakable below works the same way.
            rule.enchanted = ruleSection.contains("enchanted") ? ruleSection.getBoolean("enchanted") : null;
            rule.enchantments = loadEnchantments(ruleSection.getStringList("enchantments"));
            // Only "any" (in any case) switches matchesEnchantments to any-of mode. Every other
            // value behaves as "all".
            rule.enchantmentsMatch = ruleSection.getString("enchantmentsMatch", "all");
            rule.unbreakable = ruleSection.contains("unbreakable") ? ruleSection.getBoolean("unbreakable") : null;
            rule.itemFlags = loadItemFlags(ruleSection.getStringList("itemFlags"));
            rule.itemFlagsMatch = ruleSection.getString("itemFlagsMatch", "all");
            // -1 marks a bound as unset. Any value of 0 or more turns the bound on and counts as a
            // criterion in hasCriteria.
            rule.amountMin = ruleSection.getInt("amountMin", -1);
            rule.amountMax = ruleSection.getInt("amountMax", -1);
            rule.damageMin = ruleSection.getInt("damageMin", -1);
            rule.damageMax = ruleSection.getInt("damageMax", -1);

            // A rule with no criteria would pass every check in matches and block every non-air
            // item, so such rules are dropped.
            if(rule.hasCriteria()) {
                blockedItems.add(rule);
            }
        }
    }

    private Set<Material> loadMaterials(ConfigurationSection section) {
        Set<Material> materials = new LinkedHashSet<>();
        // The list is copied so that a single "material" value can be appended; both keys may be
        // used at once. matchMaterial returns null for names it does not know, and those are
        // skipped.
        List<String> rawMaterials = new ArrayList<>(section.getStringList("materials"));
        String singleMaterial = section.getString("material");
        if(singleMaterial != null && !singleMaterial.isBlank()) {
            rawMaterials.add(singleMaterial);
        }

        for(String raw : rawMaterials) {
            Material material = Material.matchMaterial(raw);
            if(material != null) {
                materials.add(material);
            }
        }
        return materials;
    }

    private TextRule loadTextRule(ConfigurationSection section, String singlePath, String listPath, String modePath, String matchPath, String ignoreCasePath, String stripColorsPath) {
        List<String> values = new ArrayList<>(section.getStringList(listPath));
        String singleValue = section.getString(singlePath);
        // The single value is used only when the list is empty. If both keys are set, the list
        // wins and the single value is ignored.
        if(singleValue != null && !singleValue.isBlank() && values.isEmpty()) {
            values.add(singleValue);
        }
        if(values.isEmpty()) {
            return null;
        }

        TextRule rule = new TextRule();
        // Defaults are mode contains, match any, and both ignoreCase and stripColors true.
        rule.mode = section.getString(modePath, "contains");
        rule.match = section.getString(matchPath, "any");
        rule.ignoreCase = section.getBoolean(ignoreCasePath, true);
        rule.stripColors = section.getBoolean(stripColorsPath, true);
        for(String value : values) {
            rule.values.add(HexSupport.format(value));
        }
        // Must run after mode, ignoreCase, stripColors and values are set, because preparePatterns
        // reads all four.
        rule.preparePatterns();
        return rule;
    }

    private Map<Enchantment, Integer> loadEnchantments(List<String> rawEnchantments) {
        Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
        for(String raw : rawEnchantments) {
            String enchantmentName = raw;
            int level = 0;
            // lastIndexOf keeps namespaced names intact. For "minecraft:sharpness:3" the name is
            // "minecraft:sharpness" and the level is 3. For "minecraft:sharpness" the text after
            // the colon is not a number, so the whole string stays the name and the level stays 0,
            // which means any level.
            int levelSeparator = raw.lastIndexOf(':');
            if(levelSeparator > 0) {
                String possibleLevel = raw.substring(levelSeparator + 1);
                try {
                    level = Integer.parseInt(possibleLevel);
                    enchantmentName = raw.substring(0, levelSeparator);
                } catch(NumberFormatException ignored) {
                    level = 0;
                }
            }

            Enchantment enchantment = findEnchantment(enchantmentName);
            if(enchantment == null) {
                continue;
            }
            enchantments.put(enchantment, level);
        }
        return enchantments;
    }

    private Enchantment findEnchantment(String raw) {
        String normalized = raw.trim();
        if(normalized.startsWith("minecraft:")) {
            normalized = normalized.substring("minecraft:".length());
        }

        // The uppercased name is tried against Bukkit's name lookup first. If that gives null, the
        // lowercased text is tried as a minecraft: namespaced key. For example, "sharpness" is
        // tried as "SHARPNESS" and then as minecraft:sharpness.
        Enchantment enchantment = Enchantment.getByName(normalized.toUpperCase(Locale.ROOT));
        if(enchantment != null) {
            return enchantment;
        }

        return Enchantment.getByKey(NamespacedKey.minecraft(normalized.toLowerCase(Locale.ROOT)));
    }

    private Set<ItemFlag> loadItemFlags(List<String> rawFlags) {
        Set<ItemFlag> flags = new LinkedHashSet<>();
        for(String raw : rawFlags) {
            try {
                // valueOf throws on unknown names, so those entries are skipped. For example,
                // "hide_enchants" becomes HIDE_ENCHANTS.
                flags.add(ItemFlag.valueOf(raw.toUpperCase(Locale.ROOT)));
            } catch(IllegalArgumentException ignored) {
            }
        }
        return flags;
    }

    /**
     * Returns false when the feature is off or the item is null or air. Otherwise it returns true
     * as soon as the first rule matches, checking rules in config order.
     */
    public boolean isBlockedItem(ItemStack item) {
        if(!blockedItems_enabled || item == null || item.getType().isAir()) {
            return false;
        }

        for(BlockedItemRule rule : blockedItems) {
            if(rule.matches(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every criterion that is set must pass (they combine with AND), and criteria that are unset
     * are not checked. An empty set or map, a null TextRule or Boolean, and a bound below 0 all
     * count as unset.
     */
    public static class BlockedItemRule {
        public String id;
        public boolean enabled;
        public Set<Material> materials = new LinkedHashSet<>();
        public TextRule name;
        public TextRule lore;
        public Set<Integer> customModelData = new LinkedHashSet<>();
        public Boolean enchanted;
        public Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
        public String enchantmentsMatch;
        public Boolean unbreakable;
        public Set<ItemFlag> itemFlags = new LinkedHashSet<>();
        public String itemFlagsMatch;
        public int amountMin;
        public int amountMax;
        public int damageMin;
        public int damageMax;

        public boolean hasCriteria() {
            return !materials.isEmpty()
                    || name != null
                    || lore != null
                    || !customModelData.isEmpty()
                    || enchanted != null
                    || !enchantments.isEmpty()
                    || unbreakable != null
                    || !itemFlags.isEmpty()
                    || amountMin >= 0
                    || amountMax >= 0
                    || damageMin >= 0
                    || damageMax >= 0;
        }

        /**
         * Checks stop at the first failure. For example, a rule with materials {DIRT} and
         * amountMin 64 matches a stack of 64 dirt but not a stack of 63 dirt or 64 sand.
         */
        public boolean matches(ItemStack item) {
            if(!enabled || item == null || item.getType().isAir()) {
                return false;
            }

            if(!materials.isEmpty() && !materials.contains(item.getType())) {
                return false;
            }

            // meta may be null. Each helper that reads it treats a null meta as a failed check.
            ItemMeta meta = item.getItemMeta();
            if(name != null && !matchesName(meta)) {
                return false;
            }
            if(lore != null && !matchesLore(meta)) {
                return false;
            }
            if(!customModelData.isEmpty() && !matchesCustomModelData(meta)) {
                return false;
            }
            // Compares whether the item has any enchantment with the configured flag. enchanted:
            // false therefore requires an item with no enchantments at all.
            if(enchanted != null && (!item.getEnchantments().isEmpty()) != enchanted) {
                return false;
            }
            if(!enchantments.isEmpty() && !matchesEnchantments(item)) {
                return false;
            }
            // Even unbreakable: false fails when the item has no meta.
            if(unbreakable != null && (meta == null || meta.isUnbreakable() != unbreakable)) {
                return false;
            }
            if(!itemFlags.isEmpty() && !matchesItemFlags(meta)) {
                return false;
            }
            if(amountMin >= 0 && item.getAmount() < amountMin) {
                return false;
            }
            if(amountMax >= 0 && item.getAmount() > amountMax) {
                return false;
            }
            return matchesDamage(meta);
        }

        private boolean matchesName(ItemMeta meta) {
            return meta != null && meta.hasDisplayName() && name.matches(Collections.singletonList(meta.getDisplayName()));
        }

        private boolean matchesLore(ItemMeta meta) {
            return meta != null && meta.hasLore() && lore.matches(meta.getLore());
        }

        private boolean matchesCustomModelData(ItemMeta meta) {
            return meta != null && meta.hasCustomModelData() && customModelData.contains(meta.getCustomModelData());
        }

        private boolean matchesEnchantments(ItemStack item) {
            // In all mode the method returns true only if the loop finishes without a miss. In any
            // mode it returns true on the first hit and false if nothing hits.
            boolean requireAll = enchantmentsMatch == null || !enchantmentsMatch.equalsIgnoreCase("any");
            for(Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
                int itemLevel = item.getEnchantmentLevel(entry.getKey());
                // A configured level of 0 or below only requires that the enchantment is present.
                // Otherwise it sets a minimum level: sharpness:3 matches levels 3 or 5 but not 2.
                boolean matched = itemLevel > 0 && (entry.getValue() <= 0 || itemLevel >= entry.getValue());
                if(requireAll && !matched) {
                    return false;
                }
                if(!requireAll && matched) {
                    return true;
                }
            }
            return requireAll;
        }

        private boolean matchesItemFlags(ItemMeta meta) {
            if(meta == null) {
                return false;
            }

            // Uses the same rule as enchantments: only "any" selects any-of mode, and null or any
            // other value requires every flag.
            boolean requireAll = itemFlagsMatch == null || !itemFlagsMatch.equalsIgnoreCase("any");
            for(ItemFlag flag : itemFlags) {
                boolean matched = meta.hasItemFlag(flag);
                if(requireAll && !matched) {
                    return false;
                }
                if(!requireAll && matched) {
                    return true;
                }
            }
            return requireAll;
        }

        private boolean matchesDamage(ItemMeta meta) {
            // With no damage bounds the check passes without needing meta. With any bound set, an
            // item whose meta is not Damageable fails. For example, with damageMin 10 and
            // damageMax 100, damage 50 passes and damage 5 fails.
            if(damageMin < 0 && damageMax < 0) {
                return true;
            }
            if(!(meta instanceof Damageable damageable)) {
                return false;
            }

            int damage = damageable.getDamage();
            if(damageMin >= 0 && damage < damageMin) {
                return false;
            }
            return damageMax < 0 || damage <= damageMax;
        }
    }

    /**
     * In regex mode, patterns is filled in the same order as values, so index i in one list
     * corresponds to index i in the other.
     */
    public static class TextRule {
        public List<String> values = new ArrayList<>();
        public List<Pattern> patterns = new ArrayList<>();
        public String mode;
        public String match;
        public boolean ignoreCase;
        public boolean stripColors;

        public void preparePatterns() {
            // Patterns are compiled only for regex mode. The other modes prepare and compare
            // strings on every call.
            if(!mode.equalsIgnoreCase("regex")) {
                return;
            }

            int flags = ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
            for(String value : values) {
                try {
                    // The pattern is built from the prepared value, so colors are already stripped
                    // and the text lowercased when those options are on. An invalid pattern is
                    // stored as null so the indexes stay aligned, and a null pattern never
                    // matches.
                    patterns.add(Pattern.compile(prepare(value), flags));
                } catch(PatternSyntaxException ignored) {
                    patterns.add(null);
                }
            }
        }

        public boolean matches(List<String> input) {
            if(input == null || input.isEmpty()) {
                return false;
            }

            // The default here is the opposite of enchantments and flags: only "all" requires
            // every value, and null or any other text means any one value is enough.
            boolean requireAll = match != null && match.equalsIgnoreCase("all");
            for(int i = 0; i < values.size(); i++) {
                boolean matched = matchesValue(input, i);
                if(requireAll && !matched) {
                    return false;
                }
                if(!requireAll && matched) {
                    return true;
                }
            }
            return requireAll;
        }

        private boolean matchesValue(List<String> input, int valueIndex) {
            // A value counts as matched if any single input line matches it. A name is passed as a
            // one-line list.
            for(String line : input) {
                if(matchesLine(line, valueIndex)) {
                    return true;
                }
            }
            return false;
        }

        private boolean matchesLine(String input, int valueIndex) {
            String preparedInput = prepare(input);
            String preparedValue = prepare(values.get(valueIndex));
            // Mode names are compared without regard to case. Any mode not listed falls through to
            // the contains check at the end.
            if(mode.equalsIgnoreCase("exact") || mode.equalsIgnoreCase("equals")) {
                return preparedInput.equals(preparedValue);
            }
            if(mode.equalsIgnoreCase("startsWith")) {
                return preparedInput.startsWith(preparedValue);
            }
            if(mode.equalsIgnoreCase("endsWith")) {
                return preparedInput.endsWith(preparedValue);
            }
            if(mode.equalsIgnoreCase("regex")) {
                if(valueIndex >= patterns.size()) {
                    return false;
                }
                Pattern pattern = patterns.get(valueIndex);
                // find() lets the pattern match anywhere in the line, so ^ and $ are needed for a
                // full-line match. The input is prepared the same way as the value was.
                return pattern != null && pattern.matcher(prepare(input)).find();
            }
            return preparedInput.contains(preparedValue);
        }

        private String prepare(String value) {
            if(value == null) {
                return "";
            }

            // Colors are stripped before lowercasing, and Locale.ROOT keeps the lowercasing the
            // same regardless of the server's locale.
            String result = stripColors ? ChatColor.stripColor(value) : value;
            return ignoreCase ? result.toLowerCase(Locale.ROOT) : result;
        }
    }
}
