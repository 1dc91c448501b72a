/*
 * Blocks commands from players without "craftersban.bypass" while either the global lockdown or
 * this server's lockdown is active, and tells them commands are disabled. The server is identified
 * by the "server-name" config value, which defaults to "Server".
 */
package dev.zentetix.craftersban.listeners;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.managers.LockdownManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class PlayerCommandListener implements Listener {

    private final CraftersBan plugin;
    private final LockdownManager lockdownManager;

    public PlayerCommandListener(CraftersBan plugin, LockdownManager lockdownManager) {
        this.plugin = plugin;
        this.lockdownManager = lockdownManager;
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (lockdownManager.isGlobalLockdown() && !event.getPlayer().hasPermission("craftersban.bypass")) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.getMessageManager().get("lockdown.commands-disabled"));
            // Returning here means a player gets only one notice when both lockdowns are active.
            return;
        }
        String serverName = plugin.getConfig().getString("server-name", "Server");
        if (lockdownManager.isServerLocked(serverName) && !event.getPlayer().hasPermission("craftersban.bypass")) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(plugin.getMessageManager().get("lockdown.commands-disabled"));
        }
    }
}
