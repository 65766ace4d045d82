/*
 * Exercises mode 1 through the running plugin: startup files, /enderchest for one's own and
 * another player's chest, the right click on an ender chest block, edits shared between two views
 * and kept across quit and restart, the blocked-item list, and the static size rules of
 * EnderChestUtils. Each test starts a fresh Server in a temporary folder. Click numbers are raw
 * view slots, so the player's inventory follows the chest's slots and the hotbar is its last nine.
 */
package ru.pelririx.henderchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.pelririx.henderchest.utils.enderchest.EnderChestUtils;

/** Players' chests in mode 1, through the plugin as the stand-in server loads it. */
class EnderChestTest {

    /**
     * Expected before each opening of one's own chest.
     */
    private static final String OPEN_SOUND = "hears BLOCK_ENDER_CHEST_OPEN (volume 1.0, pitch 1.0)";

    @TempDir
    File folder;
    Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(folder).start();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void startWritesConfigAndDatabaseAndOpensChest() {
        assertTrue(Files.exists(server.file("config.yml")));
        assertTrue(Files.exists(server.file("enderchest_mode1.db")));
        // With no size permission the chest has 9 slots and the title shows 8, one less than the
        // size.
        assertEquals(List.of("Alice joined", "Alice " + OPEN_SOUND, "Alice opened \"Ender chest (8)\" (9 slots)"),
                server.run("join Alice henderchest.open.command", "Alice /enderchest"));
    }

    @Test
    void enderchestOpensOwnChestSizedByPermissions() {
        server.run("join Alice henderchest.open.command henderchest.size.18 henderchest.size.45", "join Bob");
        // Of size.18 and size.45 the larger applies.
        assertEquals(List.of("Alice " + OPEN_SOUND, "Alice opened \"Ender chest (44)\" (45 slots)"), server.run("Alice /enderchest"));
        // Naming oneself in any letter case opens one's own chest, with the same title and sound.
        assertEquals(List.of("Alice closed \"Ender chest (44)\"", "Alice " + OPEN_SOUND, "Alice opened \"Ender chest (44)\" (45 slots)"),
                server.run("Alice close", "Alice /ec aLICE"));
        assertEquals(List.of("[Bob] You have no permission (henderchest.open.command).", "Bob hears ENTITY_VILLAGER_NO (volume 1.0, pitch 1.0)"),
                server.run("Bob /enderchest"));
        // From the console with no player only the usage line comes back.
        assertEquals(List.of("console ran /enderchest", "[console] /enderchest [player]"), server.run("/enderchest"));
    }

    @Test
    void enderchestOpensAnotherPlayersChest() {
        // In a 54-slot view the hotbar starts at slot 81, so the DIAMOND stack moves into chest
        // slot 20.
        server.run("join Bob henderchest.open.command henderchest.size.54", "Bob give DIAMOND 3", "Bob /ec", "Bob click 81", "Bob click 20");
        server.run("join Alice henderchest.open.command henderchest.others", "join Carol henderchest.open.command");
        // While Bob is online the view uses his 54-slot permission size.
        assertEquals(List.of("[Alice] You open the ender chest of Bob.", "Alice opened \"Ender chest of Bob\" (54 slots)"), server.run("Alice /ec Bob"));
        // Offline, the chest is sized by the items it holds: slot 20 needs three rows.
        server.run("Alice close", "Bob quit");
        assertEquals(List.of("[Alice] You open the ender chest of Bob.", "Alice opened \"Ender chest of Bob\" (27 slots)"), server.run("Alice /ec Bob"));
        assertTrue(server.text("Alice view").contains("20: DIAMOND x3"));
        assertEquals("[Alice] No player Nobody has played here.", server.run("Alice /ec Nobody").get(0));
        assertEquals("[Carol] You have no permission (Bob).", server.run("Carol /ec Bob").get(0));
    }

    @Test
    void rightClickOnEnderChestBlockOpensOwnChestOnce() {
        server.run("join Alice henderchest.size.27");
        // Only one open line appears: the block click opens the plugin's chest, sized by size.27,
        // and nothing else.
        assertEquals(List.of("Alice " + OPEN_SOUND, "Alice opened \"Ender chest (26)\" (27 slots)"), server.run("Alice interact"));
    }

