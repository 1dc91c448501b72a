// Stand-in for Paper's org.bukkit.command.CommandSender: only the members CraftersBan calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Server;

public interface CommandSender extends Audience {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
    Server getServer();
}
