// Stand-in for Paper's org.bukkit.plugin.PluginManager: only the members CraftersBan calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
    Plugin getPlugin(String name);
    boolean isPluginEnabled(String name);
}