    @Test
    void editsReachEveryViewAndAreKeptAfterQuitAndRestart() throws Exception {
        server.run("join Alice henderchest.open.command henderchest.size.27", "join Admin op",
                "Alice give DIAMOND 10", "Alice give STONE 64", "Alice give GOLD_INGOT 6", "Alice /ec", "Admin /ec Alice");
        // In a 27-slot view the hotbar is 54 to 62: the DIAMOND goes to slot 0, a shift click
        // sends the STONE to the first free slot 1, and the six GOLD_INGOT are dragged two each
        // over 5, 6 and 7.
        server.run("Alice click 54", "Alice click 0", "Alice click 55 SHIFT_LEFT", "Alice click 56", "Alice drag 5 6 7");
        // Admin, viewing the same chest, sees every one of Alice's edits.
        assertEquals(List.of("  0: DIAMOND x10", "  1: STONE x64", "  5: GOLD_INGOT x2", "  6: GOLD_INGOT x2", "  7: GOLD_INGOT x2"),
                server.slots("Admin", 0, 53));
        server.run("Admin click 0", "Admin close");
        // The DIAMOND that Admin took out is gone from Alice's view too.
        assertTrue(server.text("Alice view").lines().noneMatch(line -> line.startsWith("  0:")));

        // After the owner quits, the chest loads again from the database.
        server.run("Alice close", "Alice quit", "join Alice henderchest.open.command henderchest.size.27", "Alice /ec");
        assertEquals(List.of("  1: STONE x64", "  5: GOLD_INGOT x2", "  6: GOLD_INGOT x2", "  7: GOLD_INGOT x2"),
                server.slots("Alice", 0, 53));
        // A chest still open when the server stops is saved too.
        server.run("Alice click 1", "Alice click 8");
        server.restart();
        server.run("join Alice henderchest.open.command henderchest.size.27", "Alice /ec");
        assertEquals(List.of("  5: GOLD_INGOT x2", "  6: GOLD_INGOT x2", "  7: GOLD_INGOT x2", "  8: STONE x64"),
                server.slots("Alice", 0, 53));

        // A viewer without henderchest.modify has the click refused and the view closed.
        server.run("join Bob henderchest.open.command henderchest.others", "Bob /ec Alice");
        assertEquals(List.of("[Bob] You have no permission (henderchest.modify).", "Bob hears ENTITY_VILLAGER_NO (volume 1.0, pitch 1.0)",
                "Bob closed \"Ender chest of Alice\""), server.run("Bob click 8"));
        // Bob's refused click leaves the STONE in slot 8.
        assertTrue(server.text("Alice view").contains("  8: STONE x64"));
    }

    @Test
    void blockedItemsCannotGoInByAnyClick() {
        server.run("join Alice henderchest.open.command", "Alice give BEDROCK 3", "Alice give TNT 2", "Alice give DIAMOND 1", "Alice /ec");
        // BEDROCK and TNT sit on hotbar slots 36 and 37 of a 9-slot view; each attempt to place
        // them by click, drag, number key or shift click gives one refusal line.
        List<String> refused = server.run("Alice click 36", "Alice click 0", "Alice drag 0 1 2", "Alice click 36",
                "Alice click 3 NUMBER_KEY 2", "Alice click 37 SHIFT_LEFT");
        assertEquals(List.of("[Alice] BEDROCK x3 cannot go into the ender chest.", "[Alice] BEDROCK x1 cannot go into the ender chest.",
                "[Alice] TNT x2 cannot go into the ender chest.", "[Alice] TNT x2 cannot go into the ender chest."), refused);
        server.run("Alice click 38 SHIFT_LEFT");
        // A shift click puts the allowed DIAMOND into the first slot.
        assertEquals(List.of("  0: DIAMOND x1"), server.slots("Alice", 0, 53));
    }

    @Test
    void sizeFollowsPermissionsOnlineAndItemsOffline() {
        Player player = new Player("Sized");
        // Player is built directly with no permissions, so the floor of 9 applies; with 18 and 36
        // granted, 36 wins.
        assertEquals(9, EnderChestUtils.getSize(player));
        player.permissions.add("henderchest.size.36");
        player.permissions.add("henderchest.size.18");
        assertEquals(36, EnderChestUtils.getSize(player));

        UUID offline = UUID.randomUUID();
        ItemStack[] items = new ItemStack[54];
        // The random UUID matches no joined player, so the size comes from the items: none or all
        // empty gives 9, index 9 needs two rows and 18, index 53 needs six rows and 54.
        assertEquals(9, EnderChestUtils.getSize(offline, null));
        assertEquals(9, EnderChestUtils.getSize(offline, items));
        items[9] = new ItemStack(Material.STONE);
        assertEquals(18, EnderChestUtils.getSize(offline, items));
        items[53] = new ItemStack(Material.STONE);
        assertEquals(54, EnderChestUtils.getSize(offline, items));
    }
}
