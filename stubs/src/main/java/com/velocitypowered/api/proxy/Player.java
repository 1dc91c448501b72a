// Stand-in for Velocity's Player: a player connected to the proxy.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends ChannelMessageSource {
    UUID getUniqueId();

    InetSocketAddress getRemoteAddress();

    boolean isActive();

    void disconnect(Component reason);
}
