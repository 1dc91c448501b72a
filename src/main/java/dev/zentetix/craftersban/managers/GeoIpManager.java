/*
 * Returns GeoData for an IP address, caching each result per IP in a concurrent map until
 * clearCache() runs. The enabled flag is read once from "geoip.enabled", defaulting to true, at
 * construction. The country, ISP and proxy getters return "Desconocido" or false when lookups are
 * disabled or return null.
 */
package dev.zentetix.craftersban.managers;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.models.GeoData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GeoIpManager {

    private final CraftersBan plugin;
    private final Map<String, GeoData> cache;
    private boolean enabled;

    public GeoIpManager(CraftersBan plugin) {
        this.plugin = plugin;
        this.cache = new ConcurrentHashMap<>();
        this.enabled = plugin.getConfig().getBoolean("geoip.enabled", true);
    }

    public GeoData lookup(String ip) {
        // The disabled check comes before the cache, so nothing is read or stored while disabled.
        if (!enabled) return null;
        // A cached IP is returned directly, with no new GeoData built.
        if (cache.containsKey(ip)) {
            return cache.get(ip);
        }
        try {
            // Fixed placeholder data; no real lookup is performed
            GeoData data = new GeoData("United States", "US", "New York", "New York", "Example ISP", "America/New_York", false);
            cache.put(ip, data);
            return data;
        } catch (Exception e) {
            plugin.getLogger().warning("Error looking up GeoIP for " + ip + ": " + e.getMessage());
        }
        return null;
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
