/*
 * Kicks one online player. It parses an optional silent flag, a target and a reason, then stores a
 * KICK punishment through the database manager. It then removes the player with a kick screen and
 * informs the sender, the whole server, local staff and, through the plugin's sync call, anything
 * listening beyond this server. The database insert comes first, so a failed insert leaves the
 * player connected and sends no announcements. Logging is queued last on an async task.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.managers.MessageManager;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;

import java.util.Arrays;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class KickCommand implements CommandExecutor {

    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final DatabaseManager databaseManager;

    public KickCommand(CraftersBan plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // A leading "-s" is consumed only when the sender holds the silent permission. Without it,
        // "-s" stays in args and is read as the target name, so "/kick -s Steve" looks for a
        // player literally named "-s".
        boolean silent = false;
        int argOffset = 0;

        if (args.length > 0 && args[0].equalsIgnoreCase("-s") && sender.hasPermission("craftersban.silent")) {
            silent = true;
            argOffset = 1;
        }

        // Counts only the arguments after the flag, so "/kick -s" alone is a usage error.
        if (args.length - argOffset < 1) {
            sender.sendMessage(messageManager.get("errors.usage-kick"));
            return true;
        }

        // Permission is tested after the usage check, so a sender lacking it who gives no target
        // sees the usage text instead.
        if (!sender.hasPermission("craftersban.kick")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }

        String targetName = args[argOffset];

        // Self-kick is refused by a case-insensitive name match; console and other non-player
        // senders skip this check.
        if (sender instanceof Player && sender.getName().equalsIgnoreCase(targetName)) {
            sender.sendMessage(messageManager.get("errors.cannot-punish-self"));
            return true;
        }

        Player targetOnline = Bukkit.getPlayerExact(targetName);
        if (targetOnline == null || !targetOnline.isOnline()) {
            sender.sendMessage(messageManager.get("errors.player-not-online"));
            return true;
        }

        // When isProtected returns true this method just stops and sends nothing itself.
        if (plugin.isProtected(targetOnline.getName(), sender)) {
            return true;
        }

        // Every word after the target forms the reason. "/kick Steve [3]" gives "[3]", which
        // matches the whole-string pattern and becomes quick reason 3, while "[3] spam" does not
        // match and is kept literally. No words at all give an empty string, replaced by the
        // default reason below.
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

        Punishment kick = new Punishment();
        kick.setUuid(targetOnline.getUniqueId());
        kick.setName(targetOnline.getName());
        kick.setType(PunishmentType.KICK);
        kick.setReason(reason);
        kick.setStaffUuid(getStaffUUID(sender));
        kick.setStaffName(sender.getName());
        kick.setServer(plugin.getConfigManager().getServerName());
        // A kick has zero duration and no end time, and is stored already inactive.
        kick.setDuration(0L);
        kick.setStart(System.currentTimeMillis());
        kick.setEnd(-1L);
        kick.setActive(false);
        kick.setSilent(silent);

        // The generated id is written back before any message uses the record.
        try {
            int generatedId = databaseManager.insertPunishment(kick);
            kick.setId(generatedId);
        } catch (Exception e) {
            sender.sendMessage(messageManager.get("errors.database-error"));
            plugin.getLogger().severe("Error inserting kick: " + e.getMessage());
            return true;
        }

        Component kickScreen = messageManager.getKickScreenComponent("kick", kick);
        // Kicking has to run on the main thread, so from any other thread it is scheduled there.
        // The player may disconnect in the meantime, which is why isOnline is checked again inside
        // the task.
        if (Bukkit.isPrimaryThread()) {
            if (targetOnline.isOnline()) {
                targetOnline.kick(kickScreen);
            }
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (targetOnline.isOnline()) {
                    targetOnline.kick(kickScreen);
                }
            });
        }

        sender.sendMessage(messageManager.get("kick.executor",
                "{player}", targetOnline.getName(),
                "{reason}", reason,
                "{id}", String.valueOf(kick.getTypeId())));

        String staffMessage = messageManager.get("kick.staff-notify",
                "{player}", targetOnline.getName(),
                "{staff}", sender.getName(),
                "{reason}", reason,
                "{id}", String.valueOf(kick.getTypeId()),
                "{server}", kick.getServer(),
                "{server_online}", String.valueOf(Bukkit.getOnlinePlayers().size()));

        // Stays null for a silent kick, so the sync call then receives no broadcast text.
        String broadcastMessage = null;
        if (!silent) {
            broadcastMessage = messageManager.get("kick.broadcast",
                    "{player}", targetOnline.getName(),
                    "{reason}", reason);
            Bukkit.broadcast(plugin.getMessageManager().parseComponent(broadcastMessage));
        }
        plugin.syncPunishmentApplied(kick, broadcastMessage, staffMessage, "craftersban.notify");

        // Every local holder of the notify permission gets the staff message. For a normal kick
        // the sender is skipped because the executor message already informed them, but a silent
        // kick notifies the sender too.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("craftersban.notify") && (silent || !online.equals(sender))) {
                online.sendMessage(staffMessage);
            }
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> plugin.getPunishmentLogger().log(kick));
        return true;
    }

    /**
     * Players are recorded under their own UUID; console and every other non-player sender share
     * one fixed UUID.
     */
    private UUID getStaffUUID(CommandSender sender) {
        if (sender instanceof Player) return ((Player) sender).getUniqueId();
        return UUID.fromString("00000000-0000-0000-0000-000000000000");
    }
}
