/*
 * Turns a player name into a PlayerData, either by computing the offline UUID locally or by asking
 * the HTTP profile service. The static getUUID goes through the plugin's shared fetcher instance,
 * so callers need no reference to it. Any failure, whether a timeout, a non-200 reply or malformed
 * JSON, yields null instead of an exception. The remote path blocks the calling thread for up to
 * the configured timeout on both connect and read.
 */
package dev.zentetix.craftersban.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.config.ConfigManager;
import dev.zentetix.craftersban.database.PlayerData;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Resolves a player name to its UUID: the offline-mode UUID when the server runs in offline mode,
 * otherwise the profile look-up by name. An unknown name or a failed look-up gives null.
 */
public class UUIDFetcher {

    public static UUID getUUID(String name) {
        PlayerData data = JavaPlugin.getPlugin(CraftersBan.class).getUuidFetcher().fetch(name);
        return data != null ? data.getUuid() : null;
    }

    public PlayerData fetch(String name) {
        ConfigManager config = JavaPlugin.getPlugin(CraftersBan.class).getConfigManager();
        String mode = config.getServerOfflineMode();
        // Offline handling applies for "true", or for "auto" when the server itself runs in
        // offline mode. Any other value, "false" included, takes the remote path, and the
        // comparisons ignore case.
        if (mode.equalsIgnoreCase("true") || (mode.equalsIgnoreCase("auto") && !Bukkit.getOnlineMode())) {
            // Name-based UUID of "OfflinePlayer:" plus the name exactly as typed, so "Bob" and
            // "bob" give different UUIDs; the test's BOB constant is built the same way.
            return new PlayerData(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        }
        try {
            String base = config.getModulesConfig().getString("performance.mojang-api-url",
                    "https://api.mojang.com/users/profiles/minecraft/");
            HttpURLConnection conn = (HttpURLConnection) new URL(base
                    + URLEncoder.encode(name, StandardCharsets.UTF_8)).openConnection();
            // The configured value is narrowed to int; URLConnection takes it in milliseconds.
            conn.setConnectTimeout((int) config.getMojangApiTimeout());
            conn.setReadTimeout((int) config.getMojangApiTimeout());
            // 204 and 404 both mean no such profile.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // The reply carries the id as 32 characters without dashes, which the pattern
                // regroups as 8-4-4-4-12. An id of any other shape is left unchanged,
                // UUID.fromString then throws, and the catch below turns that into null.
                String id = json.get("id").getAsString()
                        .replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
                // The name comes from the reply, not from the argument.
                return new PlayerData(UUID.fromString(id), json.get("name").getAsString());
            }
        } catch (Exception e) {
            return null;
        }
    }
}
