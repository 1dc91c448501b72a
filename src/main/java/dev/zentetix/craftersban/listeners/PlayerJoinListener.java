/*
 * On join: records the player's name and address, loads the player's active mute and the address's
 * active IP mute from the database into the cache (chat enforcement reads only the cache), and
 * hands the player to the network bridge so messages queued while nobody was online go out.
 */
package dev.zentetix.craftersban.listeners;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private final CraftersBan plugin;
    private final DatabaseManager databaseManager;

    public PlayerJoinListener(CraftersBan plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        String ip = player.getAddress().getAddress().getHostAddress();

        plugin.getBackendNetworkBridge().flushPendingMessages(player);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            databaseManager.upsertPlayerIp(uuid, name, ip);
            Punishment mute = databaseManager.getActivePunishment(uuid, PunishmentType.MUTE);
            if (mute != null) plugin.getCacheManager().addActiveMute(uuid, mute);
            Punishment ipMute = databaseManager.getActivePunishmentByIp(ip, PunishmentType.IPMUTE);
            if (ipMute != null) plugin.getCacheManager().addActiveIpMute(ip, ipMute);
        });
    }
}
