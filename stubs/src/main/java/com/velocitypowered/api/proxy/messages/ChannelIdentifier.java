// Stand-in for Velocity's ChannelIdentifier: names a plugin message channel.
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {
    String getId();
}
