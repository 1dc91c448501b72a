/*
 * Keeps a shadow-banned player's chat to himself: the message is not cancelled, so the sender sees
 * it as usual, but every other viewer, the console included, is removed from the event. It runs at
 * HIGHEST priority, after the mute checks (LOWEST) and the blocked-word filter (NORMAL) have had
 * their chance to cancel the message.
 */
package dev.zentetix.craftersban.listeners;

import dev.zentetix.craftersban.CraftersBan;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ShadowBanListener implements Listener {

    private final CraftersBan plugin;

    public ShadowBanListener(CraftersBan plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncChatEvent event) {
        if (!plugin.getConfigManager().isShadowBanEnabled()) return;
        Player player = event.getPlayer();
        if (!plugin.getShadowBanManager().isShadowBanned(player.getUniqueId())) return;

        event.viewers().removeIf(viewer -> !viewer.equals(player));
    }
}
