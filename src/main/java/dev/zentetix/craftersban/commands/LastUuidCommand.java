/*
 * Handles the lastuuid command: it checks the lastuuid permission, requires one argument, looks up
 * the stored player data for args[0] and replies with the lastuuid.info message ({player},
 * {uuid}); extra arguments are ignored.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.database.PlayerData;
import dev.zentetix.craftersban.managers.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class LastUuidCommand implements CommandExecutor {

    private final MessageManager messageManager;
    private final DatabaseManager databaseManager;

    public LastUuidCommand(CraftersBan plugin) {
        this.messageManager = plugin.getMessageManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("craftersban.lastuuid")) {
            sender.sendMessage(messageManager.getMessage("errors.no-permission"));
            return true;
        }
        // Permission is tested first, so an unauthorised sender never sees the usage text.
        if (args.length < 1) {
            sender.sendMessage(messageManager.get("errors.usage-lastuuid"));
            return true;
        }
        String targetName = args[0];
        PlayerData data = databaseManager.getPlayerData(targetName);
        if (data == null) {
            sender.sendMessage(messageManager.get("errors.player-not-found", "{player}", targetName));
            return true;
        }
        sender.sendMessage(messageManager.get("lastuuid.info", "{player}", data.getName(), "{uuid}", data.getUuid().toString()));
        return true;
    }
}
