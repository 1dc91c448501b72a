// Stand-in for Paper's io.papermc.paper.chat.ChatRenderer: how one viewer sees a chat message.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** "<name>: <message>" for every viewer. */
    static ChatRenderer defaultRenderer() {
        return (source, name, message, viewer) -> Component.text().append(name).append(Component.text(": ")).append(message).build();
    }
}
