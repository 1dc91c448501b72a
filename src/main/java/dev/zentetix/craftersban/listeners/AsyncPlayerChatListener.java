/*
 * Cancels chat messages that contain any blocked word from the "chat-filter.blocked-words" config
 * list, re-reading the list on every chat event. Matching is a case-insensitive substring test on
 * the plain-text form of the message.
 */
package dev.zentetix.craftersban.listeners;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.managers.CacheManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class AsyncPlayerChatListener implements Listener {

    private final CraftersBan plugin;

    public AsyncPlayerChatListener(CraftersBan plugin, CacheManager cacheManager) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerChat(AsyncChatEvent event) {
        List<String> blockedWordsList = plugin.getConfig().getStringList("chat-filter.blocked-words");
        // A missing or empty config list comes back as an empty list, so filtering is skipped.
        if (blockedWordsList.isEmpty()) return;

        String message = PlainTextComponentSerializer.plainText().serialize(event.message()).toLowerCase();
        
        for (String word : blockedWordsList) {
            // Empty entries are skipped because contains("") is always true and would block every
            // message. A substring match means "bad" also blocks "badge".
            if (!word.isEmpty() && message.contains(word.toLowerCase())) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(plugin.getMessageManager().get("mutechat.blocked"));
                // Stop at the first match so the player gets a single notice.
                return;
            }
        }
    }
}
