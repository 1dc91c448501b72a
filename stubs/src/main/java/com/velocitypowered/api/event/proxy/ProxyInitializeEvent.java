// Stand-in for Velocity's ProxyInitializeEvent: fired once the plug-ins are loaded.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
