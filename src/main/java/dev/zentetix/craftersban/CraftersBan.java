/*
 * Bootstraps the moderation plugin on a Bukkit-style server and holds the single instance of every
 * service it builds. onEnable runs in a fixed order: it creates the data folder, loads config,
 * detects the platform and prepares messages. It then connects the database and creates tables,
 * disabling the plugin if either step fails. Only after that does it build the managers and the
 * network bridge, publish the API service, wire listeners, commands and tab completers, and start
 * a repeating async sweep that expires punishments. Commands and listeners reach the shared
 * managers through the getters, and the sync helpers pass applied or removed punishments and
 * lockdown toggles to the network bridge and, for punishments, to the Discord webhook manager.
 */
package dev.zentetix.craftersban;

import dev.zentetix.craftersban.api.CraftersBanAPI;
import dev.zentetix.craftersban.api.CraftersBanAPIImpl;
import dev.zentetix.craftersban.commands.AltsCommand;
import dev.zentetix.craftersban.commands.BanCommand;
import dev.zentetix.craftersban.commands.BanListCommand;
import dev.zentetix.craftersban.commands.CheckBanCommand;
import dev.zentetix.craftersban.commands.CheckMuteCommand;
import dev.zentetix.craftersban.commands.CheckWarnCommand;
import dev.zentetix.craftersban.commands.CraftersBanAdminCommand;
import dev.zentetix.craftersban.commands.CraftersBanTabCompleter;
import dev.zentetix.craftersban.commands.GeoIpCommand;
import dev.zentetix.craftersban.commands.HelpCommand;
import dev.zentetix.craftersban.commands.HistoryCommand;
import dev.zentetix.craftersban.commands.IpBanCommand;
import dev.zentetix.craftersban.commands.IpMuteCommand;
import dev.zentetix.craftersban.commands.KickCommand;
import dev.zentetix.craftersban.commands.LastUuidCommand;
import dev.zentetix.craftersban.commands.LockdownCommand;
import dev.zentetix.craftersban.commands.LogCommand;
import dev.zentetix.craftersban.commands.MuteChatCommand;
import dev.zentetix.craftersban.commands.MuteCommand;
import dev.zentetix.craftersban.commands.MuteListCommand;
import dev.zentetix.craftersban.commands.PunishCommand;
import dev.zentetix.craftersban.commands.RollbackCommand;
import dev.zentetix.craftersban.commands.SanctionLogsCommand;
import dev.zentetix.craftersban.commands.ShadowBanCommand;
import dev.zentetix.craftersban.commands.UnbanCommand;
import dev.zentetix.craftersban.commands.UnmuteCommand;
import dev.zentetix.craftersban.commands.UnwarnCommand;
import dev.zentetix.craftersban.commands.WarnCommand;
import dev.zentetix.craftersban.commands.WarnListCommand;
import dev.zentetix.craftersban.config.ConfigManager;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.database.HikariDatabaseManager;
import dev.zentetix.craftersban.listeners.AsyncPlayerChatListener;
import dev.zentetix.craftersban.listeners.MenuListener;
import dev.zentetix.craftersban.listeners.PlayerCommandListener;
import dev.zentetix.craftersban.listeners.PlayerJoinListener;
import dev.zentetix.craftersban.listeners.PlayerLoginListener;
import dev.zentetix.craftersban.listeners.ShadowBanListener;
import dev.zentetix.craftersban.managers.CacheManager;
import dev.zentetix.craftersban.managers.DiscordWebhookManager;
import dev.zentetix.craftersban.managers.GeoIpManager;
import dev.zentetix.craftersban.managers.LockdownManager;
import dev.zentetix.craftersban.managers.MessageManager;
import dev.zentetix.craftersban.managers.PunishmentLogger;
import dev.zentetix.craftersban.managers.PunishmentManager;
import dev.zentetix.craftersban.managers.ShadowBanManager;
import dev.zentetix.craftersban.managers.TrackManager;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.network.BackendNetworkBridge;
import dev.zentetix.craftersban.utils.UUIDFetcher;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main entry point for the CraftersBan plugin.
 *
 * <p>Database connections are handled by {@link HikariDatabaseManager}.
 *
 * <p>Config management is delegated to {@link ConfigManager}.
 */
