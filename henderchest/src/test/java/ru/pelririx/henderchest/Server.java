package ru.pelririx.henderchest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

import standin.StandInServer;

/**
 * The stand-in server with the plugin in a folder, as a person runs it; it collects what it prints.
 */
final class Server {

    final File folder;
    private final List<String> out = new ArrayList<>();
    private StandInServer server;

    Server(File folder) {
        this.folder = folder;
    }

    Server start() throws Exception {
        server = new StandInServer(folder, out::add);
        server.start();
        return this;
    }

    void stop() {
        server.stop();
    }

    Server restart() throws Exception {
        stop();
        return start();
    }

    /** Runs console lines and returns what they printed, colour codes stripped. */
    List<String> run(String... lines) {
        int from = out.size();
        for (String line : lines) server.run(line);
        return out.subList(from, out.size()).stream().map(ChatColor::stripColor).toList();
    }

    String text(String... lines) {
        return String.join("\n", run(lines));
    }

    /** The items of the chest or menu the player has open, from slot `from` to `to`, one line each. */
    List<String> slots(String name, int from, int to) {
        return run(name + " view").stream().filter(line -> line.matches("  \\d+: .*")).filter(line -> {
            int slot = Integer.parseInt(line.trim().split(":")[0]);
            return slot >= from && slot <= to;
        }).toList();
    }

    Path file(String name) {
        return folder.toPath().resolve("plugins/henderchest/" + name);
    }

    /** Edits a file of the data folder as a person would, writing the shipped one first. */
    Server edit(String name, String from, String to) throws IOException {
        Path path = file(name);
        if (!Files.exists(path)) {
            Files.createDirectories(path.getParent());
            try (InputStream in = getClass().getResourceAsStream("/" + name)) {
                Files.copy(in, path);
            }
        }
        String text = Files.readString(path);
        if (!text.contains(from)) throw new IllegalArgumentException(from);
        Files.writeString(path, text.replace(from, to));
        return this;
    }
}
