/*
 * Checks Config.isBlockedItem against rules under settings.blockedItems. Each case writes a
 * config.yml holding the given YAML, loads a new Config from the temp folder and asks about items
 * built with their metadata set. A sword blocked by rule b alone shows that one matching rule is
 * enough. Unknown materials, enchantments and flags are skipped, and a rule left with no criterion
 * is dropped.
 */
package ru.pelririx.henderchest.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of settings.blockedItems, each criterion with its branches. */
class BlockedItemRulesTest {

    @TempDir
    File folder;

    /** Loads a config.yml whose blockedItems section holds the given YAML. */
    private Config load(String blockedItems) throws IOException {
        // indent(4) nests the given YAML under blockedItems and adds a trailing newline, so
        // "actions: {}" starts its own top-level line.
        Files.writeString(folder.toPath().resolve("config.yml"),
                "settings:\n  blockedItems:\n" + blockedItems.indent(4) + "actions: {}\n");
        // init gives the plugin the temp folder from which Config reads config.yml.
        JavaPlugin plugin = new JavaPlugin() {};
        plugin.init("henderchest", folder);
        Config config = new Config(plugin);
        config.init();
        return config;
    }

    /**
     * Bukkit's getItemMeta returns a copy, so the meta is set back after the lambda edits it; the
     * cast expects Damageable meta for every material used here.
     */
    private static ItemStack item(Material material, int amount, java.util.function.Consumer<Damageable> meta) {
        ItemStack item = new ItemStack(material, amount);
        Damageable itemMeta = (Damageable) item.getItemMeta();
        meta.accept(itemMeta);
        item.setItemMeta(itemMeta);
        return item;
    }

    private static ItemStack named(String name, String... lore) {
        return item(Material.STONE, 1, meta -> {
            meta.setDisplayName(name);
            meta.setLore(List.of(lore));
        });
    }

    @Test
    void materialsAmountsAndDamage() throws IOException {
        // Lower case and the minecraft: prefix are accepted, and NO_SUCH is skipped without
        // dropping the rest of the list.
        Config config = load("rules:\n  a:\n    material: bedrock\n    materials: [TNT, 'minecraft:ender_pearl', NO_SUCH]");
        assertTrue(config.isBlockedItem(new ItemStack(Material.BEDROCK)));
        assertTrue(config.isBlockedItem(new ItemStack(Material.ENDER_PEARL)));
        assertFalse(config.isBlockedItem(new ItemStack(Material.STONE)));
        // AIR and null are never blocked.
        assertFalse(config.isBlockedItem(new ItemStack(Material.AIR)));
        assertFalse(config.isBlockedItem(null));

        // Amount bounds are inclusive: 9 and 21 pass, 20 is blocked.
        config = load("rules:\n  a:\n    amountMin: 10\n    amountMax: 20\n  b:\n    damageMin: 5\n    damageMax: 9");
        assertFalse(config.isBlockedItem(new ItemStack(Material.STONE, 9)));
        assertTrue(config.isBlockedItem(new ItemStack(Material.STONE, 20)));
        assertFalse(config.isBlockedItem(new ItemStack(Material.STONE, 21)));
        // A sword of amount 1 fails rule a but is blocked by rule b alone, with damage 5 inside 5
        // to 9.
        assertTrue(config.isBlockedItem(item(Material.DIAMOND_SWORD, 1, meta -> meta.setDamage(5))));
        assertFalse(config.isBlockedItem(item(Material.DIAMOND_SWORD, 1, meta -> meta.setDamage(10))));
    }

    @Test
    void nameAndLoreModes() throws IOException {
        // In Java "\\d" becomes the YAML text '\d', and '[' is an invalid regex.
        Config config = load("rules:\n  contains:\n    name: '&cCURSED'\n  exact:\n    names: [Exact Name]\n    nameMode: exact\n    nameIgnoreCase: false"
                + "\n  ends:\n    name: '-end'\n    nameMode: endsWith\n    nameStripColors: false"
                + "\n  lore:\n    lore: [soul, bound]\n    loreMode: startsWith\n    loreMatch: all"
                + "\n  regex:\n    lore: ['^id-\\d+$', '[']\n    loreMode: regex");
        // The default mode is contains, ignoring case and colours, so '&cCURSED' matches "§aA
        // cursed blade".
        assertTrue(config.isBlockedItem(named("§aA cursed blade")));
        assertFalse(config.isBlockedItem(new ItemStack(Material.STONE)));
        assertTrue(config.isBlockedItem(named("Exact Name")));
        // With nameIgnoreCase false the exact name must match in case.
        assertFalse(config.isBlockedItem(named("exact name")));
        assertTrue(config.isBlockedItem(named("the-end")));
        // With nameStripColors false, the code inside "the-§rend" stops it ending with "-end".
        assertFalse(config.isBlockedItem(named("the-§rend")));
        // With loreMatch all, "soul" must start one line and "bound" another, ignoring case;
        // "soulbound" alone has no line starting with "bound".
        assertTrue(config.isBlockedItem(named("x", "Soulbound", "bound to you")));
        assertFalse(config.isBlockedItem(named("x", "soulbound")));
        // The regex ignores case and '^' and '$' anchor the whole line, so "id-42a" fails; the
        // invalid '[' does not stop the valid pattern.
        assertTrue(config.isBlockedItem(named("x", "ID-42")));
        assertFalse(config.isBlockedItem(named("x", "id-42a")));
    }

