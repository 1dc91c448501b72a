/*
 * Applies an IP mute from a command whose target is either a dotted IPv4 address or a player name.
 * A name is resolved to a UUID and then to an address, using the live connection when the player
 * is online and the last known IP from the database otherwise. It refuses protected targets and
 * addresses that already hold an active IP mute, then reads an optional duration and a reason and
 * stores the Punishment. Only a successful insert leads on to caching, telling every online player
 * on that address, staff and broadcast messages, and an asynchronous log entry.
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

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class IpMuteCommand implements CommandExecutor {
    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final CacheManager cacheManager;
    private final DatabaseManager databaseManager;

    public IpMuteCommand(CraftersBan plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
        this.cacheManager = plugin.getCacheManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean silent = false;
        int argOffset = 0;
        // The -s flag is honoured only with the silent permission; without it, "-s" is read as the
        // target name and argOffset stays 0.
        if (args.length > 0 && args[0].equalsIgnoreCase("-s") && sender.hasPermission("craftersban.silent")) { silent = true; argOffset = 1; }
        if (args.length - argOffset < 1) { sender.sendMessage(messageManager.get("errors.usage-ipmute")); return true; }
        if (!sender.hasPermission("craftersban.mute.ip")) { sender.sendMessage(messageManager.get("errors.no-permission")); return true; }

        String targetArg = args[argOffset];
        if (sender.getName().equalsIgnoreCase(targetArg)) {
            messageManager.send(sender, "errors.cannot-punish-self");
            return true;
        }
        String targetIp;
        String targetName;
        UUID targetUUID;
        // Four dot-separated numbers from 0 to 255 make an address target; anything else, such as
        // a value with a part of 300, is looked up as a player.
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
            // Checked again by the resolved name so that a player found through the database who
            // is online still yields a live address rather than the stored one.
            Player online = Bukkit.getPlayerExact(resolvedName);
            if (online != null && online.getAddress() != null) targetIp = online.getAddress().getAddress().getHostAddress();
            else targetIp = databaseManager.getLastKnownIp(targetUUID);
            if (targetIp == null) { sender.sendMessage(messageManager.get("errors.ip-not-found", "{player}", resolvedName)); return true; }
            targetName = resolvedName;
        }

        // Named targets alone are checked for protection; an address has no name to check.
        if (!isIpLiteral && plugin.isProtected(targetName, sender)) return true;

        Optional<Punishment> existingIpMute = cacheManager.getActiveIpMute(targetIp);
        // The database is queried only when the cache has no entry, and a found mute blocks this
        // one only while it is active.
        if (existingIpMute.isEmpty()) existingIpMute = Optional.ofNullable(databaseManager.getActivePunishmentByIp(targetIp, PunishmentType.IPMUTE));
        if (existingIpMute.isPresent() && existingIpMute.get().isActive()) { sender.sendMessage(messageManager.get("errors.already-muted")); return true; }

        String durationArg = args.length - argOffset >= 2 ? args[argOffset + 1] : null;
        long duration = -1;
        int reasonStart = argOffset + 1;

        if (durationArg != null) {
            long parsed = DurationParser.parse(durationArg);
            // -2 marks the second word as not a duration, leaving it at the start of the reason;
            // any other value becomes the duration and the reason moves one word right. "Alex 1h
            // spam" gives reasonStart 2 if 1h parses, otherwise 1.
            if (parsed != -2) { duration = parsed; reasonStart = argOffset + 2; }
        }

        // Checked after parsing, so any target without a usable duration needs the permanent
        // permission.
        if (duration == -1 && !sender.hasPermission("craftersban.mute.permanent")) { sender.sendMessage(messageManager.get("errors.no-permanent-permission")); return true; }

        // An empty tail of arguments joins to an empty string, which is replaced by the default
        // reason.
        String reason = String.join(" ", Arrays.copyOfRange(args, reasonStart, args.length));
        // Only a reason that is wholly a bracketed number, like [12], selects configured quick
        // reason 12; a missing entry stops the command.
        if (reason.matches("\\[\\d+\\]")) {
            int quickId = Integer.parseInt(reason.replaceAll("[\\[\\]]", ""));
            String quickReason = plugin.getConfigManager().getQuickReason(quickId);
            if (quickReason == null) { sender.sendMessage(messageManager.get("errors.quick-reason-not-found", "{id}", String.valueOf(quickId))); return true; }
            reason = quickReason;
        }
        if (reason.isEmpty()) reason = plugin.getConfigManager().getDefaultReason();

        Punishment mute = new Punishment();
        mute.setUuid(targetUUID);
        mute.setName(targetName);
        mute.setIp(targetIp);
        mute.setType(duration == -1 ? PunishmentType.IPMUTE : PunishmentType.TEMPIPMUTE);
        mute.setReason(reason);
        mute.setStaffUuid(getStaffUUID(sender));
        mute.setStaffName(sender.getName());
        mute.setServer(plugin.getConfig().getString("server-name", "default"));
        mute.setDuration(duration);
        mute.setStart(System.currentTimeMillis());
        // Start plus duration in milliseconds, so a 30-minute mute begun at t ends at t + 1800000;
        // permanent mutes store -1.
        mute.setEnd(duration == -1 ? -1 : mute.getStart() + duration);
        mute.setActive(true);
        mute.setSilent(silent);

        try {
            // The insert comes first, so on failure the method returns before any cache update or
            // notification.
            int generatedId = databaseManager.insertPunishment(mute);
            mute.setId(generatedId);
        } catch (Exception exception) {
            sender.sendMessage(messageManager.get("errors.database-error"));
            plugin.getLogger().severe("Error inserting IP mute: " + exception.getMessage());
            return true;
        }

        cacheManager.addActiveIpMute(targetIp, mute);
        // Address-only mutes go only into the IP cache; named mutes are also cached under the
        // player's UUID.
        if (!isIpLiteral) cacheManager.addActiveMute(targetUUID, mute);

        String durationText = duration == -1 ? messageManager.get("duration.permanent") : DurationParser.formatDuration(duration);
        // Every online player whose connection address equals the muted one is told the reason,
        // duration and staff name, not only the named target.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getAddress() == null) continue;
            String onlineIp = online.getAddress().getAddress().getHostAddress();
            if (onlineIp.equals(targetIp)) online.sendMessage(messageManager.get("ipmute.player-notify", "{reason}", reason, "{duration}", durationText, "{staff}", sender.getName()));
        }

        String targetDisplay = isIpLiteral ? targetIp : targetName;
        sender.sendMessage(messageManager.get("ipmute.executor", "{player}", targetDisplay, "{target}", targetDisplay, "{ip}", targetIp, "{reason}", reason, "{duration}", durationText, "{id}", String.valueOf(mute.getTypeId())));
        String staffMessage = messageManager.get("ipmute.staff-notify", "{player}", targetDisplay, "{target}", targetDisplay, "{ip}", targetIp, "{staff}", sender.getName(), "{reason}", reason, "{duration}", durationText, "{id}", String.valueOf(mute.getTypeId()), "{server}", mute.getServer(), "{server_online}", String.valueOf(Bukkit.getOnlinePlayers().size()));
            // Left null when silent, so syncPunishmentApplied gets no broadcast text.
            String broadcastMessage = null;
            if (!silent) {
            broadcastMessage = messageManager.get("ipmute.broadcast", "{player}", targetDisplay, "{target}", targetDisplay, "{ip}", targetIp);
            Bukkit.broadcast(plugin.getMessageManager().parseComponent(broadcastMessage));
        }
        plugin.syncPunishmentApplied(mute, broadcastMessage, staffMessage, "craftersban.notify");
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Public mutes skip the sender, who already saw the executor line; silent ones include
            // the sender.
            if (online.hasPermission("craftersban.notify") && (silent || !online.equals(sender))) {
                online.sendMessage(staffMessage);
            }
        }

        // The log entry is written on another thread once all messages have been sent.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> plugin.getPunishmentLogger().log(mute));
        return true;
    }

    /**
     * Players get their own UUID; every other sender shares one fixed UUID.
     */
    private UUID getStaffUUID(CommandSender sender) {
        if (sender instanceof Player) return ((Player) sender).getUniqueId();
        return UUID.fromString("00000000-0000-0000-0000-000000000000");
    }
}
