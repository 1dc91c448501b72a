/*
 * Loads the plugin's YAML settings from its data folder: a main file, three files under settings/
 * and one menu file under menus/, copying each from the bundled jar resource when it is absent.
 * For the four versioned files the bundled copy is attached as defaults, then the stored
 * config-version is compared with a constant; an older file is copied to a timestamped backup,
 * missing keys are merged in and the new version is written, while a newer file only causes a
 * warning. loadAll must run before any getter, because every getter reads a field that loadAll
 * assigns, and reload simply repeats it. Each typed getter reads one key and passes its own
 * hardcoded fallback.
 */
package dev.zentetix.craftersban.config;

import dev.zentetix.craftersban.CraftersBan;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Centralizes all config file management and provides typed getters.
 * Supports multi-file configs in a settings/ subdirectory AND menus/ for UI files.
 * Features an inline migration that preserves user values
 * while adding new keys from updated jar defaults.
 */
public final class ConfigManager {

    // ---------------------------------------------------------------------------
    // Current version constants
    // ---------------------------------------------------------------------------
    private static final int VERSION_MAIN          = 2;
    /**
     * Each versioned file's stored config-version is compared with its constant in load, so
     * raising a constant makes every user file with a lower number (a missing key counts as 0) go
     * through backup and migration on the next load.
     */
    private static final int VERSION_DATABASE      = 1;
    private static final int VERSION_PUNISHMENTS   = 1;
    private static final int VERSION_MODULES       = 1;

    // ---------------------------------------------------------------------------
    // Backup filename timestamp format  (<file>.bak.v<version>_yyyyMMdd_HHmmss)
    // ---------------------------------------------------------------------------
    private static final DateTimeFormatter BACKUP_TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /**
     * Each path serves both as the jar resource name and as the file location relative to the data
     * folder, so the bundled file and the user copy must keep the same relative path.
     */
    private static final String PATH_MAIN          = "config.yml";
    private static final String PATH_DATABASE      = "settings/database.yml";
    private static final String PATH_PUNISHMENTS   = "settings/punishments.yml";
    private static final String PATH_MODULES       = "settings/modules.yml";
    private static final String PATH_LOGS_MENU     = "menus/logs.yml";


    /**
     * Supplies the data folder, the logger and access to bundled resources for every load.
     */
    private final CraftersBan plugin;

    /**
     * All five fields are null until loadAll runs and are replaced with new objects on each
     * reload.
     */
    private FileConfiguration mainConfig;
    private FileConfiguration databaseConfig;
    private FileConfiguration punishmentsConfig;
    private FileConfiguration modulesConfig;
    private FileConfiguration logsMenuConfig;

    /**
     * Only stores the plugin; no file is read until loadAll is called.
     */
    public ConfigManager(CraftersBan plugin) {
        this.plugin = plugin;
    }

    // ---------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------

    /**
     * Loads all config files. Creates missing files from defaults,
     * injects resource defaults, and runs versioned inline migration when needed.
     */
    public void loadAll() {
        // A failure to create settings/ is only logged, and loading of the files continues
        // afterwards.
        ensureSettingsDirectory();
        // The versioned loads do not depend on each other, so their order only decides the order
        // of log lines and backups.
        mainConfig        = load(PATH_MAIN,        VERSION_MAIN);
        databaseConfig    = load(PATH_DATABASE,    VERSION_DATABASE);
        punishmentsConfig = load(PATH_PUNISHMENTS, VERSION_PUNISHMENTS);
        modulesConfig     = load(PATH_MODULES,     VERSION_MODULES);

        // Menu files skip the version check, so new keys in a bundled menu reach users only
        // through the attached defaults, never by rewriting their file.
        logsMenuConfig  = loadMenu(PATH_LOGS_MENU);
        plugin.getLogger().info("[ConfigManager] All configuration files loaded successfully.");
    }

    /**
     * Reloads all config files from disk.
     */
    public void reload() {
        // Because every field is reassigned, a caller that kept a FileConfiguration from a raw
        // getter keeps the old object and will not see the reloaded values.
        loadAll();
    }

