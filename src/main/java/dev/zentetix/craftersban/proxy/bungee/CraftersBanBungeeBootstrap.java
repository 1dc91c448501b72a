/*
 * Plugs the shared ProxyCoordinator into BungeeCord. onEnable builds the coordinator with a logger
 * bridge and enables it before it registers the network channel and this listener, and onDisable
 * undoes both. Backend plugin messages on the channel go through processInbound, and the bytes it
 * returns are relayed to one named server or to every other server. On each server connect the
 * coordinator's ban cache is checked, and a player's first connect also starts a background lookup
 * by UUID and IP that may later disconnect them. On disconnect the UUID is handed back to the
 * coordinator.
 */
package dev.zentetix.craftersban.proxy.bungee;

import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.network.NetworkCodec;
import dev.zentetix.craftersban.network.NetworkPayload;
import dev.zentetix.craftersban.proxy.ProxyCoordinator;
import dev.zentetix.craftersban.proxy.ProxyLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.UUID;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public class CraftersBanBungeeBootstrap extends Plugin implements Listener {
    /**
     * Null until onEnable runs; the connect and disconnect handlers return early while it is null.
     */
    private ProxyCoordinator coordinator;

    @Override
    public void onEnable() {
        // These four arguments are what the shared coordinator receives from BungeeCord: a
        // platform tag, the plugin's class loader, its data folder and a bridge to the plugin
        // logger.
        coordinator = new ProxyCoordinator(
                "BUNGEECORD",
                getClass().getClassLoader(),
                getDataFolder().toPath(),
                new ProxyLogger() {
                    @Override
                    public void info(String message) {
                        getLogger().info(message);
                    }

                    @Override
                    public void warn(String message) {
                        getLogger().warning(message);
                    }

                    @Override
                    public void error(String message, Throwable throwable) {
                        // The message goes to the plugin logger at SEVERE, and any stack trace
                        // goes to standard error, so the two can appear apart.
                        getLogger().severe(message);
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                    }
                }
        );

        try {
            coordinator.enable();
        } catch (IOException exception) {
            getLogger().severe("Failed to enable CraftersBan proxy mode: " + exception.getMessage());
            exception.printStackTrace();
            // Returning here leaves the channel and the listener unregistered, so none of the
            // handlers below ever run; onDisable still unregisters the channel and calls disable
            // on the coordinator, which already exists.
            return;
        }

        // The literal channel name is repeated in onDisable, onPluginMessage and each send, so
        // renaming it means changing all of them.
        getProxy().registerChannel("craftersban:network");
        // This class is its own listener, so its @EventHandler methods receive events only from
        // this point.
        getProxy().getPluginManager().registerListener(this, this);
    }

    @Override
    public void onDisable() {
        getProxy().unregisterChannel("craftersban:network");
        if (coordinator != null) {
            coordinator.disable();
        }
    }

    @EventHandler
    public void onPluginMessage(PluginMessageEvent event) {
        if (!"craftersban:network".equals(event.getTag())) {
            return;
        }

        // Cancelling stops BungeeCord from forwarding the raw message to the other end of the
        // connection; any relay is done explicitly below.
        event.setCancelled(true);

        // Only a backend Server may send on this channel; a message from a player's own client is
        // dropped, so it is neither recorded nor relayed.
        if (!(event.getSender() instanceof Server)) {
            return;
        }
        String originServer = ((Server) event.getSender()).getInfo().getName();
        // The origin's player count comes from the proxy's ServerInfo looked up by name, and stays
        // 0 when no server of that name is registered.
        int originServerOnline = 0;
        if (originServer != null) {
            ServerInfo originInfo = getProxy().getServerInfo(originServer);
            if (originInfo != null) {
                originServerOnline = originInfo.getPlayers().size();
            }
        }

        // processInbound gets the raw bytes, the origin name, that server's player count and the
        // whole proxy's count; a null result means nothing is relayed.
        byte[] payload = coordinator.processInbound(event.getData(), originServer, originServerOnline, getProxy().getOnlineCount());
        if (payload == null) {
            return;
        }

        // A targeted payload goes only to its server; otherwise broadcast to every server but the origin
        NetworkPayload decoded = NetworkCodec.fromBytes(payload);
        // A failed decode (null) or a blank target falls through to broadcast, while a named
        // target that is not registered here means the message is dropped, not broadcast.
        if (decoded != null && decoded.getTargetServer() != null && !decoded.getTargetServer().isBlank()) {
            ServerInfo target = getProxy().getServerInfo(decoded.getTargetServer());
            if (target != null) {
                // The true flag asks BungeeCord to queue the data when the target has no connected
                // player to carry it.
                target.sendData("craftersban:network", payload, true);
            }
            return;
        }

        for (ServerInfo serverInfo : getProxy().getServers().values()) {
            // The name match ignores case, so an origin named Lobby also skips a server named
            // lobby.
            if (originServer != null && serverInfo.getName().equalsIgnoreCase(originServer)) {
                continue;
            }
            serverInfo.sendData("craftersban:network", payload, true);
        }
    }

    @EventHandler
    public void onServerConnect(ServerConnectEvent event) {
        if (coordinator == null) {
            return;
        }

        ProxiedPlayer player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // A verified player has already passed the first-connect check, so each later server
        // switch consults only the ban cache and never repeats the lookup.
        if (coordinator.isPlayerVerified(uuid)) {
            Punishment cachedBan = coordinator.checkCachedBan(uuid);
            if (cachedBan != null) {
                event.setCancelled(true);
                player.disconnect(TextComponent.fromLegacyText(coordinator.createNetworkBanMessage(cachedBan)));
            }
            return;
        }

        coordinator.markFirstServerConnectionAttempted(uuid);

        Punishment cachedBan = coordinator.checkCachedBan(uuid);
        if (cachedBan != null) {
            event.setCancelled(true);
            // Marked verified even when banned, so any further connect event for this UUID takes
            // the cache-only branch above.
            coordinator.markPlayerVerified(uuid);
            player.disconnect(TextComponent.fromLegacyText(coordinator.createNetworkBanMessage(cachedBan)));
            return;
        }

        // Marked before the lookup starts, so a second connect event during the lookup does not
        // start another one.
        coordinator.markPlayerVerified(uuid);

        // The address is cast to InetSocketAddress; a null address gives a null IP, which is
        // passed on to findActiveNetworkBan as is.
        String ip = player.getSocketAddress() != null ?
                ((InetSocketAddress) player.getSocketAddress()).getAddress().getHostAddress() : null;

        // The lookup runs off the event thread and the connect is not cancelled, so the player
        // proceeds while it runs; a hit caches the ban so later switches are refused at once.
        getProxy().getScheduler().runAsync(this, () -> {
            Punishment punishment = coordinator.findActiveNetworkBan(uuid, ip);
            if (punishment != null && punishment.isActive() && !punishment.isExpired()) {
                coordinator.cacheBan(uuid, punishment);
                if (player.isConnected()) {
                    // The disconnect is posted as a further async task, and only if the player is
                    // still connected when the lookup ends.
                    getProxy().getScheduler().runAsync(this, () ->
                            player.disconnect(TextComponent.fromLegacyText(coordinator.createNetworkBanMessage(punishment))));
                }
            }
        });
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        if (coordinator == null) {
            return;
        }
        // Runs on every proxy disconnect and gives the coordinator the same UUID that the connect
        // handler used for its verified and cache checks.
        coordinator.removePlayer(event.getPlayer().getUniqueId());
    }
}
