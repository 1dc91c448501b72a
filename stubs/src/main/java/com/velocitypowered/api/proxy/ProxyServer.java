// Stand-in for Velocity's ProxyServer: the proxy as plug-ins see it.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.Optional;

public interface ProxyServer {
    Optional<RegisteredServer> getServer(String name);

    Collection<RegisteredServer> getAllServers();

    Collection<Player> getAllPlayers();

    ChannelRegistrar getChannelRegistrar();

    Scheduler getScheduler();
}
