/*
 * Tests storage in two ways: a chest kept in MariaDB across a restart, and rows in older formats
 * placed in the SQLite file of mode 1 before the plugin starts. Each case drives the server with
 * console lines through Server and reads the open chest back with slots. Old chests must load into
 * the same slots and be written back as format-version 2 when closed. A row that cannot be read
 * must leave the chest shut and the stored bytes as they were.
 */
package ru.pelririx.henderchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chests in MariaDB, and rows written in the older formats. */
class StorageTest {

    /**
     * Each test gets a fresh folder as server root, and the plugin's data lands under
     * plugins/henderchest in it.
     */
    @TempDir
    File folder;

    /** Needs the MariaDB server, database and user that .ci/mariadb sets up on localhost. */
    @Test
    void mariadbKeepsChestsAcrossRestart() throws Exception {
        // edit first writes the shipped config.yml into the data folder, then switches storage,
        // and it throws if "type: sqlite" is not in that file.
        Server server = new Server(folder).edit("config.yml", "type: sqlite", "type: mariadb").start();
        // The MariaDB database is not inside the temp folder and keeps its rows between runs, so
        // each run uses a new name made of "M" and up to six digits.
        String name = "M" + System.nanoTime() % 1_000_000;
        // The gives and clicks should leave emeralds in slot 0 and diamonds in slot 3, and close
        // writes the chest.
        server.run("join " + name + " henderchest.open.command", name + " give DIAMOND 4", name + " give EMERALD 2",
                name + " /ec", name + " click 36", name + " click 3", name + " click 37 SHIFT_LEFT", name + " close");
        server.restart();
        server.run("join " + name + " henderchest.open.command", name + " /ec");
        // slots keeps only "  N: ..." lines, so empty slots do not show.
        assertEquals(List.of("  0: EMERALD x2", "  3: DIAMOND x4"), server.slots(name, 0, 53));
        server.stop();
    }

    /** Before the plugin starts, a table of an older schema that allows null data. */
    private Server withOldRows(Object[][] rows) throws Exception {
        // This is the SQLite file that mode 1 uses, so the plugin finds the table already there
        // when it starts.
        File database = new File(folder, "plugins/henderchest/enderchest_mode1.db");
        database.getParentFile().mkdirs();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database)) {
            // data has no NOT NULL, so a row with null data can be inserted for Bob.
            connection.createStatement().execute("CREATE TABLE enderchest (uuid TEXT PRIMARY KEY, data BLOB)");
            for (Object[] row : rows) {
                PreparedStatement insert = connection.prepareStatement("INSERT INTO enderchest (uuid, data) VALUES (?, ?)");
                // The UUID must be the one the server gives a joined player of that name, or the
                // row would not be their chest.
                insert.setString(1, new Player((String) row[0]).getUniqueId().toString());
                insert.setBytes(2, (byte[]) row[1]);
                insert.executeUpdate();
            }
        }
        // The server starts only after the rows are written and the connection is closed.
        return new Server(folder).start();
    }

    /**
     * Returns the raw stored bytes as UTF-8 text, which expects the row to exist.
     */
    private String storedData(String name) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/henderchest/enderchest_mode1.db"));
             PreparedStatement select = connection.prepareStatement("SELECT data FROM enderchest WHERE uuid=?")) {
            select.setString(1, new Player(name).getUniqueId().toString());
            ResultSet result = select.executeQuery();
            result.next();
            return new String(result.getBytes(1), StandardCharsets.UTF_8);
        }
    }

    @Test
    void version1YamlOfItemMapsLoadsAndIsSavedAsVersion2() throws Exception {
        ItemStack blade = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = blade.getItemMeta();
        meta.setDisplayName("Old blade");
        meta.addEnchant(Enchantment.SHARPNESS, 5, true);
        blade.setItemMeta(meta);
        YamlConfiguration v1 = new YamlConfiguration();
        // Index 0 is null, 1 and 2 are item maps and 3 is a string, so only slots 1 and 2 hold
        // items and positions are kept.
        v1.set("items", Arrays.asList(null, blade.serialize(), new ItemStack(Material.STONE, 5).serialize(), "not an item"));

        Server server = withOldRows(new Object[][] {{"Alice", v1.saveToString().getBytes(StandardCharsets.UTF_8)}});
        server.run("join Alice henderchest.open.command", "Alice /ec");
        List<String> expected = List.of("  1: DIAMOND_SWORD x1 \"Old blade\" {SHARPNESS=5}", "  2: STONE x5");
        assertEquals(expected, server.slots("Alice", 0, 53));
        server.run("Alice close");
        // The check also needs the leading null kept in place, and the stored text is passed as
        // the failure message.
        assertTrue(storedData("Alice").startsWith("format-version: 2\nitems:\n- null\n- "), storedData("Alice"));
        // After the restart the chest is read from the version 2 text, so the round trip must give
        // the same items.
        server.restart();
        server.run("join Alice henderchest.open.command", "Alice /ec");
        assertEquals(expected, server.slots("Alice", 0, 53));
        server.stop();
    }

    @Test
    void version0JavaSerializationAndNullDataLoad() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The count 3 comes first, then three objects with null in the middle, so the items
            // land in slots 0 and 2.
            out.writeInt(3);
            out.writeObject(new ItemStack(Material.DIAMOND, 3));
            out.writeObject(null);
            out.writeObject(new ItemStack(Material.TNT, 2));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        // Bob's null data must open as an empty chest.
        Server server = withOldRows(new Object[][] {{"Alice", bytes.toByteArray()}, {"Bob", null}});
        server.run("join Alice henderchest.open.command", "Alice /ec", "join Bob henderchest.open.command", "Bob /ec");
        assertEquals(List.of("  0: DIAMOND x3", "  2: TNT x2"), server.slots("Alice", 0, 53));
        assertEquals(List.of(), server.slots("Bob", 0, 53));
        server.run("Alice close", "Bob close");
        assertTrue(storedData("Alice").startsWith("format-version: 2"));
        server.stop();
    }

    @Test
    void chestThatCannotBeReadStaysShutAndStored() throws Exception {
        // "items: [broken" is not valid YAML.
        Server server = withOldRows(new Object[][] {{"Alice", "items: [broken".getBytes(StandardCharsets.UTF_8)}, {"Bob", null}});
        // The chest stays shut, so "Alice opened" is never printed.
        assertFalse(server.text("join Alice henderchest.open.command", "Alice /ec").contains("Alice opened"));
        server.run("Alice quit");
        server.stop();
        // The row is not overwritten by quitting or stopping.
        assertEquals("items: [broken", storedData("Alice"));

        // In mode 2, a table without purchased_slots fails the query of Bob's bought slots.
        Files.copy(server.file("enderchest_mode1.db"), server.file("enderchest_mode2.db"));
        // The config.yml already written is switched to mode 2, which reads enderchest_mode2.db.
        server.edit("config.yml", "mode: 1", "mode: 2").start();
        assertFalse(server.text("join Bob henderchest.open.command", "Bob /ec").contains("Bob opened"));
        server.stop();
    }
}
