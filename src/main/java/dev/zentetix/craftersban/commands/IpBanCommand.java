/*
 * Applies an IP ban from a command whose target is either a dotted IPv4 address or a player name.
 * A name is resolved to a UUID and then to an address, using the live connection when the player
 * is online and the last known IP from the database otherwise. It refuses protected targets and
 * addresses that already hold an active IP ban, then reads an optional duration and a reason and
 * builds the Punishment. Only after the database insert succeeds does it cache the ban, kick
 * players on that address, send the messages and queue the log entry.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.database.PlayerData;
import dev.zentetix.craftersban.managers.CacheManager;
import dev.zentetix.craftersban.managers.MessageManager;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;
import dev.zentetix.craftersban.utils.DurationParser;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class IpBanCommand implements CommandExecutor {
    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final CacheManager cacheManager;
    private final DatabaseManager databaseManager;

    public IpBanCommand(CraftersBan plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
        this.cacheManager = plugin.getCacheManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean silent = false;
        int argOffset = 0;
        // The -s flag counts only when the sender may punish silently; without that permission it
        // stays in place and is read as the target name. argOffset shifts every later index by
        // one.
        if (args.length > 0 && args[0].equalsIgnoreCase("-s") && sender.hasPermission("craftersban.silent")) { silent = true; argOffset = 1; }
        if (args.length - argOffset < 1) { sender.sendMessage(messageManager.get("errors.usage-ipban")); return true; }
        if (!sender.hasPermission("craftersban.ban.ip")) { sender.sendMessage(messageManager.get("errors.no-permission")); return true; }

        String targetArg = args[argOffset];
        if (sender.getName().equalsIgnoreCase(targetArg)) {
            messageManager.send(sender, "errors.cannot-punish-self");
            return true;
        }
        String targetIp;
        String targetName;
        UUID targetUUID;
        // Accepts exactly four dot-separated numbers, each 0 to 255 with one to three digits, so a
        // three-part value or a part of 256 is treated as a player name.
        boolean isIpLiteral = targetArg.matches("^((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)$");

        if (isIpLiteral) {
            targetIp = targetArg;
            targetName = targetArg;
            targetUUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
        } else {
            Player targetOnline = Bukkit.getPlayerExact(targetArg);
            String resolvedName = targetArg;
            if (targetOnline != null) {
                targetUUID = targetOnline.getUniqueId();
                resolvedName = targetOnline.getName();
            } else {
                PlayerData data = databaseManager.getPlayerData(targetArg);
                if (data == null) data = plugin.getUuidFetcher().fetch(targetArg);
                if (data == null) { sender.sendMessage(messageManager.get("errors.player-not-found", "{player}", targetArg)); return true; }
                targetUUID = data.getUuid();
                resolvedName = data.getName();
            }
            // Looked up again by the resolved name, because the first online lookup used only the
            // typed name; a live address is preferred to the stored one.
            Player resolvedOnline = Bukkit.getPlayerExact(resolvedName);
            if (resolvedOnline != null && resolvedOnline.getAddress() != null) targetIp = resolvedOnline.getAddress().getAddress().getHostAddress();
            else targetIp = databaseManager.getLastKnownIp(targetUUID);
            if (targetIp == null) { sender.sendMessage(messageManager.get("errors.ip-not-found", "{player}", resolvedName)); return true; }
            targetName = resolvedName;
        }

        // Protection is checked only for named players; a bare address has no name to check.
        if (!isIpLiteral && plugin.isProtected(targetName, sender)) return true;

        Optional<Punishment> existingIpBan = cacheManager.getActiveIpBan(targetIp);
        // The cache is consulted first and the database only when the cache has nothing; either
        // result must still be active to block a new ban.
        if (existingIpBan.isEmpty()) existingIpBan = Optional.ofNullable(databaseManager.getActivePunishmentByIp(targetIp, PunishmentType.IPBAN));
        if (existingIpBan.isPresent() && existingIpBan.get().isActive()) { sender.sendMessage(messageManager.get("errors.already-banned")); return true; }

        String durationArg = args.length - argOffset >= 2 ? args[argOffset + 1] : null;
        long duration = -1;
        int reasonStart = argOffset + 1;

        if (durationArg != null) {
            long parsed = DurationParser.parse(durationArg);
            // A result of -2 means the second word is not a duration, so it becomes the first word
            // of the reason; any other result, including -1, is used as the duration. For "-s
            // Steve 7d griefing", if 7d parses, the reason starts at index 3 and reads "griefing".
            if (parsed != -2) { duration = parsed; reasonStart = argOffset + 2; }
        }

        // Runs after parsing, so a missing or unparsed duration requires the permanent permission.
        if (duration == -1 && !sender.hasPermission("craftersban.ban.permanent")) { sender.sendMessage(messageManager.get("errors.no-permanent-permission")); return true; }

        // With no words left, reasonStart equals args.length, the copied range is empty and the
        // joined reason is empty, which the default reason replaces.
        String reason = String.join(" ", Arrays.copyOfRange(args, reasonStart, args.length));
        // A reason that is exactly a bracketed number, such as [3], is swapped for configured
        // quick reason 3; an unknown number stops the command.
        if (reason.matches("\\[\\d+\\]")) {
            int quickId = Integer.parseInt(reason.replaceAll("[\\[\\]]", ""));
            String quickReason = plugin.getConfigManager().getQuickReason(quickId);
            if (quickReason == null) { sender.sendMessage(messageManager.get("errors.quick-reason-not-found", "{id}", String.valueOf(quickId))); return true; }
            reason = quickReason;
        }
        if (reason.isEmpty()) reason = plugin.getConfigManager().getDefaultReason();

        Punishment ban = new Punishment();
        ban.setUuid(targetUUID);
        ban.setName(targetName);
        ban.setIp(targetIp);
        ban.setType(duration == -1 ? PunishmentType.IPBAN : PunishmentType.TEMPIPBAN);
        ban.setReason(reason);
        ban.setStaffUuid(getStaffUUID(sender));
        ban.setStaffName(sender.getName());
        ban.setServer(plugin.getConfig().getString("server-name", "default"));
        ban.setDuration(duration);
        ban.setStart(System.currentTimeMillis());
        // The end is an absolute time in milliseconds: a one-hour ban started at t ends at t +
        // 3600000, while a permanent ban keeps -1.
        ban.setEnd(duration == -1 ? -1 : ban.getStart() + duration);
        ban.setActive(true);
        ban.setSilent(silent);

        try {
            // Inserted before any cache change or kick, so a failed insert returns early and
            // nothing is applied.
            int generatedId = databaseManager.insertPunishment(ban);
            ban.setId(generatedId);
        } catch (Exception exception) {
            sender.sendMessage(messageManager.get("errors.database-error"));
            plugin.getLogger().severe("Error inserting IP ban: " + exception.getMessage());
            return true;
        }

        cacheManager.addActiveIpBan(targetIp, ban);
        // A ban on a bare address is cached only under the address; a named ban is also cached by
        // the player's UUID.
        if (!isIpLiteral) cacheManager.addActiveBan(targetUUID, ban);

        Component kickScreen = messageManager.getKickScreenComponent(ban.isPermanent() ? "ipban" : "ipban.temp", ban);
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getAddress() == null) continue;
            String onlineIp = online.getAddress().getAddress().getHostAddress();
            if (onlineIp.equals(targetIp)) {
                // Kicks are made on the main thread; from another thread the kick is scheduled
                // there, and the player is checked again because they may leave before it runs.
                if (Bukkit.isPrimaryThread()) { if (online.isOnline()) online.kick(kickScreen); }
                else Bukkit.getScheduler().runTask(plugin, () -> { if (online.isOnline()) online.kick(kickScreen); });
            }
        }

        String durationText = duration == -1 ? messageManager.get("duration.permanent") : DurationParser.formatDuration(duration);
        String targetDisplay = isIpLiteral ? targetIp : targetName;

        sender.sendMessage(messageManager.get("ipban.executor", "{player}", targetDisplay, "{target}", targetDisplay, "{ip}", targetIp, "{duration}", durationText, "{reason}", reason, "{id}", String.valueOf(ban.getTypeId())));
        String staffMessage = messageManager.get("ipban.staff-notify", "{player}", targetDisplay, "{target}", targetDisplay, "{ip}", targetIp, "{staff}", sender.getName(), "{reason}", reason, "{duration}", durationText, "{id}", String.valueOf(ban.getTypeId()), "{server}", ban.getServer(), "{server_online}", String.valueOf(Bukkit.getOnlinePlayers().size()));
            // Stays null for a silent ban, so no broadcast text is passed to
            // syncPunishmentApplied.
            String broadcastMessage = null;
            if (!silent) {
            broadcastMessage = messageManager.get("ipban.broadcast", "{player}", targetDisplay, "{target}", targetDisplay, "{ip}", targetIp);
            Bukkit.broadcast(plugin.getMessageManager().parseComponent(broadcastMessage));
        }
        plugin.syncPunishmentApplied(ban, broadcastMessage, staffMessage, "craftersban.notify");
        for (Player online : Bukkit.getOnlinePlayers()) {
            // For a public ban the sender is skipped, having already received the executor
            // message; for a silent ban the sender is notified too.
            if (online.hasPermission("craftersban.notify") && (silent || !online.equals(sender))) {
                online.sendMessage(staffMessage);
            }
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> plugin.getPunishmentLogger().log(ban));
        return true;
    }

    /**
     * Players get their own UUID; any other sender, such as the console, gets one fixed UUID.
     */
    private UUID getStaffUUID(CommandSender sender) {
        if (sender instanceof Player) return ((Player) sender).getUniqueId();
        return UUID.fromString("00000000-0000-0000-0000-000000000000");
    }
}
