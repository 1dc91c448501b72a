/*
 * Lifts an active mute given either a player name or an IPv4 address. The matching MUTE or IPMUTE
 * record (timed ones included) is first deactivated in the database. Only after that succeeds is
 * it removed from the mute caches, announced to the server and staff, and passed to the remote
 * sync.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.database.PlayerData;
import dev.zentetix.craftersban.managers.CacheManager;
import dev.zentetix.craftersban.managers.MessageManager;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UnmuteCommand implements CommandExecutor {
    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final CacheManager cacheManager;
    private final DatabaseManager databaseManager;

    public UnmuteCommand(CraftersBan plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
        this.cacheManager = plugin.getCacheManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Usage is checked before permission, as in /unban.
        if (args.length < 1) {
            sender.sendMessage(messageManager.get("errors.usage-unmute"));
            return true;
        }

        if (!sender.hasPermission("craftersban.unmute")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }

        String targetArg = args[0];
        boolean isIp = targetArg.matches("^((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)$");

        Punishment mute;
        if (isIp) {
            mute = databaseManager.getActivePunishmentByIp(targetArg, PunishmentType.MUTE);
            if (mute == null) {
                mute = databaseManager.getActivePunishmentByIp(targetArg, PunishmentType.IPMUTE);
            }
        } else {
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
            mute = databaseManager.getActivePunishment(targetUUID, PunishmentType.MUTE);
            if (mute == null) {
                mute = databaseManager.getActivePunishment(targetUUID, PunishmentType.IPMUTE);
            }
        }

        if (mute == null) {
            sender.sendMessage(messageManager.get("errors.not-muted", "{player}", targetArg));
            return true;
        }

        try {
            databaseManager.deactivatePunishment(mute.getId(), getStaffUUID(sender), sender.getName());
        } catch (Exception e) {
            sender.sendMessage(messageManager.get("errors.database-error"));
            plugin.getLogger().severe("Error disabling mute: " + e.getMessage());
            return true;
        }

        // An IP mute given by name is cached under both the UUID and the address.
        if (mute.getUuid() != null) {
            cacheManager.removeActiveMute(mute.getUuid());
        }
        if (mute.getIp() != null) {
            cacheManager.removeActiveIpMute(mute.getIp());
        }

        sender.sendMessage(messageManager.get("unmute.executor",
                "{player}", mute.getName()
        ));

        String staffMsg = messageManager.get("unmute.staff-notify",
                "{player}", mute.getName(),
                "{staff}", sender.getName(),
                "{server}", mute.getServer(),
                "{server_online}", String.valueOf(Bukkit.getOnlinePlayers().size())
        );

        String broadcastMessage = messageManager.get("unmute.broadcast",
                "{player}", mute.getName()
        );
        Bukkit.broadcast(plugin.getMessageManager().parseComponent(broadcastMessage));

        plugin.syncPunishmentRemoved(mute, broadcastMessage, staffMsg, "craftersban.notify", sender);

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
