/*
 * Starts the plugin: reads the config, creates the action runner and the chest session map, opens
 * the database and picks the mode service, then registers the inventory, quit and interact
 * listeners, the /enderchest and /henderchest commands and the placeholder hook. The public fields
 * are the shared state other classes read through the plugin. openStorageAndMode replaces
 * database, mode2Config and modeService together, so code that reads them through the plugin at
 * call time sees the new objects. On shutdown a save of each loaded session is requested before
 * the database is shut down.
 */
package ru.pelririx.henderchest;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.henderchest.actions.ActionExecutor;
import ru.pelririx.henderchest.chest.EnderChestSessionManager;
import ru.pelririx.henderchest.command.CommandHandler;
import ru.pelririx.henderchest.config.Config;
import ru.pelririx.henderchest.config.mode2.Mode2Config;
import ru.pelririx.henderchest.hooks.PlaceholderHook;
import ru.pelririx.henderchest.listeners.EnderChestCommand;
import ru.pelririx.henderchest.listeners.EnderChestInteract;
import ru.pelririx.henderchest.listeners.EnderChestInventory;
import ru.pelririx.henderchest.listeners.EnderChestQuit;
import ru.pelririx.henderchest.mode.EnderChestModeService;
import ru.pelririx.henderchest.mode.Mode1Service;
import ru.pelririx.henderchest.mode.Mode2Service;
import ru.pelririx.henderchest.storage.DatabaseManager;
import ru.pelririx.henderchest.utils.enderchest.EnderChestUtils;

/**
 * The plugin. Other classes read these fields; /henderchest reload replaces them.
 */
public final class Main extends JavaPlugin {

    /**
     * Mode2Service when settings_mode is 2, Mode1Service for any other value.
     */
    public EnderChestModeService modeService;
    /** Null whenever mode 1 is active. */
    public Mode2Config mode2Config;
    public ActionExecutor actions;
    public DatabaseManager database;
    public EnderChestSessionManager sessions;

    @Override
    public void onEnable() {
        Config config = new Config(this);
        config.init();
        // Created before openStorageAndMode, which hands it to Mode2Service; assigning it later
        // would pass null there.
        actions = new ActionExecutor();
        sessions = new EnderChestSessionManager(this);
        openStorageAndMode(config);
        EnderChestUtils utils = new EnderChestUtils(sessions, actions, config, this);

        PluginManager pluginManager = Bukkit.getPluginManager();
        pluginManager.registerEvents(new EnderChestInventory(sessions, config, utils, this), this);
        pluginManager.registerEvents(new EnderChestQuit(sessions, this), this);
        pluginManager.registerEvents(new EnderChestInteract(config, utils), this);

        getCommand("enderchest").setExecutor(new EnderChestCommand(config, utils));
        PluginCommand admin = getCommand("henderchest");
        // One handler serves as both executor and tab completer for /henderchest.
        CommandHandler handler = new CommandHandler(config, utils, this);
        admin.setExecutor(handler);
        admin.setTabCompleter(handler);

        new PlaceholderHook(this, config).register();
    }

    /**
     * Opens the storage and builds the mode service for the loaded config; /henderchest reload
     * calls it again after reading the config anew.
     */
    public void openStorageAndMode(Config config) {
        // Each call builds a new DatabaseManager and drops the reference to the previous one.
        database = new DatabaseManager(this, config);
        mode2Config = config.settings_mode == 2 ? new Mode2Config(this) : null;
        modeService = config.settings_mode == 2
                ? new Mode2Service(config, mode2Config, actions, database, this)
                : new Mode1Service();
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable that follows an onEnable which stopped before these
        // fields were set.
        if (sessions != null) sessions.sessions.keySet().forEach(sessions::save);
        if (database != null) database.shutdown();
    }
}
