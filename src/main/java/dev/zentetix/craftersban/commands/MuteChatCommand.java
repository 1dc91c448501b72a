/*
 * Handles the mutechat command by checking the mutechat permission, toggling the global chat mute
 * held by the CacheManager and replying with mutechat.enabled or mutechat.disabled.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.managers.CacheManager;
import dev.zentetix.craftersban.managers.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class MuteChatCommand implements CommandExecutor {

    private final MessageManager messageManager;
    private final CacheManager cacheManager;

    public MuteChatCommand(CraftersBan plugin) {
        this.messageManager = plugin.getMessageManager();
        this.cacheManager = plugin.getCacheManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("craftersban.mutechat")) {
            sender.sendMessage(messageManager.getMessage("errors.no-permission"));
            return true;
        }

        // Arguments are never read; each call flips the mute.
        boolean muted = !cacheManager.isChatMuted();
        cacheManager.setChatMuted(muted);
        sender.sendMessage(messageManager.getMessage(muted ? "mutechat.enabled" : "mutechat.disabled"));
        return true;
    }
}