    @Test
    void customModelDataEnchantmentsUnbreakableAndFlags() throws IOException {
        // customModelData takes one number or a list, and an item without model data is never
        // matched.
        Config config = load("rules:\n  model:\n    customModelData: 7\n  models:\n    customModelData: [8, 9]");
        assertTrue(config.isBlockedItem(item(Material.PAPER, 1, meta -> meta.setCustomModelData(7))));
        assertTrue(config.isBlockedItem(item(Material.PAPER, 1, meta -> meta.setCustomModelData(9))));
        assertFalse(config.isBlockedItem(item(Material.PAPER, 1, meta -> meta.setCustomModelData(1))));
        assertFalse(config.isBlockedItem(new ItemStack(Material.PAPER)));

        ItemStack sharp2 = item(Material.DIAMOND_SWORD, 1, meta -> meta.addEnchant(Enchantment.SHARPNESS, 2, true));
        ItemStack sharp4 = item(Material.DIAMOND_SWORD, 1, meta -> meta.addEnchant(Enchantment.SHARPNESS, 4, true));
        ItemStack mending = item(Material.DIAMOND_SWORD, 1, meta -> meta.addEnchant(Enchantment.MENDING, 1, true));
        // The default match is all, so sharpness 4 without DURABILITY is not blocked.
        config = load("rules:\n  a:\n    enchantments: ['minecraft:sharpness:3', DURABILITY]");
        assertFalse(config.isBlockedItem(sharp4));
        // The level after the second colon is a minimum: sharpness 4 is blocked, 2 is not.
        config = load("rules:\n  a:\n    enchantments: ['minecraft:sharpness:3', DURABILITY]\n    enchantmentsMatch: any");
        assertTrue(config.isBlockedItem(sharp4));
        assertFalse(config.isBlockedItem(sharp2));
        // With no level, DAMAGE_ALL matches sharpness at any level, here 2.
        config = load("rules:\n  a:\n    enchantments: [DAMAGE_ALL]");
        assertTrue(config.isBlockedItem(sharp2));
        // enchanted: false matches only unenchanted items, so the mending sword passes.
        config = load("rules:\n  a:\n    enchanted: false\n    material: DIAMOND_SWORD");
        assertFalse(config.isBlockedItem(mending));
        assertTrue(config.isBlockedItem(new ItemStack(Material.DIAMOND_SWORD)));

        config = load("rules:\n  a:\n    unbreakable: false");
        assertTrue(config.isBlockedItem(new ItemStack(Material.STONE)));
        assertFalse(config.isBlockedItem(item(Material.STONE, 1, meta -> meta.setUnbreakable(true))));
        // In the default all mode the item lacks HIDE_DYE, so it is not blocked.
        config = load("rules:\n  a:\n    itemFlags: [hide_enchants, HIDE_DYE, NO_SUCH]");
        ItemStack hidden = item(Material.STONE, 1, meta -> meta.addItemFlags(ItemFlag.HIDE_ENCHANTS));
        assertFalse(config.isBlockedItem(hidden));
        config = load("rules:\n  a:\n    itemFlags: [hide_enchants, HIDE_DYE]\n    itemFlagsMatch: any");
        assertTrue(config.isBlockedItem(hidden));
        assertFalse(config.isBlockedItem(new ItemStack(Material.STONE)));
    }

    @Test
    void enableSwitchesAndEmptyRules() throws IOException {
        // The global switch and a rule's own switch each turn the rule off.
        assertFalse(load("enable: false\nrules:\n  a:\n    material: STONE").isBlockedItem(new ItemStack(Material.STONE)));
        assertFalse(load("rules:\n  a:\n    enable: false\n    material: STONE").isBlockedItem(new ItemStack(Material.STONE)));
        // Rule empty loses its only enchantment as unknown and is dropped rather than matching
        // every item.
        Config config = load("rules:\n  empty:\n    enchantments: [NO_SUCH]\n  stone:\n    material: STONE");
        assertEquals(List.of("stone"), config.blockedItems.stream().map(rule -> rule.id).toList());
        assertFalse(config.isBlockedItem(new ItemStack(Material.DIRT)));
    }
}
