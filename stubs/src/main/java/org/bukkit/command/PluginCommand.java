// Stand-in for Paper's org.bukkit.command.PluginCommand: a plugin.yml command run by its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Bukkit throws a CommandException when the plugin is disabled; this stub returns true
        // without running anything.
        if (!owner.isEnabled() || !testPermission(sender)) return true;
        boolean ok;
        if (executor != null) ok = executor.onCommand(sender, this, commandLabel, args);
        else ok = owner.onCommand(sender, this, commandLabel, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return ok;
    }

    /** The completer's suggestions, or null when there is none (the server then offers player names). */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // With no completer, Bukkit asks the executor if it is a TabCompleter, not always the
        // owner.
        if (completer != null) return completer.onTabComplete(sender, this, alias, args);
        return owner.onTabComplete(sender, this, alias, args);
    }

    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor != null ? executor : owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