    /**
     * Loads a menu file from the menus/ directory.
     * Creates from JAR default if missing. No versioning/migration.
     *
     * @param resourcePath Relative path inside the jar (e.g. "menus/logs.yml")
     * @return The loaded configuration
     */
    private FileConfiguration loadMenu(String resourcePath) {
        // The menu path is resolved inside the plugin data folder, so "menus/logs.yml" ends up as
        // menus/logs.yml under that folder.
        File file = new File(plugin.getDataFolder(), resourcePath);

        // Ensure menus directory exists
        if (!file.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
        }

        // Create default from JAR if file doesn't exist
        if (!file.exists()) {
            // saveResource is called with replace set to false, so a user's existing file is never
            // overwritten here; it runs only when the file is absent.
            try {
                plugin.saveResource(resourcePath, false);
                plugin.getLogger().info("[ConfigManager] Created default menu: " + resourcePath);
            } catch (IllegalArgumentException e) {
                // When the copy fails the method returns early with a configuration that is not
                // backed by any file, so later edits to it cannot be saved to disk by this class.
                plugin.getLogger().warning("[ConfigManager] Menu resource not found in JAR: " + resourcePath);
                // Fall back to the bundled resource if it can be read, otherwise an empty config
                InputStream in = plugin.getResource(resourcePath);
                if (in != null) {
                    // The reader decodes the bundled resource as UTF-8 regardless of the
                    // platform's default charset.
                    return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
                // An empty configuration makes every later lookup fall back to the values callers
                // pass in.
                return new YamlConfiguration();
            }
        }

        // Load config
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        // Set defaults from JAR resource for fallback values
        InputStream defaultStream = plugin.getResource(resourcePath);
        // Attaching the bundled file as defaults lets lookups that pass no explicit fallback
        // return jar values for keys the user file lacks, without writing them to disk.
        if (defaultStream != null) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            config.setDefaults(defaults);
        }

        return config;
    }

