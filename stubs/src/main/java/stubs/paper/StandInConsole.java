// Stand-in for Paper's console sender: every permission; what it is sent is printed `[console] <text>`.
package stubs.paper;

import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    /**
     * Messages are flattened to plain text and printed with a [console] prefix, rather than logged
     * by Paper's console.
     */
    @Override public void sendMessage(String message) { server.print("[console] ", StandInServer.plain(message)); }
    @Override public void sendMessage(Component message) { server.print("[console] ", StandInServer.plain(message)); }
    @Override public void sendMessage(Identity source, Component message, MessageType type) { sendMessage(message); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public Server getServer() { return server; }
}
