/*
 * Exercises mode 2 with the shipped mode2.yml: locked and purchasable slots in the chest, buying
 * one slot or a whole row through a confirm menu, a viewer who may move items but not buy, and the
 * admin slot commands with their limits. Each test switches config.yml to mode 2 before the first
 * start, then Alice, with no size permission, gets ten DIAMOND and opens her chest. She starts at
 * the default 9 purchased slots in a 54-slot view whose hotbar is slots 81 to 89.
 */
package ru.pelririx.henderchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mode 2, with the shipped mode2.yml, through the plugin as the stand-in server loads it. */
class Mode2Test {

    @TempDir
    File folder;
    Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(folder).edit("config.yml", "  mode: 1", "  mode: 2").start();
        server.run("join Alice henderchest.open.command", "Alice give DIAMOND 10", "Alice /ec");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void chestShowsBoughtSlotsAndLockedOnes() {
        assertTrue(Files.exists(server.file("enderchest_mode2.db")) && Files.exists(server.file("mode2.yml")));
        // Slots 0 to 8 are empty, slot 9 is the next one to buy, and the slots after it are
        // locked.
        assertEquals(List.of("  9: LIME_STAINED_GLASS_PANE x1 \"Buy this slot\"", "  10: GRAY_STAINED_GLASS_PANE x1 \"Locked\""), server.slots("Alice", 0, 10));
        // No click puts an item into a locked slot: neither the cursor, a drag nor a number key.
        server.run("Alice click 81", "Alice click 12", "Alice drag 8 12", "Alice click 30 NUMBER_KEY 1");
        // Only slot 8 of the drag receives its five DIAMOND; the locked panes are unchanged.
        assertEquals(List.of("  8: DIAMOND x5", "  9: LIME_STAINED_GLASS_PANE x1 \"Buy this slot\"", "  10: GRAY_STAINED_GLASS_PANE x1 \"Locked\""),
                server.slots("Alice", 0, 10));
        assertEquals(List.of("  30: GRAY_STAINED_GLASS_PANE x1 \"Locked\""), server.slots("Alice", 30, 30));
    }

    @Test
    void buyingBySingleSlotAndByRowWithConfirm() {
        assertEquals(List.of("[Alice] Buy the slots before this one first."), server.run("Alice click 10"));
        // A plain right click on the buy slot does nothing.
        assertEquals(List.of(), server.run("Alice click 9 RIGHT"));
        // Each purchase reopens the chest, its title showing the new count less one.
        assertEquals(List.of("[Alice] Slot bought: you now have 10 slots.", "Alice hears ENTITY_PLAYER_LEVELUP (volume 1.0, pitch 1.0)",
                "Alice opened \"Ender chest (9)\" (54 slots)"), server.run("Alice click 9"));
        // A shift right click buys with its own message and no sound.
        assertEquals(List.of("[Alice] Slot bought with a shift click: you now have 11 slots.", "Alice opened \"Ender chest (10)\" (54 slots)"),
                server.run("Alice click 10 SHIFT_RIGHT"));
        server.run("Alice click 81", "Alice click 10");
        assertEquals(List.of("  10: DIAMOND x10", "  11: LIME_STAINED_GLASS_PANE x1 \"Buy this slot\""), server.slots("Alice", 10, 11));

        server.run("/henderchest setslots Alice 27");
        assertEquals(List.of("[Alice] Buy the slots before this one first."), server.run("Alice click 36"));
        // A slot of the next row, here 31, opens a 27-slot confirm menu; 36 lies beyond that row
        // and is refused.
        assertEquals(List.of("Alice opened \"Buy up to 36 slots?\" (27 slots)"), server.run("Alice click 31"));
        assertEquals(List.of("[Alice] After this purchase you will have 36 slots."), server.run("Alice click 13"));
        // In the menu 13 describes the purchase, 15 cancels and reopens the chest, and 11
        // confirms.
        assertEquals(List.of("[Alice] Purchase cancelled.", "Alice opened \"Ender chest (26)\" (54 slots)"), server.run("Alice click 15"));
        server.run("Alice click 27");
        assertEquals(List.of("Alice hears UI_BUTTON_CLICK (volume 1.0, pitch 1.0)", "[Alice] Row bought: you now have 36 slots.",
                "Alice opened \"Ender chest (35)\" (54 slots)"), server.run("Alice click 11"));
        assertEquals("[papi] 36", server.run("Alice papi %henderchest_purchased%").get(0));

        // The last row fails its expression: the menu stays for another try.
        server.run("/henderchest setslots Alice 45", "Alice click 50");
        assertEquals(List.of("Alice hears UI_BUTTON_CLICK (volume 1.0, pitch 1.0)", "[Alice] The last row is not for sale."), server.run("Alice click 11"));
        // After the failed purchase the confirm menu is still the open view.
        assertTrue(server.text("Alice view").startsWith("Alice views \"Buy up to 54 slots?\""));
        // Closing the menu drops the purchase.
        server.run("Alice close");
        assertEquals("[papi] 45", server.run("Alice papi %henderchest_purchased%").get(0));

        // The count is saved with the items.
        server.run("Alice quit");
        server.run("join Alice henderchest.open.command", "Alice /ec");
        // The DIAMOND placed in slot 10 is still there after rejoining, and no pane shows up to
        // slot 44, since 45 slots were bought.
        assertEquals(List.of("  10: DIAMOND x10"), server.slots("Alice", 0, 44));
    }

