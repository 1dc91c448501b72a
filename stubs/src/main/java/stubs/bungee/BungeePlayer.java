// Stand-in for a player on the BungeeCord proxy: a ProxiedPlayer (java.lang.reflect.Proxy) answering its name,
// UUID, address, server and connected state; its disconnect is printed as plain text. Other members throw
// UnsupportedOperationException.
package stubs.bungee;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

final class BungeePlayer implements InvocationHandler {
    private final BungeeProxy proxy;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private ProxiedPlayer self;
    private BungeeBackend server;
    private boolean connected = true;

    private BungeePlayer(BungeeProxy proxy, String name, UUID uuid, InetSocketAddress address) {
        this.proxy = proxy;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
    }

    static ProxiedPlayer create(BungeeProxy proxy, String name, UUID uuid, InetSocketAddress address) {
        BungeePlayer handler = new BungeePlayer(proxy, name, uuid, address);
        handler.self = (ProxiedPlayer) Proxy.newProxyInstance(BungeePlayer.class.getClassLoader(), new Class<?>[] {ProxiedPlayer.class}, handler);
        return handler.self;
    }

    static BungeePlayer of(ProxiedPlayer player) {
        return (BungeePlayer) Proxy.getInvocationHandler(player);
    }

    void moveTo(BungeeBackend target) {
        if (server != null) {
            server.players.remove(self);
        }
        server = target;
        if (target != null) {
            target.players.add(self);
        }
    }

    void quit() {
        connected = false;
        moveTo(null);
    }

    @Override
    public Object invoke(Object player, Method method, Object[] args) {
        switch (method.getName()) {
            case "getName", "getDisplayName", "toString":
                return name;
            case "getUniqueId":
                return uuid;
            case "getUUID":
                return uuid.toString();
            case "getAddress", "getSocketAddress":
                return address;
            case "isConnected":
                return connected;
            case "getServer":
                return server;
            case "hashCode":
                return System.identityHashCode(player);
            case "equals":
                return player == args[0];
            // Prints the reason and removes the player from BungeeProxy at once, which fires
            // PlayerDisconnectEvent; BungeeCord instead sends the reason to the client and closes
            // its connection.
            case "disconnect":
                if (connected) {
                    System.out.println("[disconnect " + name + "] " + plain(args[0]));
                    proxy.remove((ProxiedPlayer) player);
                }
                return null;
            default:
                throw new UnsupportedOperationException(method.toString());
        }
    }

    private static String plain(Object reason) {
        if (reason instanceof BaseComponent[]) {
            return BaseComponent.toPlainText((BaseComponent[]) reason);
        }
        if (reason instanceof BaseComponent) {
            return ((BaseComponent) reason).toPlainText();
        }
        return ChatColor.stripColor(String.valueOf(reason));
    }
}
