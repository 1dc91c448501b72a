/*
 * Plugs the shared ProxyCoordinator into Velocity. The injected constructor keeps the proxy,
 * logger and data directory and builds the channel identifier once. onProxyInitialize creates and
 * enables the coordinator and registers the channel, and onProxyShutdown undoes both. Plugin
 * messages from backend servers go through processInbound, and the returned bytes are sent to a
 * named target or to every other server. ServerPreConnectEvent denies players whose ban is cached,
 * and an unverified player's first connect also schedules a lookup by UUID and IP that may
 * disconnect them later.
 */
package dev.zentetix.craftersban.proxy.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.network.NetworkCodec;
import dev.zentetix.craftersban.network.NetworkPayload;
import dev.zentetix.craftersban.proxy.ProxyCoordinator;
import dev.zentetix.craftersban.proxy.ProxyLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;

@Plugin(
        id = "craftersban",
        name = "CraftersBan",
        version = "12.0.0",
        authors = {"ExampleDev"}
)
public class CraftersBanVelocityBootstrap {
    private final ProxyServer proxyServer;
    private final Logger logger;
    private final Path dataDirectory;
    // A single identifier instance serves for registration, matching incoming messages, sending
    // and unregistering, so the channel name appears only in the constructor.
    private final ChannelIdentifier channelIdentifier;

    // Set in onProxyInitialize; the connect and disconnect handlers return early while it is null.
    private ProxyCoordinator coordinator;

    @Inject
    public CraftersBanVelocityBootstrap(ProxyServer proxyServer, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxyServer = proxyServer;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.channelIdentifier = MinecraftChannelIdentifier.from("craftersban:network");
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        coordinator = new ProxyCoordinator(
                "VELOCITY",
                getClass().getClassLoader(),
                dataDirectory,
                new ProxyLogger() {
                    @Override
                    public void info(String message) {
                        logger.info(message);
                    }

                    @Override
                    public void warn(String message) {
                        logger.warn(message);
                    }

                    @Override
                    public void error(String message, Throwable throwable) {
                        logger.error(message, throwable);
                    }
                }
        );

        try {
            coordinator.enable();
        } catch (IOException exception) {
            logger.error("Failed to enable CraftersBan proxy mode", exception);
            // On failure the channel stays unregistered, but the class is still a subscribed
            // listener and coordinator keeps the instance created above.
            return;
        }

        proxyServer.getChannelRegistrar().register(channelIdentifier);
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        if (!channelIdentifier.equals(event.getIdentifier())) {
            return;
        }

        // Marking the result handled stops Velocity from forwarding the message to the other side;
        // relaying is done explicitly below.
        event.setResult(PluginMessageEvent.ForwardResult.handled());

        // Only a backend server may send on this channel; a message from a player's own client is
        // dropped, so it is neither recorded nor relayed.
        if (!(event.getSource() instanceof ServerConnection)) {
            return;
        }
        String originServer = ((ServerConnection) event.getSource()).getServerInfo().getName();
        // The origin's count comes from the registered server of that name, or 0 if none is found;
        // networkOnline counts every player on the proxy.
        int originServerOnline = originServer != null ?
                proxyServer.getServer(originServer)
                        .map(server -> server.getPlayersConnected().size())
                        .orElse(0) : 0;
        int networkOnline = proxyServer.getAllPlayers().size();

        // A null return from processInbound means the message is consumed with nothing to relay.
        byte[] payload = coordinator.processInbound(event.getData(), originServer, originServerOnline, networkOnline);
        if (payload == null) {
            return;
        }

        // A targeted payload goes only to its server; otherwise broadcast to every server but the origin
        NetworkPayload decoded = NetworkCodec.fromBytes(payload);
        // A failed decode or a blank target falls through to broadcast; a named target not
        // registered on this proxy means the message is dropped.
        if (decoded != null && decoded.getTargetServer() != null && !decoded.getTargetServer().isBlank()) {
            Optional<RegisteredServer> target = proxyServer.getServer(decoded.getTargetServer());
            target.ifPresent(server -> server.sendPluginMessage(channelIdentifier, payload));
            return;
        }

        for (RegisteredServer server : proxyServer.getAllServers()) {
            // A case-insensitive match, so the origin is skipped even if the names differ only in
            // case.
            if (originServer != null && server.getServerInfo().getName().equalsIgnoreCase(originServer)) {
                continue;
            }
            // The boolean that sendPluginMessage returns is ignored, so a server the message
            // cannot currently reach is skipped without notice.
            server.sendPluginMessage(channelIdentifier, payload);
        }
    }

