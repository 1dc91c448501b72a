// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: plugin.yml read with SnakeYAML (main, name, version, commands).
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<String, Object> map;
        try {
            map = new Yaml().load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e.getMessage());
        }
        if (map == null || map.get("name") == null || map.get("main") == null || map.get("version") == null) {
            throw new InvalidDescriptionException("plugin.yml needs name, main and version");
        }
        // The name is kept as given in this stub, whereas Bukkit rejects names with characters
        // outside letters, digits, spaces, underscores, dots and hyphens, and turns spaces into
        // underscores.
        name = map.get("name").toString();
        version = map.get("version").toString();
        main = map.get("main").toString();
        Object cmds = map.get("commands");
        if (cmds instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Map<String, Object> props = e.getValue() instanceof Map<?, ?> p ? (Map<String, Object>) p : Map.of();
                commands.put(e.getKey().toString(), props);
            }
        }
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    @Override public String getMainClass() { return main; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
}