    @Test
    void confirmMenuTakesNoItems() {
        server.run("/henderchest setslots Alice 27", "Alice click 27", "Alice click 54", "Alice click 0", "Alice drag 0 1", "Alice click 54", "Alice give STONE 2",
                "Alice click 55 SHIFT_LEFT", "Alice click 20 NUMBER_KEY 1");
        // Cursor, drag, shift click and number key all leave the menu's three buttons as its only
        // items.
        assertEquals(List.of("  11: LIME_STAINED_GLASS_PANE x1 \"Yes\"", "  13: PAPER x1 \"About\"", "  15: RED_STAINED_GLASS_PANE x1 \"No\""),
                server.slots("Alice", 0, 26));
    }

    @Test
    void viewerWithModifyMovesItemsButBuysNothing() {
        server.run("join Admin op", "Admin /ec Alice", "Admin give STONE 5", "Admin click 81", "Admin click 2");
        // Admin, an operator, places STONE in Alice's chest, but clicking her buy slot produces
        // nothing.
        assertEquals(List.of(), server.run("Admin click 9"));
        assertEquals(List.of("  2: STONE x5", "  9: LIME_STAINED_GLASS_PANE x1 \"Buy this slot\""), server.slots("Alice", 0, 9));
    }

    @Test
    void adminSlotCommands() {
        // Bob joins and quits so that the commands can target a known offline player.
        server.run("join Bob", "Bob quit");
        // The online owner's open chest is reopened with the new size, so the result line comes
        // third.
        assertEquals(List.of("console ran /henderchest addslots Alice 5", "Alice opened \"Ender chest (13)\" (54 slots)",
                "[console] hEnderChest » Alice: 5 slots added (9 -> 14)."), server.run("/henderchest addslots Alice 5"));
        assertEquals("[console] hEnderChest » Alice: 4 slots removed (14 -> 10).", server.run("/henderchest removeslots Alice 4-4").get(2));
        // Adding is capped at 54: 99 requested from 10 adds 44.
        assertEquals("[console] hEnderChest » Alice: 44 slots added (10 -> 54).", server.run("/henderchest addslots Alice 99").get(2));
        // setslots accepts 0 and an offline target, where no reopen line comes before the result.
        assertEquals("[console] hEnderChest » Bob: slots set from 9 to 0.", server.run("/henderchest setslots Bob 0").get(1));
        assertEquals("[console] hEnderChest » Bob: slots set from 0 to 54.", server.run("/henderchest setslots Bob 60").get(1));
        // A reversed range 3-1 still yields a value between 1 and 3.
        String range = server.run("/henderchest setslots Bob 3-1").get(1);
        assertTrue(range.matches(".*slots set from 54 to [123]\\."), range);
        // An add of 0 is refused like a non-number.
        assertEquals("[console] hEnderChest » The amount must be a whole number or a range such as 1-9.",
                server.run("/henderchest addslots Bob 0").get(1));
        assertEquals("[console] hEnderChest » The amount must be a whole number or a range such as 1-9.",
                server.run("/henderchest addslots Bob x").get(1));
        // Upper-case REMOVESLOTS is matched, and a missing amount prints the usage.
        assertEquals("[console] hEnderChest » Usage: /henderchest removeslots <player> <amount|min-max>",
                server.run("/henderchest REMOVESLOTS Bob").get(1));
    }
}
