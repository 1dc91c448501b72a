/*
 * Warns a player: reads an optional silent flag, the target and a reason, resolves the target to a
 * UUID and stores an active WARN through the database manager. Only after the insert succeeds is
 * the warning announced and synced. Messages go to the target if online, to the executor,
 * optionally to the whole server, and to staff with the notify permission, and the record is
 * logged off the main thread.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.database.PlayerData;
import dev.zentetix.craftersban.managers.MessageManager;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;

import java.util.Arrays;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WarnCommand implements CommandExecutor {

    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final DatabaseManager databaseManager;

    public WarnCommand(CraftersBan plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // "-s" only counts as a flag when the sender holds the silent permission, as in /kick.
        boolean silent = false;
        int argOffset = 0;
        if (args.length > 0 && args[0].equalsIgnoreCase("-s") && sender.hasPermission("craftersban.silent")) {
            silent = true;
            argOffset = 1;
        }

        if (args.length - argOffset < 1) {
            sender.sendMessage(messageManager.get("errors.usage-warn"));
            return true;
        }

        if (!sender.hasPermission("craftersban.warn")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }

        String targetName = args[argOffset];

        if (sender instanceof Player && sender.getName().equalsIgnoreCase(targetName)) {
            sender.sendMessage(messageManager.get("errors.cannot-punish-self"));
            return true;
        }

        // Online player first, then stored player data, then the UUID fetcher, as /mute does.
        Player targetOnline = Bukkit.getPlayerExact(targetName);
        UUID targetUUID;
        String actualTargetName = targetName;
        if (targetOnline != null) {
            targetUUID = targetOnline.getUniqueId();
            actualTargetName = targetOnline.getName();
        } else {
            PlayerData data = databaseManager.getPlayerData(targetName);
            if (data == null) {
                data = plugin.getUuidFetcher().fetch(targetName);
            }
            if (data == null) {
                sender.sendMessage(messageManager.get("errors.player-not-found", "{player}", targetName));
                return true;
            }
            targetUUID = data.getUuid();
            actualTargetName = data.getName();
        }

        if (plugin.isProtected(actualTargetName, sender)) {
            return true;
        }

        // A reason that is exactly "[n]" becomes quick reason n; no words give the default reason.
        String reason = String.join(" ", Arrays.copyOfRange(args, argOffset + 1, args.length));
        if (reason.matches("\\[\\d+\\]")) {
            int quickId = Integer.parseInt(reason.replaceAll("[\\[\\]]", ""));
            String quickReason = plugin.getConfigManager().getQuickReason(quickId);
            if (quickReason == null) {
                sender.sendMessage(messageManager.get("errors.quick-reason-not-found", "{id}", String.valueOf(quickId)));
                return true;
            }
            reason = quickReason;
        }
        if (reason.isEmpty()) {
            reason = plugin.getConfigManager().getDefaultReason();
        }

        Punishment warn = new Punishment();
        warn.setUuid(targetUUID);
        warn.setName(actualTargetName);
        warn.setType(PunishmentType.WARN);
        warn.setReason(reason);
        warn.setStaffUuid(getStaffUUID(sender));
        warn.setStaffName(sender.getName());
        warn.setServer(plugin.getConfigManager().getServerName());
        // A warning has no end; it stays active until /unwarn lifts it.
        warn.setDuration(-1L);
        warn.setStart(System.currentTimeMillis());
        warn.setEnd(-1L);
        warn.setActive(true);
        warn.setSilent(silent);

        try {
            int id = databaseManager.insertPunishment(warn);
            warn.setId(id);
        } catch (Exception e) {
            sender.sendMessage(messageManager.get("errors.database-error"));
            plugin.getLogger().severe("Error inserting warn: " + e.getMessage());
            return true;
        }

        if (targetOnline != null && targetOnline.isOnline()) {
            targetOnline.sendMessage(messageManager.get("warn.player-notify",
                    "{id}", String.valueOf(warn.getTypeId()),
                    "{reason}", reason,
                    "{staff}", sender.getName()));
        }

        sender.sendMessage(messageManager.get("warn.executor",
                "{player}", actualTargetName,
                "{reason}", reason,
                "{id}", String.valueOf(warn.getTypeId())));

        String staffMsg = messageManager.get("warn.staff-notify",
                "{player}", actualTargetName,
                "{staff}", sender.getName(),
                "{reason}", reason,
                "{id}", String.valueOf(warn.getTypeId()),
                "{server}", warn.getServer(),
                "{server_online}", String.valueOf(Bukkit.getOnlinePlayers().size()));

        // Stays null for a silent warning, so the sync call then receives no broadcast text.
        String broadcastMessage = null;
        if (!silent) {
            broadcastMessage = messageManager.get("warn.broadcast",
                    "{player}", actualTargetName,
                    "{reason}", reason);
            Bukkit.broadcast(plugin.getMessageManager().parseComponent(broadcastMessage));
        }

        plugin.syncPunishmentApplied(warn, broadcastMessage, staffMsg, "craftersban.notify");

        // The executor gets the staff notice only for a silent warning.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("craftersban.notify") && (silent || !p.equals(sender))) {
                p.sendMessage(staffMsg);
            }
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> plugin.getPunishmentLogger().log(warn));
        return true;
    }

    /**
     * Players are recorded under their own UUID; every other sender shares one fixed UUID.
     */
    private UUID getStaffUUID(CommandSender sender) {
        if (sender instanceof Player) return ((Player) sender).getUniqueId();
        return UUID.fromString("00000000-0000-0000-0000-000000000000");
    }
}
