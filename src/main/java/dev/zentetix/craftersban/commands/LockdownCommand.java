/*
 * Turns a per-server lockdown on or off. The current state is read from the cache manager under
 * the configured server name, and the arguments choose the new state. Enabling updates the cache
 * and the lockdown manager, announces, syncs, then kicks every player without the bypass
 * permission on a later main-thread task. Disabling clears both stores and announces the change.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.managers.CacheManager;
import dev.zentetix.craftersban.managers.LockdownManager;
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

public class LockdownCommand implements CommandExecutor {
    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final CacheManager cacheManager;
    private final LockdownManager lockdownManager;

    public LockdownCommand(CraftersBan plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
        this.cacheManager = plugin.getCacheManager();
        this.lockdownManager = plugin.getLockdownManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("craftersban.lockdown")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }

        // This one name keys the cache check, the lockdown manager and the sync, and falls back to
        // "Server" when the config has no server-name.
        String serverName = plugin.getConfig().getString("server-name", "Server");
        boolean currentlyLocked = cacheManager.isLockdownActive(serverName);
        String staffName = sender.getName();

        boolean enabling;
        // No argument, or an unrecognised one, toggles the state, while "on" and "off" set it
        // explicitly. For example, "/lockdown on" while already locked reaches the already-enabled
        // reply below and changes nothing.
        if (args.length == 0) {
            enabling = !currentlyLocked;
        } else {
            enabling = switch (args[0].toLowerCase()) {
                case "on" -> true;
                case "off" -> false;
                default -> !currentlyLocked;
            };
        }

        if (enabling == currentlyLocked) {
            sender.sendMessage(enabling ? messageManager.get("lockdown.already-enabled") : messageManager.get("lockdown.already-disabled"));
            return true;
        }

        if (enabling) {
            // The reason is every word after the first argument, so "/lockdown on server update"
            // gives "server update". With one argument or none it falls back to the configured
            // default reason, then to "Maintenance".
            String reason = (args.length > 1) ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : plugin.getConfig().getString("punishments.default-reason", "Maintenance");

            cacheManager.setLockdownActive(serverName, true);
            lockdownManager.lockServer(serverName);
            lockdownManager.setLockdownReason(serverName, reason);
            lockdownManager.setLockdownStaff(serverName, staffName);

            String broadcastMessage = messageManager.get("lockdown.enabled", "{reason}", reason, "{staff}", staffName);
            String staffMessage = messageManager.get("lockdown.staff-notify",
                    "{reason}", reason, "{staff}", staffName, "{server}", serverName,
                    "{server_online}", String.valueOf(Bukkit.getOnlinePlayers().size()));

            Bukkit.broadcast(plugin.getMessageManager().parseComponent(broadcastMessage));
            plugin.syncLockdownToggle(true, reason, sender, broadcastMessage, staffMessage, "craftersban.notify");

            // The kicks run as a scheduled main-thread task after this command returns, so the
            // broadcast and sync above always go out first.
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    // The sender is never kicked, even without the bypass permission; for a
                    // console sender the equals test matches no player.
                    if (!online.hasPermission("craftersban.lockdown.bypass") && !online.equals(sender)) {
                        // This LOCKDOWN record only feeds the kick screen; nothing in this method
                        // stores it.
                        Punishment lockdownPunishment = new Punishment();
                        lockdownPunishment.setName(online.getName());
                        lockdownPunishment.setUuid(online.getUniqueId());
                        lockdownPunishment.setStaffName(staffName);
                        lockdownPunishment.setStaffUuid(sender instanceof Player ? ((Player) sender).getUniqueId() : UUID.fromString("00000000-0000-0000-0000-000000000000"));
                        lockdownPunishment.setReason(reason);
                        lockdownPunishment.setServer(serverName);
                        lockdownPunishment.setType(PunishmentType.LOCKDOWN);
                        lockdownPunishment.setStart(System.currentTimeMillis());
                        lockdownPunishment.setEnd(-1L);
                        lockdownPunishment.setDuration(-1L);
                        lockdownPunishment.setActive(true);

                        if (online.isOnline()) {
                            online.kick(messageManager.getKickScreenComponent("lockdown", lockdownPunishment));
                        }
                    }
                }
            });
        } else {
            cacheManager.setLockdownActive(serverName, false);
            lockdownManager.unlockServer(serverName);
            String broadcastMessage = messageManager.get("lockdown.disabled", "{staff}", staffName);
            String staffMessage = messageManager.get("lockdown.staff-notify-disabled", "{staff}", staffName, "{server}", serverName, "{server_online}", String.valueOf(Bukkit.getOnlinePlayers().size()));

            Bukkit.broadcast(plugin.getMessageManager().parseComponent(broadcastMessage));
            // Disabling passes an empty reason to the sync.
            plugin.syncLockdownToggle(false, "", sender, broadcastMessage, staffMessage, "craftersban.notify");
        }

        return true;
    }
}
