// Stand-in for a Velocity backend server: as RegisteredServer it prints the plug-in messages it receives, as
// ServerConnection it is the source of the messages it sends.
package stubs.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VelocityBackend implements RegisteredServer, ServerConnection {
    private final ServerInfo info;
    final List<Player> players = new ArrayList<>();

    public VelocityBackend(String name, InetSocketAddress address) {
        this.info = new ServerInfo(name, address);
    }

    @Override
    public ServerInfo getServerInfo() {
        return info;
    }

    @Override
    public Collection<Player> getPlayersConnected() {
        return new ArrayList<>(players);
    }

    @Override
    public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
        System.out.println("[server " + info.getName() + "] " + new String(data, StandardCharsets.UTF_8));
        return true;
    }
}