    /**
     * Loads a single config file relative to the plugin data folder.
     * <ol>
     *   <li>Copy default from JAR if missing.</li>
     *   <li>Inject JAR resource as configuration defaults (getInt, getString etc. now fall back gracefully).</li>
     *   <li>Compare {@code config-version} in user file vs {@code expectedVersion}.</li>
     *   <li>If outdated: back up the user file, append missing keys from JAR, bump config-version.</li>
     * </ol>
     *
     * @param resourcePath   Relative path inside the jar (e.g. "settings/database.yml")
     * @param expectedVersion Version the plugin code expects this file to have.
     * @return The loaded (and possibly migrated) configuration.
     */
    private FileConfiguration load(String resourcePath, int expectedVersion) {
        // Same resolution as loadMenu, but the settings/ parent was already created by
        // ensureSettingsDirectory.
        File file = new File(plugin.getDataFolder(), resourcePath);

        // Create default from JAR if missing
        if (!file.exists()) {
            try {
                plugin.saveResource(resourcePath, false);
                plugin.getLogger().info("[ConfigManager] Created default: " + resourcePath);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("[ConfigManager] Resource not found in JAR: " + resourcePath);
                // Returning early skips defaults and the version check, leaving an empty
                // configuration for this file.
                return new YamlConfiguration();
            }
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        // Inject JAR resource as defaults so getInt/getString fall back to new defaults
        // even if a key was added in a newer jar version
        injectDefaults(config, resourcePath);

        // Version check & migration
        int fileVersion = config.getInt("config-version", 0);
        if (fileVersion < expectedVersion) {
            plugin.getLogger().warning(
                    "[ConfigManager] '" + resourcePath + "' is outdated (v" + fileVersion
                    + " → v" + expectedVersion + "). Backing up and migrating…");
            // The backup runs before migrate writes anything, so the copy keeps the user's
            // pre-migration contents; if the copy fails the failure is only logged and migration
            // still proceeds.
            backupFile(file, fileVersion);
            config = migrate(file, config, resourcePath, expectedVersion);
        } else if (fileVersion > expectedVersion) {
            plugin.getLogger().warning(
                    "[ConfigManager] '" + resourcePath + "' version (v" + fileVersion
                    + ") is NEWER than expected (v" + expectedVersion
                    + "). Plugin may behave unexpectedly.");
        }

        return config;
    }

    // ---------------------------------------------------------------------------
    // Defaults injection
    // ---------------------------------------------------------------------------

    /**
     * Loads the bundled JAR version of the config as a {@link YamlConfiguration}
     * and sets it as the {@code config} defaults, so missing keys fall back gracefully.
     */
    private void injectDefaults(FileConfiguration config, String resourcePath) {
        // Without a bundled resource the configuration keeps no defaults, and lookups rely only on
        // the fallbacks their callers pass.
        InputStream defaultStream = plugin.getResource(resourcePath);
        if (defaultStream == null) return;
        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
        config.setDefaults(defaults);
    }

    // ---------------------------------------------------------------------------
    // Migration  (append-only, preserves all existing user values)
    // ---------------------------------------------------------------------------

    /**
     * Merges new keys from the JAR resource into the user's existing config.
     * User values are NEVER overwritten.
     */
    private FileConfiguration migrate(File file, FileConfiguration current, String resourcePath, int targetVersion) {
        // Without a bundled resource nothing is merged or saved, and the stored version stays
        // unchanged, so the same outdated warning will repeat on every load.
        InputStream defaultStream = plugin.getResource(resourcePath);
        if (defaultStream == null) return current;

        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                new InputStreamReader(defaultStream, StandardCharsets.UTF_8));

        boolean changed = false;
        // The deep key set lists both section paths and leaf paths, for example "pool" and
        // "pool.maximum-pool-size", so whole sections as well as single values are checked.
        Set<String> keys = defaults.getKeys(true);

        for (String key : keys) {
            // Only keys for which contains reports false are set, so any value already present in
            // the user file is left as it is.
            if (!current.contains(key)) {
                current.set(key, defaults.get(key));
                plugin.getLogger().info("[ConfigManager] Migration — added key: '" + key + "' to " + resourcePath);
                changed = true;
            }
        }

        // Computed before the version is overwritten, so it records whether the stored number
        // differed; when migrate is reached from load either this or changed is true, so a save is
        // always attempted.
        boolean versionChanged = current.getInt("config-version", 0) != targetVersion;

        // Always write the new version number into the file
        current.set("config-version", targetVersion);

        if (changed || versionChanged) {
            try {
                // save rewrites the whole file from the in-memory configuration; on an IOException
                // only a warning is logged, and the returned object still carries the new version
                // even though the disk copy does not.
                current.save(file);
                plugin.getLogger().info("[ConfigManager] Migration complete for: " + resourcePath);
            } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING,
                        "[ConfigManager] Could not save migrated config: " + resourcePath, e);
            }
        }

        // The same object that load passed in is returned, so the defaults attached earlier stay
        // in place.
        return current;
    }

    // ---------------------------------------------------------------------------
    // Backup
    // ---------------------------------------------------------------------------

    /**
     * Copies the current config file to
     * {@code <filename>.bak.v<fromVersion>_<timestamp>} before any changes are applied.
     */
    private void backupFile(File original, int fromVersion) {
        // Returning here means a missing file is not backed up and no warning is logged.
        if (!original.exists()) return;
        // The timestamp has one-second resolution and uses the system default time zone.
        String timestamp = LocalDateTime.now().format(BACKUP_TIMESTAMP);
        File backup = new File(original.getParentFile(),
                original.getName() + ".bak.v" + fromVersion + "_" + timestamp);
        try {
            // REPLACE_EXISTING means two backups of the same file and version taken within one
            // second overwrite each other instead of failing.
            Files.copy(original.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("[ConfigManager] Backup created: " + backup.getName());
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING,
                    "[ConfigManager] Could not create backup for: " + original.getName(), e);
        }
    }

    // ---------------------------------------------------------------------------
    // Init helpers
    // ---------------------------------------------------------------------------

    private void ensureSettingsDirectory() {
        File settingsDir = new File(plugin.getDataFolder(), "settings");
        // mkdirs is attempted only when the directory is missing, so an existing settings/ folder
        // produces no warning.
        if (!settingsDir.exists() && !settingsDir.mkdirs()) {
            plugin.getLogger().warning("[ConfigManager] Could not create settings/ directory.");
        }
    }

    // ---------------------------------------------------------------------------
    // TYPE-SAFE GETTERS
    // ---------------------------------------------------------------------------

    // --- Database ---
    public String getDatabaseType() {
        // The value is lowercased and trimmed before it is returned, so " H2 " and "h2" both come
        // back as "h2"; the fallback applies when the key is absent.
        return databaseConfig.getString("type", "h2").toLowerCase().trim();
    }

    public boolean isLocalDatabase() {
        // Compares against the normalized type, so any other value, including a misspelling,
        // counts as a remote database.
        return "h2".equals(getDatabaseType());
    }

    public String getDatabaseHost() {
        return databaseConfig.getString("host", "localhost");
    }

    public int getDatabasePort() {
        // The fallback port is used only when the key is absent; the value is not range-checked.
        return databaseConfig.getInt("port", 3306);
    }

    public String getDatabaseName() {
        return databaseConfig.getString("name", "craftersban");
    }

    public String getDatabaseUsername() {
        return databaseConfig.getString("username", "sa");
    }

    public String getDatabasePassword() {
        return databaseConfig.getString("password", "");
    }

    public int getPoolMaxSize() {
        return databaseConfig.getInt("pool.maximum-pool-size", 10);
    }

    public int getPoolMinIdle() {
        return databaseConfig.getInt("pool.minimum-idle", 2);
    }

    /**
     * The pool timeouts are returned exactly as stored, with no conversion or validation; their
     * units follow whatever the caller expects.
     */
    public long getPoolConnectionTimeout() {
        return databaseConfig.getLong("pool.connection-timeout", 30000L);
    }

    public long getPoolIdleTimeout() {
        return databaseConfig.getLong("pool.idle-timeout", 600000L);
    }

    public long getPoolMaxLifetime() {
        return databaseConfig.getLong("pool.max-lifetime", 1800000L);
    }

    // --- Main ---
    public String getServerName() {
        return mainConfig.getString("server-name", "Server");
    }

    public String getNetworkName() {
        return mainConfig.getString("network-name", "Network");
    }

    public String getAppealUrl() {
        return mainConfig.getString("appeal-url", "appeal.yourserver.com");
    }

    public String getLanguage() {
        return mainConfig.getString("language", "en");
    }

    public String getServerOfflineMode() {
        return mainConfig.getString("server.offline-mode", "auto");
    }

    public String getServerType() {
        return mainConfig.getString("server.type", "auto");
    }

    // --- Punishments ---
    public String getDefaultReason() {
        return punishmentsConfig.getString("default-reason", "Inappropriate conduct");
    }

    public long getExpiryCheckInterval() {
        // Returned as stored; this class does not define the unit or reject zero or negative
        // values.
        return punishmentsConfig.getLong("expiry-check-interval", 60L);
    }

    public boolean isBroadcastPublic() {
        return punishmentsConfig.getBoolean("broadcast-public", true);
    }

    public boolean isAllowStacking() {
        return punishmentsConfig.getBoolean("allow-stacking", false);
    }

    public boolean isNotifyOnExpiry() {
        return punishmentsConfig.getBoolean("notify-on-expiry", true);
    }

    public boolean isKickOnAllServers() {
        return punishmentsConfig.getBoolean("kick-on-all-servers", true);
    }

    public boolean isProtectedPlayersEnabled() {
        return punishmentsConfig.getBoolean("protected-players.enabled", true);
    }

    public String getProtectedPlayersBypassPermission() {
        return punishmentsConfig.getString("protected-players.bypass-permission",
                "craftersban.bypass.protection");
    }

    public String getProtectedPlayersMessage() {
        return punishmentsConfig.getString("protected-players.message",
                "&cYou cannot punish that player, they are protected.");
    }

    public List<String> getProtectedPlayersList() {
        // getStringList gives an empty list when the key is absent, so callers need no null check
        // here.
        return punishmentsConfig.getStringList("protected-players.players");
    }

    public String getQuickReason(int id) {
        // The path is built by appending the id, so id 3 reads "quick-reasons.3"; the explicit
        // null fallback means an undefined id returns null, which callers must handle.
        return punishmentsConfig.getString("quick-reasons." + id, null);
    }

    public List<String> getPunishDurations() {
        // An absent key yields an empty list, not null.
        return punishmentsConfig.getStringList("punish-durations");
    }

    public boolean isTracksEnabled() {
        return punishmentsConfig.getBoolean("tracks.enabled", false);
    }

    // --- Modules ---
    public boolean isGeoIpEnabled() {
        return modulesConfig.getBoolean("geoip.enabled", false);
    }

    public String getGeoIpDatabasePath() {
        // The fallback path is relative and is only returned as a string here; nothing checks that
        // the file exists.
        return modulesConfig.getString("geoip.database-path",
                "plugins/CraftersBan/geoip/GeoLite2-City.mmdb");
    }

    public boolean isGeoIpCountryBlacklistEnabled() {
        return modulesConfig.getBoolean("geoip.country-blacklist.enabled", false);
    }

    public List<String> getGeoIpBlacklistedCountries() {
        // Country entries are returned as written, with no case normalization.
        return modulesConfig.getStringList("geoip.country-blacklist.countries");
    }

    public boolean isDiscordEnabled() {
        return modulesConfig.getBoolean("discord.enabled", true);
    }

    public boolean isUpdateCheckerEnabled() {
        return modulesConfig.getBoolean("update-checker.enabled", true);
    }

    public boolean isUpdateCheckerNotifyOnJoin() {
        return modulesConfig.getBoolean("update-checker.notify-on-join", true);
    }

    public boolean isShadowBanEnabled() {
        return modulesConfig.getBoolean("shadow-ban.enabled", true);
    }

    public boolean isLoggingEnabled() {
        return modulesConfig.getBoolean("logging.enabled", true);
    }

    public String getLogFile() {
        return modulesConfig.getString("logging.file",
                "plugins/CraftersBan/logs/punishments.log");
    }

    public String getLogFormat() {
        return modulesConfig.getString("logging.format",
                "[{date} {time}] [{type}] {staff} -> {player} | Reason: {reason} | Duration: {duration} | ID: #{id}");
    }

    public int getLogMaxFileSizeMb() {
        // Returned as the stored integer, with no lower or upper bound enforced here.
        return modulesConfig.getInt("logging.max-file-size", 10);
    }

    public boolean isNotifyStaffOnJoin() {
        return modulesConfig.getBoolean("notifications.notify-staff-on-join", true);
    }

    public String getNotifyStaffPermission() {
        return modulesConfig.getString("notifications.notify-staff-on-join-permission",
                "craftersban.notify");
    }

    public boolean isShowPunishmentCount() {
        return modulesConfig.getBoolean("notifications.show-punishment-count", true);
    }

    public boolean isLockdownPersistAcrossRestarts() {
        return modulesConfig.getBoolean("lockdown.persist-across-restarts", false);
    }

    public String getLockdownBypassPermission() {
        return modulesConfig.getString("lockdown.bypass-permission", "craftersban.lockdown.bypass");
    }

    public boolean isChatCommandBlockingEnabled() {
        return modulesConfig.getBoolean("chat.block-commands-when-muted.enabled", true);
    }

    public List<String> getMutedBlockedCommands() {
        // Command entries are returned as written, without trimming or lowercasing.
        return modulesConfig.getStringList("chat.block-commands-when-muted.commands");
    }

    public int getCacheSize() {
        return modulesConfig.getInt("performance.cache-size", 1000);
    }

    public boolean isAsyncUuidLookup() {
        return modulesConfig.getBoolean("performance.async-uuid-lookup", true);
    }

    public long getMojangApiTimeout() {
        // Passed through as stored; callers decide how to interpret the number.
        return modulesConfig.getLong("performance.mojang-api-timeout", 5000L);
    }

    public int getImportBatchSize() {
        return modulesConfig.getInt("import.batch-size", 100);
    }

    public boolean isImportSkipDuplicates() {
        return modulesConfig.getBoolean("import.skip-duplicates", true);
    }

    // --- Raw access for edge cases ---
    public FileConfiguration getMainConfig()        { return mainConfig; }
    public FileConfiguration getDatabaseConfig()    { return databaseConfig; }
    public FileConfiguration getPunishmentsConfig() { return punishmentsConfig; }
    public FileConfiguration getModulesConfig()     { return modulesConfig; }
    /**
     * Gets the logs menu configuration.
     *
     * @return The logs menu YAML configuration
     */
    public FileConfiguration getLogsMenuConfig() {
        // Returns null if loadAll has not run yet; otherwise it returns the menu configuration,
        // which has bundled defaults attached when the jar has a bundled copy.
        return logsMenuConfig;
    }
}
