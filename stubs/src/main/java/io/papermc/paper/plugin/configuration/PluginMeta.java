// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta: a plugin's name, version and main class.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
    String getMainClass();
}
