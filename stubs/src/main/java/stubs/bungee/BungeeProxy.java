// Stand-in for the BungeeCord proxy: a plain ProxyServer on the real bungeecord-api, with named backend servers,
// players, registered channels, a task queue and the API's own PluginManager. What servers and players receive is
// printed; members nothing here calls throw UnsupportedOperationException.
package stubs.bungee;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeProxy extends ProxyServer {
    private final Logger logger = Logger.getLogger("BungeeProxy");
    private final File pluginsFolder;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Set<String> channels = new HashSet<>();
    private final BungeeScheduler scheduler = new BungeeScheduler();
    private final PluginManager pluginManager;

    public BungeeProxy(File pluginsFolder, List<String> serverNames) {
        this.pluginsFolder = pluginsFolder;
        int port = 25566;
        for (String name : serverNames) {
            servers.put(name, new BungeeBackend(name, new InetSocketAddress("localhost", port++)));
        }
        ProxyServer.setInstance(this);
        this.pluginManager = new PluginManager(this);
    }

    /** The named server sends a plug-in message; the player on it, if any, is the receiver. */
    public void message(String serverName, String channel, String payload) {
        BungeeBackend server = (BungeeBackend) servers.get(serverName);
        if (server == null) {
            System.err.println("Unknown server " + serverName);
            return;
        }
        ProxiedPlayer receiver = server.players.isEmpty() ? null : server.players.get(0);
        pluginManager.callEvent(new PluginMessageEvent(server, receiver, channel, payload.getBytes(StandardCharsets.UTF_8)));
    }

    /** The player's own client sends a plug-in message; the server the player is on is the receiver. */
    public void clientMessage(String playerName, String channel, String payload) {
        ProxiedPlayer player = players.get(playerName);
        if (player == null) {
            System.err.println("Unknown player " + playerName);
            return;
        }
        pluginManager.callEvent(new PluginMessageEvent(player, player.getServer(), channel, payload.getBytes(StandardCharsets.UTF_8)));
    }

    /** The player joins the proxy (when not on it yet) and connects to the server unless the event is cancelled. */
    public void connect(String name, UUID uuid, String address, String serverName) {
        ServerInfo server = servers.get(serverName);
        if (server == null) {
            System.err.println("Unknown server " + serverName);
            return;
        }
        ProxiedPlayer player = players.computeIfAbsent(name, key -> BungeePlayer.create(this, name, uuid, new InetSocketAddress(address, 0)));
        ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(player, server));
        if (!event.isCancelled() && player.isConnected()) {
            BungeePlayer.of(player).moveTo((BungeeBackend) event.getTarget());
            System.out.println("[connected " + name + "] " + event.getTarget().getName());
        }
    }

    /** The player leaves the proxy. */
    public void disconnect(String name) {
        ProxiedPlayer player = players.get(name);
        if (player != null) {
            remove(player);
        }
    }

    void remove(ProxiedPlayer player) {
        BungeePlayer.of(player).quit();
        players.remove(player.getName(), player);
        pluginManager.callEvent(new PlayerDisconnectEvent(player));
    }

    /** Runs the scheduled tasks, and those they schedule, in order. */
    public void runTasks() {
        scheduler.runTasks();
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        return MessageFormat.format(name, args);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return Collections.unmodifiableMap(servers);
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    /** Runs the remaining tasks and disables every plug-in. */
    @Override
    public void stop() {
        // Players are not kicked and the JVM keeps running, whereas BungeeCord's stop disconnects
        // every player and ends the process.
        runTasks();
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void stop(String reason) {
        // The reason is dropped, since no player is kicked here.
        stop();
    }

    @Override
    public void registerChannel(String channel) {
        channels.add(channel);
    }

    @Override
    public void unregisterChannel(String channel) {
        channels.remove(channel);
    }

    @Override
    public Collection<String> getChannels() {
        return Collections.unmodifiableSet(channels);
    }

    @Override
    public String getGameVersion() {
        return "1.21";
    }

    @Override
    public int getProtocolVersion() {
        return 767;
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return new BungeeBackend(name, address);
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        return new BungeeBackend(name, (InetSocketAddress) address);
    }

    @Override
    public CommandSender getConsole() {
        throw new UnsupportedOperationException();
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(String message) {
        // Printed once to standard output instead of being sent to each player.
        System.out.println("[broadcast] " + message);
    }

    @Override
    public void broadcast(BaseComponent... message) {
        broadcast(BaseComponent.toPlainText(message));
    }

    @Override
    public void broadcast(BaseComponent message) {
        broadcast(message.toPlainText());
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty, where BungeeCord takes the list from its configuration.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        return players.values().stream().filter(player -> player.getName().toLowerCase().startsWith(partialName.toLowerCase())).toList();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
