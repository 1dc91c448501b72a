package dev.zentetix.craftersban.database;

import java.util.UUID;

/** A stored player: UUID and last known name. */
public class PlayerData {

    private final UUID uuid;
    private final String name;

    public PlayerData(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUuid()   { return uuid; }
    public String getName() { return name; }
}
