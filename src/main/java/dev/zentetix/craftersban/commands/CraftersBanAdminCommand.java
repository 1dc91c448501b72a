/*
 * Dispatches the administrative subcommands, matching the first argument case-insensitively. The
 * subcommands are help, reload, version, info, import and reset-database, and anything
 * unrecognised falls back to the help screen. Each branch checks its own permission and accepts
 * either a specific node or the blanket craftersban.admin, while help, version and the no-argument
 * case share canUseHelp. Help output is delegated to a HelpCommand built once in the constructor.
 * The messageManager field is re-read after a reload, so later replies come from whatever instance
 * the plugin then returns.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.managers.MessageManager;

import java.sql.Connection;
import java.sql.Statement;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

public class CraftersBanAdminCommand implements CommandExecutor {

    private final CraftersBan plugin;
    private final HelpCommand helpCommand;
    /**
     * Not final because the reload branch reassigns it.
     */
    private MessageManager messageManager;

    public CraftersBanAdminCommand(CraftersBan plugin) {
        this.plugin = plugin;
        this.helpCommand = new HelpCommand(plugin);
        this.messageManager = plugin.getMessageManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the version line is shown, behind the same permission as the version
        // subcommand.
        if (args.length == 0) {
            if (!canUseHelp(sender)) {
                sender.sendMessage(messageManager.get("errors.no-permission"));
                return true;
            }
            sender.sendMessage(messageManager.get("craftersban.version", "{version}", plugin.getPluginMeta().getVersion()));
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "help":
                if (!canUseHelp(sender)) {
                    sender.sendMessage(messageManager.get("errors.no-permission"));
                    return true;
                }
                // An empty argument array is passed; HelpCommand ignores its arguments and
                // re-checks the same permissions itself.
                return helpCommand.onCommand(sender, command, label, new String[0]);

            case "reload":
                if (!sender.hasPermission("craftersban.admin.reload") && !sender.hasPermission("craftersban.admin")) {
                    sender.sendMessage(messageManager.get("errors.no-permission"));
                    return true;
                }
                // The config is reloaded before the protected-players list is logged, so the log
                // shows the freshly read list; the message and Discord managers are reloaded after
                // it.
                plugin.reloadConfig();
                plugin.getConfigManager().reload();
                plugin.getLogger().info("Protected players list: " + plugin.getConfig().getStringList("protected-players.players"));
                plugin.getMessageManager().reload();
                plugin.getDiscordManager().reload();
                // Re-read before the confirmation so that this reply and all later ones use the
                // instance the plugin now holds.
                messageManager = plugin.getMessageManager();
                sender.sendMessage(messageManager.get("craftersban.reload"));
                return true;

            case "version":
                if (!canUseHelp(sender)) {
                    sender.sendMessage(messageManager.get("errors.no-permission"));
                    return true;
                }
                sender.sendMessage(messageManager.get("craftersban.version", "{version}", plugin.getPluginMeta().getVersion()));
                return true;

            case "info":
                if (!sender.hasPermission("craftersban.admin.info") && !sender.hasPermission("craftersban.admin")) {
                    sender.sendMessage(messageManager.get("errors.no-permission"));
                    return true;
                }
                sender.sendMessage(messageManager.get("craftersban.info-header"));
                sender.sendMessage(messageManager.get("craftersban.info-version", "{version}", plugin.getPluginMeta().getVersion()));
                sender.sendMessage(messageManager.get("craftersban.info-database", "{db_type}", plugin.getConfigManager().getDatabaseType()));
                sender.sendMessage(messageManager.get("craftersban.info-online", "{online}", String.valueOf(Bukkit.getOnlinePlayers().size())));
                return true;

            case "import":
                if (!sender.hasPermission("craftersban.admin.import") && !sender.hasPermission("craftersban.admin")) {
                    sender.sendMessage(messageManager.get("errors.no-permission"));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(messageManager.get("craftersban.import-failed", "{reason}", "Usage: /craftersban import <plugin>"));
                    return true;
                }
                sender.sendMessage(messageManager.get("craftersban.import-not-found", "{plugin}", args[1]));
                return true;

            case "reset-database":
                if (!sender.hasPermission("craftersban.admin.reset") && !sender.hasPermission("craftersban.admin")) {
                    sender.sendMessage(messageManager.get("errors.no-permission"));
                    return true;
                }
                // Wiping the tables needs three things: the permission, a console sender and a
                // literal CONFIRM in any letter case; without CONFIRM only the warning and
                // instructions are printed.
                if (!(sender instanceof ConsoleCommandSender)) {
                    sender.sendMessage(messageManager.get("craftersban.reset-console-only"));
                    return true;
                }
                if (args.length < 2 || !args[1].equalsIgnoreCase("CONFIRM")) {
                    sender.sendMessage(messageManager.get("craftersban.reset-warning"));
                    sender.sendMessage(messageManager.get("craftersban.reset-confirm"));
                    return true;
                }
                // Try-with-resources closes the statement and then the connection on every path,
                // including the rethrow below.
                try (Connection connection = plugin.getDatabaseManager().getConnection();
                        Statement statement = connection.createStatement()) {
                    // The original auto-commit mode is saved and restored in finally, so the
                    // connection leaves in the mode it was obtained in.
                    boolean autoCommit = connection.getAutoCommit();
                    // With auto-commit off, the three DELETEs form one transaction: either all
                    // three tables are emptied or, after rollback, none are.
                    connection.setAutoCommit(false);
                    try {
                        statement.executeUpdate("DELETE FROM punishments");
                        statement.executeUpdate("DELETE FROM player_ips");
                        statement.executeUpdate("DELETE FROM cb_lockdown");
                        connection.commit();
                    } catch (Exception e) {
                        // The rollback undoes any DELETE that already ran, and the rethrow reaches
                        // the outer catch, so the cache is left untouched and the sender sees the
                        // database error.
                        connection.rollback();
                        throw e;
                    } finally {
                        connection.setAutoCommit(autoCommit);
                    }
                    // Runs only after a successful commit, so cached data is dropped only once the
                    // rows are gone.
                    plugin.getCacheManager().clear();
                    sender.sendMessage(messageManager.get("craftersban.reset-done"));
                } catch (Exception e) {
                    sender.sendMessage(messageManager.get("errors.database-error"));
                    plugin.getLogger().severe("Failed to reset database: " + e.getMessage());
                }
                return true;

            default:
                if (!canUseHelp(sender)) {
                    sender.sendMessage(messageManager.get("errors.no-permission"));
                    return true;
                }
                return helpCommand.onCommand(sender, command, label, new String[0]);
        }
    }

    /**
     * Shared by the no-argument, help, version and default branches; either the help node or the
     * blanket admin node grants it.
     */
    private boolean canUseHelp(CommandSender sender) {
        return sender.hasPermission("craftersban.help") || sender.hasPermission("craftersban.admin");
    }
}
