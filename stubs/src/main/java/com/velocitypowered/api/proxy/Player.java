// Stand-in for Velocity's Player: a player connected to the proxy.
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player {
    UUID getUniqueId();

    InetSocketAddress getRemoteAddress();

    boolean isActive();

    void disconnect(Component reason);
}