public class CraftersBan extends JavaPlugin {

    /**
     * Built first in onEnable, because later steps read database type, expiry interval and
     * protected-player settings from it.
     */
    private ConfigManager configManager;
    /**
     * Set from detectEnvironment, which probes for proxy API classes on the classpath.
     */
    private Environment   environment;

    /**
     * These stay null if onEnable returns early after a database failure, so each getter below
     * returns null in that case.
     */
    private CacheManager      cacheManager;
    private MessageManager    messageManager;
    private PunishmentManager punishmentManager;
    private ShadowBanManager  shadowBanManager;
    private TrackManager      trackManager;
    private DatabaseManager   databaseManager;
    private UUIDFetcher       uuidFetcher;

    private DiscordWebhookManager discordWebhookManager;
    private LockdownManager       lockdownManager;
    private GeoIpManager          geoIpManager;

    // Cross-server bridge
    private BackendNetworkBridge backendNetworkBridge;

    // -------------------------------------------------------------------------
    // Plugin lifecycle
    // -------------------------------------------------------------------------

    @Override
    public void onEnable() {
        // 1. Ensure data folder exists
        if (!getDataFolder().exists()) {
            // Creates the plugin folder and any missing parents before ConfigManager is
            // constructed and loads its files.
            getDataFolder().mkdirs();
        }

        // 2. Init ConfigManager and load all config files
        this.configManager = new ConfigManager(this);
        // Must finish before any later step, since the database manager, the expiry task and
        // isProtected all read values from configManager.
        configManager.loadAll();

        // 3. Detect environment
        this.environment = detectEnvironment();

        // 4. Init MessageManager
        this.messageManager = new MessageManager(this);

        // 5. Init and connect HikariCP database
        this.databaseManager = new HikariDatabaseManager(this);
        // connect() reports failure through isConnected() rather than an exception, so the check
        // below is what stops startup.
        this.databaseManager.connect();

        if (!this.databaseManager.isConnected()) {
            getLogger().severe("Could not connect to the database. Disabling plugin.");
            // Disabling and returning leaves every manager, listener, command and the expiry task
            // unregistered; onDisable still runs and calls disconnect, because databaseManager is
            // already assigned.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // 6. Create database tables
        try {
            // Tables are created before any manager or listener exists, since the login listener
            // and expiry sweep write to the database; any exception is logged by its message only.
            databaseManager.initTables();
        } catch (Exception e) {
            getLogger().severe("Failed to create database tables: " + e.getMessage());
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // 7. Init all managers
        this.cacheManager       = new CacheManager();
        // Managers are built before registerListeners, which passes cacheManager, messageManager,
        // databaseManager and lockdownManager straight into listener constructors; reordering
        // would hand them nulls.
        this.punishmentManager  = new PunishmentManager();
        this.shadowBanManager   = new ShadowBanManager(this);
        this.trackManager       = new TrackManager(this);
        this.uuidFetcher        = new UUIDFetcher();
        this.discordWebhookManager = new DiscordWebhookManager(this);
        this.lockdownManager    = new LockdownManager();
        this.geoIpManager       = new GeoIpManager(this);

        // The bridge is created after the managers it may call into, and onDisable unregisters it.
        this.backendNetworkBridge = new BackendNetworkBridge(this);
        this.backendNetworkBridge.register();

        // API registration
        CraftersBanAPI api = new CraftersBanAPIImpl(this);
        // Published at Normal priority so other plugins can look it up; getAPI reads the same
        // registration back, and onDisable removes it through unregisterAll.
        Bukkit.getServicesManager().register(CraftersBanAPI.class, api, this, ServicePriority.Normal);
        getLogger().info("[API] CraftersBanAPI registered in ServicesManager.");

        // 8. Register commands, tab completer, and listeners
        registerListeners();
        // Every command name used in the two registration methods must be declared in the plugin
        // descriptor, because getCommand returns null for unknown names and the chained setter
        // call would then throw.
        registerCommands();
        registerTabCompleters();

        // 9. Start expiry-check task
        startExpiryTask();

        getLogger().info("Environment detected: BACKEND (" + Bukkit.getName() + " " +
                Bukkit.getBukkitVersion() + ")");
        // The database type is upper-cased for display, and the bridge label reads ACTIVE only
        // when isLocalDatabase() is true.
        getLogger().info("CraftersBan v2.0 enabled. DB mode: "
                + configManager.getDatabaseType().toUpperCase()
                + (configManager.isLocalDatabase() ? " [PMC Bridge ACTIVE]" : " [PMC Bridge DISABLED]"));
        getLogger().info("[CraftersBan] Plugin enabled successfully! (Async Mode)");
    }

    @Override
    public void onDisable() {
        // The null check covers an enable that stopped at the database step, before the bridge was
        // created.
        if (backendNetworkBridge != null) backendNetworkBridge.unregister();
        // Unregister API
        getServer().getServicesManager().unregisterAll(this);
        // databaseManager is null only when onEnable stopped before step 5, for example if config
        // loading threw.
        if (databaseManager != null) {
            databaseManager.disconnect();
        }
        getLogger().info("CraftersBan v2.0 disabled.");
    }

    // -------------------------------------------------------------------------
    // Initialisation helpers
    // -------------------------------------------------------------------------

    /** Registers all command executors. */
    private void registerCommands() {
        // Each command gets its own executor instance; craftersban and craftersbanadmin are bound
        // to two separate CraftersBanAdminCommand objects.
        getCommand("ban").setExecutor(new BanCommand(this));
        getCommand("ipban").setExecutor(new IpBanCommand(this));
        getCommand("mute").setExecutor(new MuteCommand(this));
        getCommand("ipmute").setExecutor(new IpMuteCommand(this));
        getCommand("kick").setExecutor(new KickCommand(this));
        getCommand("warn").setExecutor(new WarnCommand(this));
        getCommand("unban").setExecutor(new UnbanCommand(this));
        getCommand("unmute").setExecutor(new UnmuteCommand(this));
        getCommand("unwarn").setExecutor(new UnwarnCommand(this));
        getCommand("history").setExecutor(new HistoryCommand(this));
        getCommand("banlist").setExecutor(new BanListCommand(this));
        getCommand("mutelist").setExecutor(new MuteListCommand(this));
        getCommand("warnlist").setExecutor(new WarnListCommand(this));
        getCommand("checkban").setExecutor(new CheckBanCommand(this));
        getCommand("checkmute").setExecutor(new CheckMuteCommand(this));
        getCommand("checkwarn").setExecutor(new CheckWarnCommand(this));
        getCommand("alts").setExecutor(new AltsCommand(this));
        getCommand("geoip").setExecutor(new GeoIpCommand(this));
        getCommand("lastuuid").setExecutor(new LastUuidCommand(this));
        getCommand("craftersban").setExecutor(new CraftersBanAdminCommand(this));
        getCommand("punish").setExecutor(new PunishCommand(this));
        getCommand("lockdown").setExecutor(new LockdownCommand(this));
        getCommand("mutechat").setExecutor(new MuteChatCommand(this));
        getCommand("craftersbanadmin").setExecutor(new CraftersBanAdminCommand(this));
        getCommand("help").setExecutor(new HelpCommand(this));
        getCommand("shadowban").setExecutor(new ShadowBanCommand(this));
        getCommand("rollback").setExecutor(new RollbackCommand(this));
        getCommand("sanctionlogs").setExecutor(new SanctionLogsCommand(this));
        getCommand("log").setExecutor(new LogCommand(this));
    }

    /** Registers CraftersBanTabCompleter on every command that accepts arguments. */
    private void registerTabCompleters() {
        // One completer instance is shared by all listed commands. banlist, mutelist, warnlist,
        // lockdown, mutechat, help, shadowban, rollback, sanctionlogs and log get no completer set
        // here.
        CraftersBanTabCompleter tabCompleter = new CraftersBanTabCompleter(this);
        getCommand("ban").setTabCompleter(tabCompleter);
        getCommand("ipban").setTabCompleter(tabCompleter);
        getCommand("mute").setTabCompleter(tabCompleter);
        getCommand("ipmute").setTabCompleter(tabCompleter);
        getCommand("kick").setTabCompleter(tabCompleter);
        getCommand("warn").setTabCompleter(tabCompleter);
        getCommand("unban").setTabCompleter(tabCompleter);
        getCommand("unmute").setTabCompleter(tabCompleter);
        getCommand("unwarn").setTabCompleter(tabCompleter);
        getCommand("history").setTabCompleter(tabCompleter);
        getCommand("checkban").setTabCompleter(tabCompleter);
        getCommand("checkmute").setTabCompleter(tabCompleter);
        getCommand("checkwarn").setTabCompleter(tabCompleter);
        getCommand("alts").setTabCompleter(tabCompleter);
        getCommand("geoip").setTabCompleter(tabCompleter);
        getCommand("lastuuid").setTabCompleter(tabCompleter);
        getCommand("craftersban").setTabCompleter(tabCompleter);
        getCommand("craftersbanadmin").setTabCompleter(tabCompleter);
        getCommand("punish").setTabCompleter(tabCompleter);
    }

    /** Registers all event listeners. */
    private void registerListeners() {
        // All six listeners register under this plugin, so the server drops them automatically
        // when the plugin is disabled.
        getServer().getPluginManager().registerEvents(
                new PlayerLoginListener(this, cacheManager, messageManager, databaseManager), this);
        getServer().getPluginManager().registerEvents(
                new PlayerJoinListener(this, databaseManager), this);
        getServer().getPluginManager().registerEvents(
                new AsyncPlayerChatListener(this, cacheManager), this);
        getServer().getPluginManager().registerEvents(
                new PlayerCommandListener(this, lockdownManager), this);
        getServer().getPluginManager().registerEvents(
                new ShadowBanListener(this), this);
        getServer().getPluginManager().registerEvents(
                new MenuListener(this), this);
    }

    /** Starts the periodic expiry-check async task. */
    private void startExpiryTask() {
        // The config value is multiplied by 20 ticks per second, so a value of 60 gives 1200
        // ticks, one minute at normal tick rate. The same value is used as both initial delay and
        // period, so the first sweep runs one interval after enable.
        long intervalTicks = configManager.getExpiryCheckInterval() * 20L;
        // Runs off the main thread. Iterating snapshots instead of the live maps lets the loop
        // remove entries without disturbing the iteration.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Bans
            for (Map.Entry<UUID, Punishment> entry : cacheManager.snapshotActiveBans().entrySet()) {
                // The cache entry is removed first, so lookups stop treating the ban as active
                // even before the database call completes. The row is then deactivated by its id,
                // with SYSTEM passed as the final argument.
                if (entry.getValue().isExpired()) {
                    cacheManager.removeActiveBan(entry.getKey());
                    databaseManager.deactivatePunishment(entry.getValue().getId(), null, "SYSTEM");
                }
            }
            // Mutes
            for (Map.Entry<UUID, Punishment> entry : cacheManager.snapshotActiveMutes().entrySet()) {
                if (entry.getValue().isExpired()) {
                    cacheManager.removeActiveMute(entry.getKey());
                    databaseManager.deactivatePunishment(entry.getValue().getId(), null, "SYSTEM");
                }
            }
            // IP-bans
            for (Map.Entry<String, Punishment> entry : cacheManager.snapshotActiveIpBans().entrySet()) {
                if (entry.getValue().isExpired()) {
                    cacheManager.removeActiveIpBan(entry.getKey());
                    databaseManager.deactivatePunishment(entry.getValue().getId(), null, "SYSTEM");
                }
            }
            // IP-mutes
            for (Map.Entry<String, Punishment> entry : cacheManager.snapshotActiveIpMutes().entrySet()) {
                // An expired IP mute is handled exactly like an expired ban: cache entry removed,
                // then database row deactivated by id.
                if (entry.getValue().isExpired()) {
                    cacheManager.removeActiveIpMute(entry.getKey());
                    databaseManager.deactivatePunishment(entry.getValue().getId(), null, "SYSTEM");
                }
            }
        }, intervalTicks, intervalTicks);
    }

