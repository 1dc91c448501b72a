// Stand-in for Paper's player: name, offline-mode UUID, address, op flag; what it is sent, kicks and opened inventories are printed.
package stubs.paper;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Server;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final boolean op;
    volatile boolean online;
    private volatile InventoryView openView;

    StandInPlayer(StandInServer server, String name, UUID uuid, InetSocketAddress address, boolean op) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.op = op;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public boolean isOp() { return op; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return server.hasPlayedBefore(uuid); }
    @Override public Player getPlayer() { return online ? this : server.getPlayer(uuid); }
    @Override public Server getServer() { return server; }
    @Override public Component displayName() { return Component.text(name); }
    @Override public boolean hasPermission(String permission) { return op || server.granted(name).contains(permission); }

    @Override
    public void sendMessage(String message) {
        if (online) server.print("[to " + name + "] ", StandInServer.plain(message));
    }

    @Override
    public void sendMessage(Component message) {
        if (online) server.print("[to " + name + "] ", StandInServer.plain(message));
    }

    @Override public void sendMessage(Identity source, Component message, MessageType type) { sendMessage(message); }

    @Override
    public void kick(Component message) {
        if (!server.isPrimaryThread()) throw new IllegalStateException("Asynchronous player kick!");
        if (!online) return;
        server.print("[kick " + name + "] ", StandInServer.plain(message));
        server.remove(this);
    }

    @Override
    public void kickPlayer(String message) {
        kick(LegacyComponentSerializer.legacySection().deserialize(message == null ? "" : message));
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName() + " is not registered to send on channel " + channel);
        }
        // The payload is printed as UTF-8 text instead of being sent to the client, and it is
        // dropped while the player is offline.
        if (online) server.print("[channel " + channel + "] ", new String(message, java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // Only inventories made by this stub are accepted; any other Inventory throws
        // ClassCastException here, where Paper would open it.
        StandInInventory inv = (StandInInventory) inventory;
        server.print("[inventory " + name + "] ", StandInServer.plain(inv.title));
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            ItemMeta meta = item.getItemMeta();
            StringBuilder line = new StringBuilder(meta != null && meta.hasDisplayName() ? StandInServer.plain(meta.displayName()) : item.getType().name());
            List<Component> lore = meta != null && meta.hasLore() ? meta.lore() : new ArrayList<>();
            for (Component l : lore) line.append(" | ").append(StandInServer.plain(l));
            server.print("[slot " + slot + "] ", line.toString());
        }
        HumanEntity self = this;
        openView = new InventoryView() {
            @Override public Inventory getTopInventory() { return inventory; }
            @Override public HumanEntity getPlayer() { return self; }
        };
        return openView;
    }

    @Override public InventoryView getOpenInventory() { return openView; }
    /**
     * Only clears the view, while Paper also fires InventoryCloseEvent.
     */
    @Override public void closeInventory() { openView = null; }
}
