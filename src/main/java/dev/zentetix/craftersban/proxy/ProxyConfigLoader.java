/*
 * Loads the proxy's YAML settings file from the data directory into a ProxyConfig, filling each
 * absent key with a fixed default. load expects the file to exist, so ensureDefaultFiles, which
 * copies the bundled file only when it is missing, has to run first. The three private converters
 * turn loosely typed YAML values into strings, booleans and ints.
 */
package dev.zentetix.craftersban.proxy;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class ProxyConfigLoader {

    private ProxyConfigLoader() {
    }

    @SuppressWarnings("unchecked")
    public static ProxyConfig load(Path dataDirectory) throws IOException {
        Path configPath = dataDirectory.resolve("proxy-config.yml");
        Yaml yaml = new Yaml();
        // A missing file surfaces here as an IOException from the reader, and the reader is closed
        // on every return path.
        try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            Map<String, Object> root = yaml.load(reader);
            ProxyConfig config = new ProxyConfig();
            // An empty document parses to null, so no setter runs and the object keeps the
            // ProxyConfig constructor's values rather than the fallbacks below.
            if (root == null) {
                return config;
            }
            config.setNetworkName(stringValue(root.get("network-name"), "MyNetwork"));
            config.setBroadcastNetworkWide(booleanValue(root.get("broadcast-network-wide"), true));
            config.setKickFromAllServers(booleanValue(root.get("kick-from-all-servers"), true));
            config.setNetworkLockdown(booleanValue(root.get("network-lockdown"), true));

            Object databaseNode = root.get("database");
            // If the database section is absent or is not a mapping, none of the database setters
            // run.
            if (databaseNode instanceof Map<?, ?>) {
                Map<String, Object> database = (Map<String, Object>) databaseNode;
                config.setDatabaseType(stringValue(database.get("type"), "h2"));
                config.setHost(stringValue(database.get("host"), "localhost"));
                config.setPort(intValue(database.get("port"), 3306));
                config.setName(stringValue(database.get("name"), "craftersban"));
                config.setUsername(stringValue(database.get("username"), "root"));
                config.setPassword(stringValue(database.get("password"), ""));
            }
            return config;
        }
    }

    public static void ensureDefaultFiles(ClassLoader classLoader, Path dataDirectory) throws IOException {
        ProxyResourceUtils.copyIfMissing(classLoader, "proxy-config.yml", dataDirectory.resolve("proxy-config.yml"));
    }

    /**
     * Any non-null value is turned into text, so a numeric password such as 1234 becomes "1234".
     */
    private static String stringValue(Object value, String fallback) {
        return value == null ? fallback : String.valueOf(value);
    }

    private static boolean booleanValue(Object value, boolean fallback) {
        if (value == null) {
            return fallback;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Non-Boolean values are compared as text, case-insensitively against "true", so "TRUE"
        // gives true while "1" or "on" give false rather than the fallback.
        return Boolean.parseBoolean(String.valueOf(value));
    }

    private static int intValue(Object value, int fallback) {
        if (value == null) {
            return fallback;
        }
        if (value instanceof Number) {
            // Other numeric types are narrowed, so 3306.9 becomes 3306.
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
