// Stand-in for Paper's org.bukkit.entity.Player: only the members CraftersBan calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer {
    InetSocketAddress getAddress();
    void kick(Component message);
    void kickPlayer(String message);
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    Component displayName();
}
