/*
 * Lifts a player's most recent active warning. The record is deactivated in the database, and only
 * after that succeeds is the removal announced to the sender, the server and staff, and passed to
 * the remote sync. Warnings are never cached, so there is no cache to clear.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.database.PlayerData;
import dev.zentetix.craftersban.managers.MessageManager;
import dev.zentetix.craftersban.models.Punishment;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UnwarnCommand implements CommandExecutor {
    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final DatabaseManager databaseManager;

    public UnwarnCommand(CraftersBan plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Usage is checked before permission, as in /unban.
        if (args.length < 1) {
            sender.sendMessage(messageManager.get("errors.usage-unwarn"));
            return true;
        }

        if (!sender.hasPermission("craftersban.unwarn")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }

        String targetArg = args[0];

        // Online player, then stored player data, then the UUID fetcher.
        Player targetOnline = Bukkit.getPlayerExact(targetArg);
        UUID targetUUID;
        if (targetOnline != null) {
            targetUUID = targetOnline.getUniqueId();
        } else {
            PlayerData data = databaseManager.getPlayerData(targetArg);
            if (data == null) {
                data = plugin.getUuidFetcher().fetch(targetArg);
            }
            if (data == null) {
                sender.sendMessage(messageManager.get("errors.player-not-found", "{player}", targetArg));
                return true;
            }
            targetUUID = data.getUuid();
        }

        Punishment warn = databaseManager.getMostRecentActiveWarn(targetUUID);
        if (warn == null) {
            sender.sendMessage(messageManager.get("errors.not-warned", "{player}", targetArg));
            return true;
        }

        try {
            databaseManager.deactivatePunishment(warn.getId(), getStaffUUID(sender), sender.getName());
        } catch (Exception e) {
            sender.sendMessage(messageManager.get("errors.database-error"));
            plugin.getLogger().severe("Error disabling warn: " + e.getMessage());
            return true;
        }

        sender.sendMessage(messageManager.get("unwarn.executor",
                "{player}", warn.getName(),
                "{id}", String.valueOf(warn.getTypeId())
        ));

        String staffMsg = messageManager.get("unwarn.staff-notify",
                "{player}", warn.getName(),
                "{staff}", sender.getName(),
                "{id}", String.valueOf(warn.getTypeId()),
                "{server}", warn.getServer(),
                "{server_online}", String.valueOf(Bukkit.getOnlinePlayers().size())
        );

        String broadcastMessage = messageManager.get("unwarn.broadcast",
                "{player}", warn.getName()
        );
        Bukkit.broadcast(plugin.getMessageManager().parseComponent(broadcastMessage));

        plugin.syncPunishmentRemoved(warn, broadcastMessage, staffMsg, "craftersban.notify", sender);

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("craftersban.notify") && !p.equals(sender)) {
                p.sendMessage(staffMsg);
            }
        }

        return true;
    }

    /**
     * Player senders are recorded under their own UUID and every other sender under one fixed
     * UUID.
     */
    private UUID getStaffUUID(CommandSender sender) {
        if (sender instanceof Player) return ((Player) sender).getUniqueId();
        return UUID.fromString("00000000-0000-0000-0000-000000000000");
    }
}
