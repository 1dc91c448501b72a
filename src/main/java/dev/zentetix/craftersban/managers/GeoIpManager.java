/*
 * Returns GeoData for an IP address from the MaxMind City database at settings/modules.yml
 * geoip.database-path, caching each result per IP in a concurrent map until clearCache() runs. The
 * enabled flag is read once from modules.yml "geoip.enabled" at construction. An address the file
 * does not know, or a missing file (logged once), gives null. The country, ISP and proxy getters
 * return "Desconocido" or false when lookups are disabled or return null.
 */
package dev.zentetix.craftersban.managers;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.models.GeoData;

import com.maxmind.db.Reader;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GeoIpManager {

    private final CraftersBan plugin;
    private final Map<String, GeoData> cache;
    private boolean enabled;
    private Reader reader;
    private boolean missingLogged;

    public GeoIpManager(CraftersBan plugin) {
        this.plugin = plugin;
        this.cache = new ConcurrentHashMap<>();
        this.enabled = plugin.getConfigManager().isGeoIpEnabled();
    }

    public GeoData lookup(String ip) {
        // The disabled check comes before the cache, so nothing is read or stored while disabled.
        if (!enabled) return null;
        // A cached IP is returned directly, with no new GeoData built.
        if (cache.containsKey(ip)) {
            return cache.get(ip);
        }
        try {
            Reader db = reader();
            Map<?, ?> record = db != null ? db.get(InetAddress.getByName(ip), Map.class) : null;
            if (record == null) return null;
            // A City database holds no ISP; the proxy flag is read where the file has it.
            GeoData data = new GeoData(field(record, "country", "names", "en"), field(record, "country", "iso_code"),
                    field(record, "city", "names", "en"), field(record, "subdivisions", "names", "en"), null,
                    field(record, "location", "time_zone"), Boolean.parseBoolean(field(record, "traits", "is_anonymous_proxy")));
            cache.put(ip, data);
            return data;
        } catch (Exception e) {
            plugin.getLogger().warning("Error looking up GeoIP for " + ip + ": " + e.getMessage());
        }
        return null;
    }

    /** Opens the database file on first use; a missing file is logged once and gives null. */
    private synchronized Reader reader() throws Exception {
        if (reader == null) {
            File file = new File(plugin.getConfigManager().getGeoIpDatabasePath());
            if (!file.isFile()) {
                if (!missingLogged) plugin.getLogger().warning("GeoIP database not found: " + file.getPath());
                missingLogged = true;
                return null;
            }
            reader = new Reader(file);
        }
        return reader;
    }

    /** Walks the record's nested maps by key; a list on the way gives its first entry. */
    private static String field(Object node, String... keys) {
        for (String key : keys) {
            if (node instanceof List<?> list) node = list.isEmpty() ? null : list.get(0);
            node = node instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return node != null ? node.toString() : null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void clearCache() {
        cache.clear();
    }

    public String getCountry(String ip) {
        GeoData data = lookup(ip);
        return data != null ? data.getCountry() : "Desconocido";
    }

    public String getIsp(String ip) {
        GeoData data = lookup(ip);
        return data != null ? data.getIsp() : "Desconocido";
    }

    public boolean isProxy(String ip) {
        GeoData data = lookup(ip);
        return data != null ? data.isProxy() : false;
    }
}
