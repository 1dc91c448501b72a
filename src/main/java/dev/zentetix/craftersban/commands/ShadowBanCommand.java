/*
 * Toggles a player's shadow ban when the shadow-ban module of modules.yml is enabled, and replies
 * which way it went. The state lives only in ShadowBanManager's in-memory set, so it is neither
 * stored in the database nor announced; ShadowBanListener then keeps that player's chat to himself.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.PlayerData;
import dev.zentetix.craftersban.managers.MessageManager;
import dev.zentetix.craftersban.managers.ShadowBanManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ShadowBanCommand implements CommandExecutor {

    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final ShadowBanManager shadowBanManager;

    public ShadowBanCommand(CraftersBan plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
        this.shadowBanManager = plugin.getShadowBanManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(messageManager.getMessage("errors.usage-shadowban"));
            return true;
        }

        if (!sender.hasPermission("craftersban.shadowban")) {
            sender.sendMessage(messageManager.getMessage("errors.no-permission"));
            return true;
        }

        if (!plugin.getConfigManager().isShadowBanEnabled()) {
            sender.sendMessage(messageManager.getMessage("shadowban.disabled"));
            return true;
        }

        // Online player, then stored player data, then the UUID fetcher.
        String targetName = args[0];
        Player targetOnline = Bukkit.getPlayerExact(targetName);
        UUID targetUUID;
        if (targetOnline != null) {
            targetUUID = targetOnline.getUniqueId();
            targetName = targetOnline.getName();
        } else {
            PlayerData data = plugin.getDatabaseManager().getPlayerData(targetName);
            if (data == null) {
                data = plugin.getUuidFetcher().fetch(targetName);
            }
            if (data == null) {
                sender.sendMessage(messageManager.get("errors.player-not-found", "{player}", targetName));
                return true;
            }
            targetUUID = data.getUuid();
            targetName = data.getName();
        }

        // addShadowBan returns false when the player was already shadow banned, which lifts it.
        if (shadowBanManager.addShadowBan(targetUUID)) {
            sender.sendMessage(messageManager.get("shadowban.added", "{player}", targetName));
        } else {
            shadowBanManager.removeShadowBan(targetUUID);
            sender.sendMessage(messageManager.get("shadowban.removed", "{player}", targetName));
        }
        return true;
    }
}
