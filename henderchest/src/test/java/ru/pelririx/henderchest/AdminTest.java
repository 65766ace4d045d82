/*
 * Checks the /henderchest admin command end to end: help output, permission refusal, reload with
 * config edits and a mode switch, tab completion, and the henderchest placeholders in both modes.
 * Each test starts a fresh Server in its own temporary folder, with an operator Admin and Alice
 * allowed /enderchest and 18 slots. server.run takes scripted lines such as "Alice /ec" or "Alice
 * click 0" and returns the output lines they produce, and edit swaps a literal piece of a data
 * file before a reload or restart.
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

/** /henderchest help, reload and tab completion, and the placeholders. */
class AdminTest {

    @TempDir
    File folder;
    Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(folder).start();
        server.run("join Admin op", "join Alice henderchest.open.command henderchest.size.18");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void helpForNoOrUnknownWordAndNothingWithoutPermission() {
        // With no word the help is three lines; an upper-case HELP and an unknown word print the
        // same lines.
        List<String> help = server.run("Admin /henderchest");
        assertEquals(3, help.size());
        assertTrue(help.get(0).startsWith("[Admin] hEnderChest » /enderchest [player]"));
        assertEquals(help, server.run("Admin /henderchest HELP"));
        assertEquals(help, server.run("Admin /henderchest whatever"));
        assertEquals(List.of("[Alice] You have no permission (henderchest.admin).", "Alice hears ENTITY_VILLAGER_NO (volume 1.0, pitch 1.0)"),
                server.run("Alice /henderchest reload"));
    }

    @Test
    void reloadClosesViewsAndAppliesEditsAndModeSwitch() throws Exception {
        // In an 18-slot view the hotbar starts at slot 45, so click 46 takes the DIAMOND and click
        // 0 puts it into the chest; the edits then block DIAMOND instead of BEDROCK and TNT.
        server.run("Alice give BEDROCK 1", "Alice give DIAMOND 1", "Alice /ec", "Alice click 46", "Alice click 0");
        server.edit("config.yml", "reload: '{prefix} &aConfiguration reloaded.'", "reload: 'Reloaded!'")
                .edit("config.yml", "my: '&8Ender chest &7({size})'", "my: 'Mine {size}'")
                .edit("config.yml", "materials: [BEDROCK, TNT]", "materials: [DIAMOND]");
        // Reload closes the view Alice still has open before replying.
        assertEquals(List.of("Alice closed \"Ender chest (17)\"", "[Admin] Reloaded!"), server.run("Admin /henderchest reload"));
        assertEquals("Alice opened \"Mine 17\" (18 slots)", server.run("Alice /ec").get(1));
        // Taking the DIAMOND out still works, but putting it into slot 2 is refused under the new
        // list, while BEDROCK is now accepted.
        assertEquals(List.of("[Alice] DIAMOND x1 cannot go into the ender chest."), server.run("Alice click 0", "Alice click 2"));
        assertTrue(server.text("Alice click 45", "Alice click 1", "Alice view").contains("  1: BEDROCK x1"));

        server.edit("config.yml", "  mode: 1", "  mode: 2");
        server.run("Admin /henderchest reload");
        // In mode 2 the view has 54 slots and the title shows 8, the default 9 purchased slots
        // less one.
        assertEquals("Alice opened \"Mine 8\" (54 slots)", server.run("Alice /ec").get(1));
        // Mode 2 keeps its chests apart from mode 1's.
        assertTrue(Files.exists(server.file("enderchest_mode2.db")));
        assertTrue(server.text("Alice view").lines().noneMatch(line -> line.contains("BEDROCK")));
        assertEquals("[Admin] hEnderChest » Alice: 1 slots added (9 -> 10).", server.run("Admin /henderchest addslots Alice 1").get(1));
        server.edit("config.yml", "  mode: 2", "  mode: 1");
        server.run("Admin /henderchest reload");
        assertEquals("[Admin] hEnderChest » Slot commands work in mode 2 only.", server.run("Admin /henderchest addslots Alice 1").get(0));
        // Back in mode 1 the BEDROCK stored earlier is still in Alice's chest.
        assertTrue(server.text("Alice /ec", "Alice view").contains("  1: BEDROCK x1"));
    }

    @Test
    void tabCompletion() {
        assertEquals(List.of("[tab] help, reload, addslots, removeslots, setslots"), server.run("Admin tab /henderchest "));
        assertEquals(List.of("[tab] reload, removeslots"), server.run("Admin tab /henderchest RE"));
        assertEquals(List.of("[tab] Alice"), server.run("Admin tab /henderchest addslots al"));
        // setslots offers 0 among its amounts while removeslots does not.
        assertEquals(List.of("[tab] 0, 1, 9, 1-9"), server.run("Admin tab /henderchest setslots Alice "));
        assertEquals(List.of("[tab] 1, 9, 1-9"), server.run("Admin tab /henderchest removeslots Alice "));
        assertEquals(List.of("[tab] "), server.run("Admin tab /henderchest reload x"));
        // Without henderchest.admin nothing is suggested.
        assertEquals(List.of("[tab] "), server.run("Alice tab /henderchest "));
    }

    @Test
    void placeholdersInBothModes() throws Exception {
        String ask = "Alice papi %henderchest_size% %henderchest_purchased% %henderchest_available% %henderchest_other% %other_x%";
        // In mode 1 size and available come from the size.18 permission and purchased is 0; an
        // unknown henderchest placeholder gives "unknown" and another plugin's is left as it is.
        assertEquals(List.of("[papi] 18 0 18 unknown %other_x%"), server.run(ask));
        server.edit("config.yml", "  mode: 1", "  mode: 2").restart();
        server.run("join Alice henderchest.open.command henderchest.size.18", "/henderchest setslots Alice 30");
        assertEquals(List.of("[papi] 30 30 30 unknown %other_x%"), server.run(ask));
        server.run("/henderchest setslots Alice 12");
        // In mode 2 size is the larger of purchased slots and permission size: 30 over 18, then 18
        // over 12.
        assertEquals(List.of("[papi] 18 12 18 unknown %other_x%"), server.run(ask));
    }
}
