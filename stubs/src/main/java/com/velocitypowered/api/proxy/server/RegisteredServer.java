// Stand-in for Velocity's RegisteredServer: a backend server known to the proxy.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

import java.util.Collection;

public interface RegisteredServer {
    ServerInfo getServerInfo();

    Collection<Player> getPlayersConnected();

    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