    /** Detects which server platform this plugin is running on. */
    private Environment detectEnvironment() {
        try {
            // Velocity is probed first, then BungeeCord; BACKEND is returned only when neither
            // proxy API class can be loaded.
            Class.forName("com.velocitypowered.api.plugin.Plugin");
            return Environment.VELOCITY;
        } catch (ClassNotFoundException ignored) {}

        try {
            Class.forName("net.md_5.bungee.api.plugin.Plugin");
            return Environment.BUNGEECORD;
        } catch (ClassNotFoundException ignored) {}

        return Environment.BACKEND;
    }

    /**
     * @deprecated Config merge logic is handled by {@link ConfigManager}.
     *             This method only logs a debug message.
     */
    @Deprecated
    public void addMissingKeys(File configFile) {
        // Logs at FINE, which the default INFO logger level hides, and does not touch configFile.
        getLogger().fine("[CraftersBan] addMissingKeys() called — delegated to ConfigManager.");
    }

    /**
     * Returns {@code true} and sends an error message if the target player is protected
     * and the sender does not have the bypass permission.
     */
    public boolean isProtected(String playerName, CommandSender sender) {
        // Checks run in order: feature off returns false, non-player senders such as the console
        // are never blocked, and senders holding either bypass permission are never blocked.
        if (!configManager.isProtectedPlayersEnabled()) return false;
        if (!(sender instanceof Player)) return false;

        if (sender.hasPermission("craftersban.bypass")
                || sender.hasPermission(configManager.getProtectedPlayersBypassPermission())) {
            return false;
        }

        boolean protectedStatus = false;
        List<String> protectedList = configManager.getProtectedPlayersList();
        // The name match ignores case, so a listed "Steve" protects a target typed as "steve",
        // whether or not that player is online.
        if (protectedList.stream().anyMatch(name -> name.equalsIgnoreCase(playerName))) {
            protectedStatus = true;
        }

        // getPlayerExact matches only online players by full name, so the permission and operator
        // checks cannot protect an offline player who is not on the list.
        Player targetOnline = Bukkit.getPlayerExact(playerName);
        if (targetOnline != null && (targetOnline.hasPermission("craftersban.player.protect")
                || targetOnline.isOp())) {
            protectedStatus = true;
        }

        if (protectedStatus) {
            // The error message is sent only when the method returns true; callers are expected to
            // abort their action on true.
            sender.sendMessage(messageManager.get("errors.protected-player"));
            return true;
        }
        return false;
    }

