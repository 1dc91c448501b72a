// Stand-in for a Paper server: plain and in memory; loads plugins through plugin.yml and plays the console and players from text lines.
package stubs.paper;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Lines: a console command line, or `join <name> <address> [op]`, `quit <name>`, `perm <name> <permission>`,
 * `as <name> <command line>`, `chat <name> <text>`, `tab <name|console> <command line>`, `click <name> <slot>`,
 * `network <json>` (a craftersban:network message arrives), `wait <seconds>`. Each line returns once the
 * main-thread tasks it queued and the async work it started have finished. Plugin loggers write to stderr.
 */
public final class StandInServer implements Server, PluginManager, ServicesManager, Messenger {
    static final String NETWORK_CHANNEL = "craftersban:network";
    private static final long SETTLE_TIMEOUT_MS = 60_000;

    static {
        // CompletableFuture's async stages run on the common pool only when its parallelism is
        // above 1; on a 2-core machine they would get a thread each, which settle() cannot see.
        if (System.getProperty("java.util.concurrent.ForkJoinPool.common.parallelism") == null) {
            System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "4");
        }
    }

    private final File serverDir;
    private final Logger logger = Logger.getAnonymousLogger();
    private final List<String> output = new ArrayList<>();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInConsole console = new StandInConsole(this);
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, StandInPlayer> known = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> granted = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> services = new ConcurrentHashMap<>();
    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();
    private volatile Thread mainThread = Thread.currentThread();
    private volatile boolean onlineMode = Boolean.getBoolean("online-mode");

    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {}

    public StandInServer(File serverDir) {
        this.serverDir = serverDir;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String who = r.getLoggerName() != null ? "[" + r.getLoggerName() + "] " : "";
                StringBuilder line = new StringBuilder("[log] " + r.getLevel() + " " + who + r.getMessage());
                if (r.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append('\n').append(trace);
                }
                System.err.println(line);
            }
            @Override public void flush() { System.err.flush(); }
            @Override public void close() {}
        });
        Bukkit.setServer(this);
    }

    // ---- the API the starts and tests use ----

    /** Reads plugin.yml from the loader, makes the main class and its commands; data folder serverDir/plugins/<name>. */
    public JavaPlugin load(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml on that class loader");
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> own = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
                String name = e.getKey().toLowerCase(Locale.ROOT);
                PluginCommand command = new PluginCommand(name, plugin);
                Map<String, Object> props = e.getValue();
                if (props.get("usage") != null) command.setUsage(props.get("usage").toString());
                if (props.get("permission") != null) command.setPermission(props.get("permission").toString());
                Object aliases = props.get("aliases");
                List<String> list = new ArrayList<>();
                if (aliases instanceof List<?> l) l.forEach(a -> list.add(a.toString().toLowerCase(Locale.ROOT)));
                else if (aliases != null) list.add(aliases.toString().toLowerCase(Locale.ROOT));
                command.setAliases(list);
                own.put(name, command);
                commands.putIfAbsent(name, command);
                commands.put(description.getName().toLowerCase(Locale.ROOT) + ":" + name, command);
                for (String alias : list) commands.putIfAbsent(alias, command);
            }
            plugin.init(this, description, new File(new File(serverDir, "plugins"), description.getName()), loader, own);
            plugins.add(plugin);
            plugin.onLoad();
            return plugin;
        } catch (IOException | ReflectiveOperationException | InvalidDescriptionException e) {
            throw new IllegalStateException("Could not load plugin: " + e.getMessage(), e);
        }
    }

    /** Loads a plugin jar, on a class loader that sees the server's classes but not the proxies' APIs. */
    public JavaPlugin loadJar(File jar) {
        ClassLoader host = new ClassLoader(StandInServer.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.velocitypowered.") || name.startsWith("net.md_5.bungee.api.plugin.")
                        || name.startsWith("stubs.velocity.") || name.startsWith("stubs.bungee.")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, host) {
                @Override
                public URL getResource(String name) {
                    URL own = findResource(name);
                    return own != null ? own : super.getResource(name);
                }
            };
            return load(loader);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + jar, e);
        }
    }

    public void enable(JavaPlugin p) {
        enablePlugin(p);
        settle();
    }

    public void disable(JavaPlugin p) {
        disablePlugin(p);
        settle();
    }

    /** The lines printed since the last call. */
    public List<String> takeOutput() {
        synchronized (output) {
            List<String> lines = new ArrayList<>(output);
            output.clear();
            return lines;
        }
    }

    public void shutdown() {
        mainThread = Thread.currentThread();
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (JavaPlugin p : reversed) disablePlugin(p);
        settle();
        scheduler.shutdown();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    public void setOnlineMode(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }

    public void line(String line) {
        mainThread = Thread.currentThread();
        String text = line.stripLeading().replace("\r", "");
        if (text.isBlank() || text.startsWith("#")) return;
        String[] w = text.split(" ", 3);
        try {
            switch (w[0]) {
                case "join" -> join(w[1], w[2].trim().split(" ")[0], w[2].trim().endsWith(" op"));
                case "quit" -> remove(online(w[1]));
                case "perm" -> granted(w[1]).add(w[2].trim());
                case "as" -> playerCommand(online(w[1]), w[2]);
                case "chat" -> chat(online(w[1]), w[2]);
                case "tab" -> tab(w[1].equalsIgnoreCase("console") ? console : online(w[1]), w[2]);
                case "click" -> click(online(w[1]), Integer.parseInt(w[2].trim()));
                case "network" -> network(text.substring("network".length()).trim());
                case "wait" -> scheduler.advance(Math.round(Double.parseDouble(w[1].trim()) * 20));
                default -> dispatchCommand(console, text.strip());
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            logger.warning("Cannot take line '" + text + "': " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        settle();
    }

    // ---- the lines ----

    private void join(String name, String address, boolean op) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        if (!address.matches("[0-9.]+|[0-9a-fA-F:]+")) throw new IllegalArgumentException("not an IP address: " + address);
        InetAddress ip;
        try {
            ip = InetAddress.getByName(address);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        // The offline-mode UUID is used even when getOnlineMode() is true, whereas a Paper server
        // in online mode gives players their account UUIDs.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, uuid, new InetSocketAddress(ip, 50000 + known.size()), op);
        PlayerLoginEvent login = new PlayerLoginEvent(player, "localhost", ip);
        callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print("[refused " + name + "] ", plain(login.kickMessage()));
            return;
        }
        player.online = true;
        players.add(player);
        // The join message of this event is never shown to anyone, and neither is the quit message
        // in remove. Paper broadcasts these messages to the online players after the event.
        callEvent(new PlayerJoinEvent(player, Component.text(name + " joined the game")));
        known.put(uuid, player);
    }

    /** A player leaves (quit or kick). */
    void remove(StandInPlayer player) {
        if (!players.remove(player)) return;
        player.online = false;
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player, Component.text(player.getName() + " left the game")));
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = (StandInPlayer) getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void playerCommand(StandInPlayer player, String commandLine) {
        String typed = commandLine.startsWith("/") ? commandLine : "/" + commandLine;
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, typed);
        callEvent(event);
        if (event.isCancelled()) return;
        dispatchCommand(player, event.getMessage().substring(1));
    }

    private void chat(StandInPlayer player, String text) {
        scheduler.runAsyncWork(() -> {
            Set<Audience> viewers = new LinkedHashSet<>(players);
            viewers.add(console);
            Component message = Component.text(text);
            AsyncChatEvent event = new AsyncChatEvent(true, player, viewers, ChatRenderer.defaultRenderer(), message, message, null);
            callEvent(event);
            if (event.isCancelled()) return;
            for (Audience viewer : event.viewers()) {
                String name = viewer instanceof ConsoleCommandSender ? "console" : ((CommandSender) viewer).getName();
                print("[chat to " + name + "] ", plain(event.renderer().render(player, player.displayName(), event.message(), viewer)));
            }
        });
    }

    private void tab(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        List<String> suggestions = new ArrayList<>();
        if (parts.length == 1) {
            for (String label : commands.keySet()) if (label.startsWith(parts[0].toLowerCase(Locale.ROOT))) suggestions.add(label);
            Collections.sort(suggestions);
        } else {
            PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
            if (command != null) {
                String[] args = Arrays.copyOfRange(parts, 1, parts.length);
                List<String> offered = command.tabComplete(sender, parts[0], args);
                if (offered == null) {
                    String last = args[args.length - 1].toLowerCase(Locale.ROOT);
                    offered = new ArrayList<>();
                    for (Player p : players) if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) offered.add(p.getName());
                    offered.sort(String.CASE_INSENSITIVE_ORDER);
                }
                suggestions.addAll(offered);
            }
        }
        print("[tab] ", String.join(", ", suggestions));
    }

    private void click(StandInPlayer player, int slot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) throw new IllegalArgumentException(player.getName() + " has no inventory open");
        callEvent(new InventoryClickEvent(view, slot));
    }

    private void network(String json) {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        Player carrier = players.isEmpty() ? null : players.get(0);
        for (Incoming in : incoming) {
            if (!in.channel.equals(NETWORK_CHANNEL)) continue;
            try {
                in.listener.onPluginMessageReceived(NETWORK_CHANNEL, carrier, bytes);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Could not pass incoming plugin message to " + in.plugin.getName(), t);
            }
        }
    }

    /** Runs due main-thread tasks until nothing is queued or running, async work included. */
    private void settle() {
        long deadline = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
        int quietRounds = 0;
        while (quietRounds < 3) {
            boolean ran = scheduler.runDue();
            ForkJoinPool common = ForkJoinPool.commonPool();
            boolean quiet = !ran && scheduler.asyncIdle() && common.isQuiescent()
                    && !common.hasQueuedSubmissions() && common.getQueuedTaskCount() == 0;
            quietRounds = quiet ? quietRounds + 1 : 0;
            if (System.currentTimeMillis() > deadline) {
                logger.warning("Tasks still running after " + SETTLE_TIMEOUT_MS / 1000 + " s; going on.");
                return;
            }
            if (!ran) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // ---- printing ----

    void print(String prefix, String text) {
        synchronized (output) {
            for (String l : text.split("\n", -1)) output.add(prefix + l);
        }
    }

    static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** A legacy string as a player sees it: § codes stripped. */
    static String plain(String s) {
        if (s == null) return "null";
        return s.indexOf('§') >= 0 ? plain(LegacyComponentSerializer.legacySection().deserialize(s)) : s;
    }

    Set<String> granted(String name) {
        return granted.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> ConcurrentHashMap.newKeySet());
    }

    boolean hasPlayedBefore(UUID uuid) {
        return known.containsKey(uuid);
    }

    // ---- Server ----

    @Override public String getName() { return "StandInServer"; }
    /**
     * Both version getters give a fixed text rather than a version string as on Paper.
     */
    @Override public String getVersion() { return "stand-in"; }
    @Override public String getBukkitVersion() { return "stand-in"; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean getOnlineMode() { return onlineMode; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(players); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public Messenger getMessenger() { return this; }
    /**
     * The primary thread is whichever thread last called line or shutdown, or built the server,
     * not a fixed server thread as on Paper.
     */
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The exact name, else the online player whose name starts with it most closely. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String prefix = name.toLowerCase(Locale.ROOT);
        return players.stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(prefix))
                .min(Comparator.comparingInt(p -> p.getName().length())).orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player p : players) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        for (StandInPlayer p : known.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new StandInPlayer(this, name, uuid, null, false);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) return online;
        StandInPlayer seen = known.get(id);
        return seen != null ? seen : new StandInPlayer(this, null, id, null, false);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Command dispatched async: " + commandLine);
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        // Only commands declared in the plugin.yml of loaded plugins are known. Paper also has
        // built-in commands, so a line such as help gets the unknown-command reply here.
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin "
                    + command.getPlugin().getName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override
    public int broadcast(Component message) {
        // This prints one broadcast line and counts every online player plus the console. Paper
        // instead sends the message to each holder of the user broadcast permission and counts
        // those recipients.
        print("[broadcast] ", plain(message));
        return players.size() + 1;
    }

    @Override
    public int broadcast(Component message, String permission) {
        int count = 0;
        for (Player p : players) {
            if (p.hasPermission(permission)) {
                p.sendMessage(message);
                count++;
            }
        }
        console.sendMessage(message);
        return count + 1;
    }

    @Override
    public int broadcast(String message, String permission) {
        return broadcast(LegacyComponentSerializer.legacySection().deserialize(message), permission);
    }

    @Override
    public int broadcastMessage(String message) {
        return broadcast(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, size, LegacyComponentSerializer.legacySection().deserialize(title));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }

    // ---- PluginManager ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // A disabled plugin gets an IllegalStateException here, whereas Bukkit's plugin manager
        // throws IllegalPluginAccessException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                logger.severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + method + "\"");
                continue;
            }
            handlerList(method.getParameterTypes()[0]).register(
                    new RegisteredListener(listener, method, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    private static HandlerList handlerList(Class<?> eventClass) {
        for (Class<?> c = eventClass; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + eventClass.getName());
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener l : event.getHandlers().getRegisteredListeners()) {
            if (!l.getPlugin().isEnabled()) continue;
            try {
                l.callEvent(event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + l.getPlugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        logger.info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), t);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        logger.info("Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        scheduler.cancelTasks(plugin);
        unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
        outgoing.remove(plugin);
        incoming.removeIf(in -> in.plugin == plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    // ---- ServicesManager ----

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = services.computeIfAbsent(service, k -> new CopyOnWriteArrayList<>());
        list.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        list.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        for (List<RegisteredServiceProvider<?>> list : services.values()) list.removeIf(r -> r.getPlugin() == plugin);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = services.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    // ---- Messenger ----

    private static void checkChannel(String channel) {
        // The name is only matched against this pattern. Bukkit's messenger also enforces a length
        // limit and maps the legacy BungeeCord channel name to its namespaced form.
        if (channel == null || !channel.matches("[a-z0-9._-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid channel name " + channel);
        }
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        checkChannel(channel);
        outgoing.computeIfAbsent(plugin, k -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        Set<String> set = outgoing.get(plugin);
        if (set != null) set.remove(channel);
    }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        checkChannel(channel);
        // The same registration can be added twice here and then gets each message twice, while
        // Bukkit throws IllegalArgumentException for a registration that already exists.
        incoming.add(new Incoming(plugin, channel, listener));
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.remove(new Incoming(plugin, channel, listener));
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        Set<String> set = outgoing.get(plugin);
        return set != null && set.contains(channel);
    }
}
