// Stand-in for Velocity's ChannelRegistrar: the channels the proxy listens on for plug-ins.
package com.velocitypowered.api.proxy.messages;

public interface ChannelRegistrar {
    void register(ChannelIdentifier... identifiers);

    void unregister(ChannelIdentifier... identifiers);
}