    /** Returns the raw string value from the plugin config for the given path. */
    public String getConfigString(String path) {
        // Reads the plugin's standard config through JavaPlugin rather than ConfigManager, and
        // returns null for a missing path that has no default.
        return getConfig().getString(path);
    }

    // -------------------------------------------------------------------------
    // Cross-server synchronization helpers
    // -------------------------------------------------------------------------

    /**
     * Forwards an applied punishment and its broadcast message to the network bridge.
     */
    public void syncPunishmentApplied(
            Punishment punishment,
            String broadcastMessage, String staffMessage, String notifyPermission) {
        // The bridge is skipped when absent, but the Discord call is not guarded, so this must
        // only be called after onEnable has built discordWebhookManager.
        if (backendNetworkBridge != null) {
            backendNetworkBridge.sendPunishmentApplied(punishment, broadcastMessage);
        }
        discordWebhookManager.sendAsync(discordType(punishment), punishment, null);
    }

    /**
     * Forwards a removed punishment to the network bridge, along with the sender's name
     * and UUID (the zero UUID for non-player senders).
     */
    public void syncPunishmentRemoved(
            Punishment originalPunishment,
            String broadcastMessage, String staffMessage, String notifyPermission,
            CommandSender sender) {
        if (backendNetworkBridge != null) {
            // The sender's name and UUID travel with the removal; non-player senders get the
            // all-zero UUID in place of a real one.
            backendNetworkBridge.sendPunishmentRemoved(
                    originalPunishment, broadcastMessage,
                    sender.getName(),
                    sender instanceof Player
                            ? ((Player) sender).getUniqueId()
                            : UUID.fromString("00000000-0000-0000-0000-000000000000"));
        }
        // The "un" prefix selects the removal section, so a type that maps to "mute" is posted
        // under "unmute", with the sender attached.
        discordWebhookManager.sendAsync("un" + discordType(originalPunishment), originalPunishment, sender);
    }

