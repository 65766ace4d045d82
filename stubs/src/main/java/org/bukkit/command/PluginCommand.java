// Stand-in for the Paper server API: a plugin's command with its executor and completer.
package org.bukkit.command;

public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String usage) {
        super(name, usage);
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public CommandExecutor getExecutor() { return executor; }

    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }

    /** The completer, else an executor that completes, else null (online players' names). */
    public TabCompleter getTabCompleter() {
        return tabCompleter != null ? tabCompleter : executor instanceof TabCompleter completer ? completer : null;
    }
}
