// Stand-in for a player on the Velocity proxy: its address, the server it is on, and its disconnect, printed as
// plain text.
package stubs.velocity;

import com.velocitypowered.api.proxy.Player;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class VelocityPlayer implements Player {
    private final VelocityProxy proxy;
    private final String username;
    private final UUID uuid;
    private final InetSocketAddress address;
    private VelocityBackend currentServer;
    private boolean active = true;

    VelocityPlayer(VelocityProxy proxy, String username, UUID uuid, InetSocketAddress address) {
        this.proxy = proxy;
        this.username = username;
        this.uuid = uuid;
        this.address = address;
    }

    public String getUsername() {
        return username;
    }

    public VelocityBackend getCurrentServer() {
        return currentServer;
    }

    void moveTo(VelocityBackend server) {
        leave();
        currentServer = server;
        server.players.add(this);
    }

    void quit() {
        active = false;
        leave();
    }

    private void leave() {
        if (currentServer != null) {
            currentServer.players.remove(this);
            currentServer = null;
        }
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return address;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void disconnect(Component reason) {
        if (!active) {
            return;
        }
        // The reason is only printed as plain text before the player is removed; Velocity instead
        // sends it to the client as a kick message and closes the connection.
        System.out.println("[disconnect " + username + "] " + PlainTextComponentSerializer.plainText().serialize(reason));
        proxy.remove(this);
    }
}