    /** The discord.yml notifications section of a kind; timed and IP kinds use their base kind's. */
    private static String discordType(Punishment punishment) {
        // Both substrings are stripped before lowercasing, so a type named TEMPIPBAN becomes "ban"
        // and IPMUTE becomes "mute", making timed and IP variants share one section.
        return punishment.getType().name().replace("TEMP", "").replace("IP", "").toLowerCase();
    }

    /** Forwards a lockdown toggle to the network bridge. */
    public void syncLockdownToggle(boolean enabled, String reason,
                                   CommandSender sender,
                                   String broadcastMessage, String staffMessage,
                                   String notifyPermission) {
        if (backendNetworkBridge != null) {
            // Unlike the punishment helpers, a lockdown toggle goes only to the bridge and sends
            // nothing to Discord.
            backendNetworkBridge.sendLockdownToggle(
                    enabled, reason, sender.getName(),
                    sender instanceof Player
                            ? ((Player) sender).getUniqueId()
                            : UUID.fromString("00000000-0000-0000-0000-000000000000"),
                    broadcastMessage);
        }
    }

    /** Returns a new {@link PunishmentLogger}. */
    public PunishmentLogger getPunishmentLogger() {
        // A fresh logger is built on each call, and the plugin keeps no reference to it.
        return new PunishmentLogger();
    }

