/*
 * Handles the mutechat command by checking the mutechat permission and replying with the
 * mutechat.toggled message; the shown code keeps no mute state and changes nothing else.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.managers.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class MuteChatCommand implements CommandExecutor {

    private final MessageManager messageManager;

    public MuteChatCommand(CraftersBan plugin) {
        this.messageManager = plugin.getMessageManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("craftersban.mutechat")) {
            sender.sendMessage(messageManager.getMessage("errors.no-permission"));
            return true;
        }

        // Sent to every permitted sender regardless of arguments, which are never read.
        sender.sendMessage(messageManager.getMessage("mutechat.toggled"));
        return true;
    }
}
