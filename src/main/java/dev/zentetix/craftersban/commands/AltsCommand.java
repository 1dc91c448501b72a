/*
 * Lists the other accounts that have shared an IP address with a given player. The target's UUID
 * and exact name are resolved from the online player list, then from stored player data, then from
 * the plugin's UUID fetcher. The command then loads every IP recorded for that UUID, collects the
 * accounts seen on each IP, and removes the target from each list. It prints a header, one section
 * per IP with a ban tag taken from the cache, and a footer with totals. A target who is not online
 * is looked up on an async task, since the UUID fetcher may wait on a remote service; any database
 * exception is turned into a generic error message.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.database.PlayerData;
import dev.zentetix.craftersban.managers.CacheManager;
import dev.zentetix.craftersban.managers.MessageManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AltsCommand implements CommandExecutor {

    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final CacheManager cacheManager;
    private final DatabaseManager databaseManager;

    public AltsCommand(CraftersBan plugin) {
        this.plugin          = plugin;
        this.messageManager  = plugin.getMessageManager();
        this.cacheManager    = plugin.getCacheManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Usage is checked before permission, so a sender without permission who gives no argument
        // sees the usage message rather than the permission error.
        if (args.length < 1) {
            sender.sendMessage(messageManager.get("errors.usage-alts"));
            return true;
        }

        if (!sender.hasPermission("craftersban.alts")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }

        String targetName = args[0];

        // Resolve UUID — online first, then DB, then remote fetch
        Player targetOnline = Bukkit.getPlayerExact(targetName);
        UUID targetUUID;
        // This starts as the name as typed and is replaced by the online or stored capitalisation,
        // so the messages show the canonical name.
        String actualTargetName = targetName;

        if (targetOnline != null) {
            targetUUID       = targetOnline.getUniqueId();
            actualTargetName = targetOnline.getName();
        } else {
            // The command runs again on an async task, so the look-ups below never hold up the
            // server thread.
            if (Bukkit.isPrimaryThread()) {
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> onCommand(sender, command, label, args));
                return true;
            }
            PlayerData data = databaseManager.getPlayerData(targetName);
            // The remote fetcher is tried only when the database has no record; if both return
            // null, the command stops with player-not-found.
            if (data == null) data = plugin.getUuidFetcher().fetch(targetName);
            if (data == null) {
                sender.sendMessage(messageManager.get("errors.player-not-found", "{player}", targetName));
                return true;
            }
            targetUUID       = data.getUuid();
            actualTargetName = data.getName();
        }

        // All database calls below run in this block, so a failure in any of them ends at the
        // catch that sends errors.database-error.
        try {
            List<String> knownIps = databaseManager.getKnownIps(targetUUID);

            if (knownIps.isEmpty()) {
                sender.sendMessage(messageManager.get("alts.no-ips", "{player}", actualTargetName));
                return true;
            }

            // Collect alts grouped by IP
            Map<String, List<PlayerData>> altsByIp = new LinkedHashMap<>();
            // Because the total adds list sizes per IP, an account that shared two IPs with the
            // target is counted twice. The LinkedHashMap above keeps sections in the order that
            // getKnownIps returned the IPs.
            int totalAlts = 0;

            for (String ip : knownIps) {
                List<PlayerData> alts = databaseManager.getPlayersFromIp(ip);
                // Remove the queried target from the results
                alts.removeIf(alt -> alt.getUuid().equals(targetUUID));

                // An IP is kept only if accounts other than the target remain on it. For example,
                // with three known IPs where only one has two other accounts, one section is
                // printed and the total is 2.
                if (!alts.isEmpty()) {
                    altsByIp.put(ip, alts);
                    totalAlts += alts.size();
                }
            }

            // This separates a target that has IPs but no shared accounts from one with no
            // recorded IPs, which was handled earlier with alts.no-ips.
            if (altsByIp.isEmpty()) {
                sender.sendMessage(messageManager.get("alts.no-alts", "{player}", actualTargetName));
                return true;
            }

            // Header
            sender.sendMessage(messageManager.get("alts.header",
                    "{player}", actualTargetName,
                    "{total}", String.valueOf(totalAlts)));

            // Per-IP alt listing
            for (Map.Entry<String, List<PlayerData>> entry : altsByIp.entrySet()) {
                String ip = entry.getKey();
                List<PlayerData> alts = entry.getValue();

                sender.sendMessage(messageManager.get("alts.ip-header", "{ip}", ip));

                for (PlayerData alt : alts) {
                    // The banned tag comes only from the cache's active-ban lookup, with no
                    // database query per alt.
                    boolean isBanned = cacheManager.getActiveBan(alt.getUuid()).isPresent();
                    String banTag    = isBanned ? messageManager.get("alts.banned-tag") : "";

                    sender.sendMessage(messageManager.get("alts.entry",
                            "{name}", alt.getName(),
                            "{uuid}", alt.getUuid().toString(),
                            "{ban_tag}", banTag));
                }
            }

            // Footer
            sender.sendMessage(messageManager.get("alts.footer",
                    "{total_ips}", String.valueOf(altsByIp.size()),
                    "{total_alts}", String.valueOf(totalAlts)));

        } catch (Exception e) {
            // The sender gets only the generic message, and just the exception message is logged.
            sender.sendMessage(messageManager.get("errors.database-error"));
            plugin.getLogger().severe("Error querying alts: " + e.getMessage());
        }

        return true;
    }
}
