// Stand-in for the Velocity proxy: named backend servers, players, registered channels, a task queue and the
// plug-in instances whose @Subscribe methods receive events. What the servers and players receive is printed.
package stubs.velocity;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

public class VelocityProxy implements ProxyServer, ChannelRegistrar, Scheduler {
    private final Map<String, VelocityBackend> servers = new LinkedHashMap<>();
    private final Map<String, VelocityPlayer> players = new LinkedHashMap<>();
    private final Set<ChannelIdentifier> channels = new HashSet<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final List<Object> plugins = new ArrayList<>();

    public VelocityProxy(List<String> serverNames) {
        int port = 25566;
        for (String name : serverNames) {
            servers.put(name.toLowerCase(), new VelocityBackend(name, new InetSocketAddress("localhost", port++)));
        }
    }

    public void addPlugin(Object plugin) {
        plugins.add(plugin);
    }

    /** Calls every @Subscribe method of the plug-ins that takes this event's type. */
    public <E> E fire(E event) {
        // Handlers run at once on the calling thread, in whatever order getMethods yields them and
        // ignoring the @Subscribe order, and the event itself comes back; Velocity's
        // EventManager.fire instead returns a CompletableFuture that completes once the handlers
        // have run in their post order.
        for (Object plugin : plugins) {
            for (Method method : plugin.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(plugin, event);
                    } catch (IllegalAccessException | InvocationTargetException exception) {
                        System.err.println("Could not pass " + event.getClass().getSimpleName() + " to " + plugin.getClass().getName());
                        exception.printStackTrace();
                    }
                }
            }
        }
        return event;
    }

    /** The named server sends a plug-in message on the channel; it reaches plug-ins only when the channel is registered. */
    public void message(String serverName, String channel, String payload) {
        ChannelIdentifier identifier = MinecraftChannelIdentifier.from(channel);
        VelocityBackend server = servers.get(serverName.toLowerCase());
        if (server == null || !channels.contains(identifier)) {
            System.err.println("Dropped message from " + serverName + " on " + channel);
            return;
        }
        fire(new PluginMessageEvent(server, identifier, payload.getBytes(StandardCharsets.UTF_8)));
    }

    /** The player's own client sends a plug-in message on the channel; it reaches plug-ins only when the channel is registered. */
    public void clientMessage(String playerName, String channel, String payload) {
        ChannelIdentifier identifier = MinecraftChannelIdentifier.from(channel);
        VelocityPlayer player = players.get(playerName);
        if (player == null || !channels.contains(identifier)) {
            System.err.println("Dropped message from " + playerName + " on " + channel);
            return;
        }
        fire(new PluginMessageEvent(player, identifier, payload.getBytes(StandardCharsets.UTF_8)));
    }

    /** The player joins the proxy (when not on it yet) and connects to the server unless the connection is denied. */
    public void connect(String name, UUID uuid, String address, String serverName) {
        VelocityBackend server = servers.get(serverName.toLowerCase());
        if (server == null) {
            System.err.println("Unknown server " + serverName);
            return;
        }
        VelocityPlayer player = players.computeIfAbsent(name, key -> new VelocityPlayer(this, name, uuid, new InetSocketAddress(address, 0)));
        ServerPreConnectEvent event = fire(new ServerPreConnectEvent(player, server));
        if (event.getResult().isAllowed() && player.isActive()) {
            player.moveTo((VelocityBackend) event.getResult().getServer().get());
            System.out.println("[connected " + name + "] " + player.getCurrentServer().getServerInfo().getName());
        }
    }

    /** The player leaves the proxy. */
    public void disconnect(String name) {
        VelocityPlayer player = players.get(name);
        if (player != null) {
            remove(player);
        }
    }

    void remove(VelocityPlayer player) {
        player.quit();
        players.remove(player.getUsername(), player);
        fire(new DisconnectEvent(player));
    }

    /** Runs the scheduled tasks, and those they schedule, in order. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase()));
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return new ArrayList<>(servers.values());
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public void register(ChannelIdentifier... identifiers) {
        channels.addAll(Arrays.asList(identifiers));
    }

    @Override
    public void unregister(ChannelIdentifier... identifiers) {
        channels.removeAll(Arrays.asList(identifiers));
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        // The task is queued as soon as it is scheduled and runs only when runTasks is called,
        // with no delay or repeat, and the ScheduledTask returned does nothing; Velocity runs
        // scheduled tasks on its own threads after their delay.
        return () -> {
            tasks.add(runnable);
            return new ScheduledTask() { };
        };
    }
}
