// Stand-in for Velocity's ChannelMessageSource: whatever sent a plugin message.
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSource {
}