    @Subscribe
    public void onServerPreConnect(ServerPreConnectEvent event) {
        if (coordinator == null) {
            return;
        }

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // A verified UUID has already had its first-connect check, so later server switches
        // consult only the ban cache.
        if (coordinator.isPlayerVerified(uuid)) {
            Punishment cachedBan = coordinator.checkCachedBan(uuid);
            if (cachedBan != null) {
                // Denying the result keeps the player off the target server, and the disconnect
                // then removes them from the proxy too.
                event.setResult(ServerPreConnectEvent.ServerResult.denied());
                player.disconnect(LegacyComponentSerializer.legacySection().deserialize(
                        coordinator.createNetworkBanMessage(cachedBan)
                ));
            }
            return;
        }

        coordinator.markFirstServerConnectionAttempted(uuid);

        Punishment cachedBan = coordinator.checkCachedBan(uuid);
        if (cachedBan != null) {
            // Verified even when banned, so any later pre-connect for this UUID takes the
            // cache-only branch above.
            coordinator.markPlayerVerified(uuid);
            event.setResult(ServerPreConnectEvent.ServerResult.denied());
            player.disconnect(LegacyComponentSerializer.legacySection().deserialize(
                    coordinator.createNetworkBanMessage(cachedBan)
            ));
            return;
        }

        // Marked before scheduling, so another pre-connect during the lookup does not schedule a
        // second one.
        coordinator.markPlayerVerified(uuid);

        String ip = null;
        // A remote address that is not an InetSocketAddress leaves ip null, which
        // findActiveNetworkBan receives as is.
        if (player.getRemoteAddress() instanceof InetSocketAddress) {
            ip = ((InetSocketAddress) player.getRemoteAddress()).getAddress().getHostAddress();
        }

        // Copied into an effectively final variable, because the lambda below cannot capture ip,
        // which is reassigned.
        String finalIp = ip;
        // The task runs off the event thread while the connection is allowed to proceed; a hit
        // caches the ban so the next switch is denied synchronously.
        proxyServer.getScheduler().buildTask(this, () -> {
            Punishment punishment = coordinator.findActiveNetworkBan(uuid, finalIp);
            // Only a punishment that is active and not expired leads to caching and the
            // disconnect.
            if (punishment != null && punishment.isActive() && !punishment.isExpired()) {
                coordinator.cacheBan(uuid, punishment);
                // Checked again when the lookup ends, so a player who left during it is not sent a
                // disconnect.
                if (player.isActive()) {
                    proxyServer.getScheduler().buildTask(this, () -> player.disconnect(LegacyComponentSerializer.legacySection()
                            .deserialize(coordinator.createNetworkBanMessage(punishment)))).schedule();
                }
            }
        }).schedule();
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        if (coordinator == null) {
            return;
        }
        // Runs on every proxy disconnect and gives the coordinator the same UUID that the
        // pre-connect handler used for its verified and ban-cache checks.
        coordinator.removePlayer(event.getPlayer().getUniqueId());
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // The channel is unregistered whether or not initialization succeeded, and the coordinator
        // is disabled whenever it was created.
        proxyServer.getChannelRegistrar().unregister(channelIdentifier);
        if (coordinator != null) {
            coordinator.disable();
        }
    }
}
