/*
 * Lifts an active ban given either a player name or an IPv4 address. The matching BAN or IPBAN
 * record is first deactivated in the database. Only after that succeeds is it removed from the
 * cache, announced to the server and staff, and passed to the remote sync.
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

public class UnbanCommand implements CommandExecutor {
    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final CacheManager cacheManager;
    private final DatabaseManager databaseManager;
    
    public UnbanCommand(CraftersBan plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
        this.cacheManager = plugin.getCacheManager();
        this.databaseManager = plugin.getDatabaseManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Usage is checked before permission, so a call with no arguments shows the usage message
        // even to senders lacking the unban permission.
        if (args.length < 1) {
            sender.sendMessage(messageManager.get("errors.usage-unban"));
            return true;
        }
        
        // Permiso
        if (!sender.hasPermission("craftersban.unban")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }
        
        String targetArg = args[0];
        boolean isIp = targetArg.matches("^((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)$");

        Punishment ban;
        if (isIp) {
            // Buscar en BD por IP
            ban = databaseManager.getActivePunishmentByIp(targetArg, PunishmentType.BAN);
            if (ban == null) {
                ban = databaseManager.getActivePunishmentByIp(targetArg, PunishmentType.IPBAN);
            }
        } else {
            // Names resolve through the online player, then stored player data, then the UUID
            // fetcher, the same order MuteCommand uses.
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
            // Buscar en BD por UUID
            ban = databaseManager.getActivePunishment(targetUUID, PunishmentType.BAN);
            if (ban == null) {
                ban = databaseManager.getActivePunishment(targetUUID, PunishmentType.IPBAN);
            }
        }
        
        // Verificar si está baneado
        if (ban == null) {
            // The raw argument, not a resolved name, fills the placeholder.
            sender.sendMessage(messageManager.get("errors.not-banned", "{player}", targetArg));
            return true;
        }
        
        // Deshabilitar el ban en BD
        try {
            // Records who lifted the ban, with non-player senders under the fixed UUID from
            // getStaffUUID.
            databaseManager.deactivatePunishment(ban.getId(), getStaffUUID(sender), sender.getName());
        } catch (Exception e) {
            sender.sendMessage(messageManager.get("errors.database-error"));
            plugin.getLogger().severe("Error disabling ban: " + e.getMessage());
            return true;
        }
        
        // Remover del cache
        if (ban.getUuid() != null) {
            cacheManager.removeActiveBan(ban.getUuid());
        }
        if (ban.getIp() != null) {
            cacheManager.removeActiveIpBan(ban.getIp());
        }
        
        // Notificar al ejecutor
        sender.sendMessage(messageManager.get("unban.executor",
                "{player}", ban.getName()
        ));
        
        // Mensaje para Staff
        String staffMsg = messageManager.get("unban.staff-notify",
                "{player}", ban.getName(),
                "{staff}", sender.getName(),
                "{server}", ban.getServer(),
                "{server_online}", String.valueOf(Bukkit.getOnlinePlayers().size())
        );

        // Broadcast al unban
        String broadcastMessage = messageManager.get("unban.broadcast",
                "{player}", ban.getName()
        );
        // There is no silent option here, so every unban is broadcast.
        Bukkit.broadcast(plugin.getMessageManager().parseComponent(broadcastMessage));

        // Sincronización remota
        plugin.syncPunishmentRemoved(ban, broadcastMessage, staffMsg, "craftersban.notify", sender);

        // Notificación local
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The executor is always skipped because they already got the executor message.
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
