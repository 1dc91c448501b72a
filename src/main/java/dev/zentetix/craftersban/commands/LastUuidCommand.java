/*
 * Handles the lastuuid command: it checks the lastuuid permission, requires one argument and
 * replies with the lastuuid.info message, filling only {player} from args[0]; extra arguments are
 * ignored and no lookup is made.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.managers.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class LastUuidCommand implements CommandExecutor {

    private final MessageManager messageManager;

    public LastUuidCommand(CraftersBan plugin) {
        this.messageManager = plugin.getMessageManager();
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
        sender.sendMessage(messageManager.get("lastuuid.info", "{player}", targetName));
        return true;
    }
}
