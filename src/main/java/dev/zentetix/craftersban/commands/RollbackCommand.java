/*
 * Revokes every still-active punishment a given staff member issued within a recent time window.
 * Arguments are checked on the calling thread. The staff lookup, the database query and the
 * revocations then run on a background task, and only the final count is sent back through the
 * scheduler.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.api.CraftersBanAPI;
import dev.zentetix.craftersban.database.PlayerData;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.utils.DurationParser;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RollbackCommand implements CommandExecutor {

    private final CraftersBan plugin;

    public RollbackCommand(CraftersBan plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("craftersban.rollback")) {
            sender.sendMessage(plugin.getMessageManager().get("errors.no-permission"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(plugin.getMessageManager().get("errors.usage-rollback"));
            return true;
        }

        String staffName = args[0];
        String timeStr = args[1];

        long timeToMillis = DurationParser.parse(timeStr);
        // Both the permanent (-1) and unparsable (-2) results are rejected, so the window is
        // always a finite span.
        if (timeToMillis == -1 || timeToMillis == -2) {
            sender.sendMessage(plugin.getMessageManager().get("errors.invalid-duration", "{duration}", timeStr));
            return true;
        }

        // The window is measured back from now: a parsed value of 3,600,000 ms puts the cutoff one
        // hour before the command ran.
        long cutoffTime = System.currentTimeMillis() - timeToMillis;

        sender.sendMessage(plugin.getMessageManager().get("rollback.searching", "{staff}", staffName));

        CompletableFuture.runAsync(() -> {
            // Obtener UUID del staff
            UUID staffUuid = null;
            // The staff member is resolved from online players, then stored player data, and
            // finally the literal name CONSOLE, which maps to the fixed UUID the other commands
            // record for non-player senders.
            Player onlineStaff = Bukkit.getPlayerExact(staffName);
            if (onlineStaff != null) {
                staffUuid = onlineStaff.getUniqueId();
            } else {
                PlayerData data = plugin.getDatabaseManager().getPlayerData(staffName);
                if (data != null) staffUuid = data.getUuid();
                else if (staffName.equalsIgnoreCase("CONSOLE")) staffUuid = UUID.fromString("00000000-0000-0000-0000-000000000000");
            }

            if (staffUuid == null) {
                sender.sendMessage(plugin.getMessageManager().get("errors.player-not-found", "{player}", staffName));
                return;
            }

            List<Punishment> recentPunishments = plugin.getDatabaseManager().getPunishmentsByStaff(staffUuid, cutoffTime);
            
            int revertedCount = 0;
            CraftersBanAPI api = Bukkit.getServicesManager().getRegistration(CraftersBanAPI.class).getProvider();

            // Non-player revokers are passed with a null UUID here.
            UUID revokerUuid = sender instanceof Player ? ((Player) sender).getUniqueId() : null;
            String revokerName = sender.getName();

            for (Punishment p : recentPunishments) {
                if (p.isActive()) {
                    // join() waits for each revocation in turn on this background thread, so
                    // revertedCount counts only calls that finished; inactive entries are skipped
                    // and not counted.
                    api.revokeActivePunishment(p.getUuid(), p.getType(), revokerUuid, revokerName).join();
                    revertedCount++;
                }
            }

            final int finalCount = revertedCount;
            // The completion message is handed to the main server thread through the scheduler.
            Bukkit.getScheduler().runTask(plugin, () -> {
                sender.sendMessage(plugin.getMessageManager().get("rollback.complete", "{count}", String.valueOf(finalCount), "{staff}", staffName));
            });
        }).exceptionally(ex -> {
            plugin.getLogger().severe("Error rolling back punishments: " + ex.getMessage());
            sender.sendMessage(plugin.getMessageManager().get("errors.database-error"));
            return null;
        });

        return true;
    }
}
