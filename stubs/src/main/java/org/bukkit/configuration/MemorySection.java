// Stand-in for Paper's org.bukkit.configuration.MemorySection: a section of dotted paths kept in memory, falling back to the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String path;

    /** The root section: only FileConfiguration calls this. */
    protected MemorySection() {
        this.root = (FileConfiguration) this;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    @Override public String getCurrentPath() { return path; }
    @Override public String getName() { return path.substring(path.lastIndexOf('.') + 1); }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (Map.Entry<String, Object> sub : s.getValues(true).entrySet()) {
                    out.put(e.getKey() + "." + sub.getKey(), sub.getValue());
                }
            }
        }
        return out;
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public boolean isSet(String path) { return get(path, null) != null; }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        // Paths always split on '.' here; Bukkit takes the separator from the root's options, so
        // setting another separator has no effect in this stub.
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.map.get(keys[i]) instanceof MemorySection next)) return def;
            section = next;
        }
        Object value = section.map.get(keys[keys.length - 1]);
        return value != null ? value : def;
    }

    private Object getDefault(String path) {
        ConfigurationSection defaults = root.getDefaults();
        if (defaults == null || defaults == this) return null;
        return defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    @Override
    public void set(String path, Object value) {
        // Bukkit rejects an empty path with IllegalArgumentException; this stub stores the value
        // under an empty key.
        int dot = path.lastIndexOf('.');
        MemorySection section = value == null ? existingParent(path) : parent(path);
        if (section == null) return;
        String key = path.substring(dot + 1);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof ConfigurationSection copy) {
            MemorySection created = (MemorySection) createSection(path);
            for (Map.Entry<String, Object> e : copy.getValues(false).entrySet()) created.set(e.getKey(), e.getValue());
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // Bukkit rejects an empty path here; this stub makes a section under an empty key.
        MemorySection section = parent(path);
        String key = path.substring(path.lastIndexOf('.') + 1);
        MemorySection created = new MemorySection(section, key);
        section.map.put(key, created);
        return created;
    }

    /** The section holding the last key of the path, made where missing. */
    private MemorySection parent(String path) {
        MemorySection section = this;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.map.get(keys[i]) instanceof MemorySection)) section.map.put(keys[i], new MemorySection(section, keys[i]));
            section = (MemorySection) section.map.get(keys[i]);
        }
        return section;
    }

    private MemorySection existingParent(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0) return this;
        return get(path.substring(0, dot), null) instanceof MemorySection s ? s : null;
    }

    /** Turns loaded maps into sections, recursively. */
    protected void putAll(MemorySection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) {
                MemorySection child = new MemorySection(section, key);
                section.map.put(key, child);
                putAll(child, m);
            } else if (e.getValue() != null) {
                section.map.put(key, e.getValue());
            }
        }
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection s ? s : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override public String getString(String path) { return getString(path, toStringOrNull(getDefault(path))); }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    private static String toStringOrNull(Object o) { return o != null ? o.toString() : null; }

    @Override public int getInt(String path) { return getInt(path, get(path) instanceof Number n ? n.intValue() : 0); }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override public long getLong(String path) { return getLong(path, get(path) instanceof Number n ? n.longValue() : 0L); }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override public double getDouble(String path) { return getDouble(path, get(path) instanceof Number n ? n.doubleValue() : 0D); }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override public boolean getBoolean(String path) { return getBoolean(path, get(path) instanceof Boolean b && b); }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override public boolean isList(String path) { return get(path) instanceof List; }

    @Override public List<?> getList(String path) { return getList(path, get(path) instanceof List<?> l ? l : null); }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            // Bukkit also turns Character entries into their int code; this stub leaves them out.
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof String s) {
                try {
                    out.add(Integer.valueOf(s.trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: left out
                }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    /** Plain nested maps of this section's values, for saving. */
    protected Map<String, Object> toMaps() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof MemorySection s ? s.toMaps() : e.getValue());
        }
        return out;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