    // -------------------------------------------------------------------------
    // Public getters
    // -------------------------------------------------------------------------

    /** Returns the {@link ConfigManager} instance used by this plugin. */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * Returns the {@link CraftersBanAPI} instance registered in the Bukkit ServicesManager,
     * or {@code null} if none is registered.
     */
    public CraftersBanAPI getAPI() {
        // Looks the provider up each time, so this returns null after onDisable's unregisterAll or
        // when enable stopped before registration.
        RegisteredServiceProvider<CraftersBanAPI> reg =
            getServer().getServicesManager().getRegistration(CraftersBanAPI.class);
        return reg != null ? reg.getProvider() : null;
    }


    /**
     * Each getter returns the one instance built in onEnable, or null before step 7 runs or when
     * the database step aborted enable.
     */
    public CacheManager      getCacheManager()       { return cacheManager; }
    public MessageManager    getMessageManager()     { return messageManager; }
    public PunishmentManager getPunishmentManager()  { return punishmentManager; }
    public ShadowBanManager  getShadowBanManager()   { return shadowBanManager; }
    public TrackManager      getTrackManager()       { return trackManager; }
    public DatabaseManager   getDatabaseManager()    { return databaseManager; }
    public UUIDFetcher       getUuidFetcher()        { return uuidFetcher; }
    /**
     * Returns the same object as getUuidFetcher.
     */
    public UUIDFetcher       getUUIDFetcher()        { return uuidFetcher; }  // alias

    public DiscordWebhookManager getDiscordWebhookManager() { return discordWebhookManager; }

    /** Alias for {@link #getDiscordWebhookManager()}. */
    public DiscordWebhookManager getDiscordManager()        { return discordWebhookManager; }

    /** Returns the {@link LockdownManager} singleton. */
    public LockdownManager    getLockdownManager()    { return lockdownManager; }

    public GeoIpManager       getGeoIpManager()        { return geoIpManager; }
    /**
     * Reports VELOCITY or BUNGEECORD whenever those proxy API classes are present on the
     * classpath, and BACKEND otherwise.
     */
    public Environment        getEnvironment()         { return environment; }
    public BackendNetworkBridge getBackendNetworkBridge() { return backendNetworkBridge; }
}
