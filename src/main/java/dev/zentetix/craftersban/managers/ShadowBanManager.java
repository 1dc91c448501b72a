/*
 * Tracks shadow-banned players as a concurrent set of UUIDs, so checks and updates may come from
 * several threads. Adding and removing return whether the set actually changed, which lets callers
 * tell a duplicate or a missing entry apart.
 */
package dev.zentetix.craftersban.managers;

import dev.zentetix.craftersban.CraftersBan;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ShadowBanManager {

    private final Set<UUID> shadowBannedPlayers = ConcurrentHashMap.newKeySet();

    public ShadowBanManager(CraftersBan plugin) {
    }

    public boolean isShadowBanned(UUID uuid) {
        return shadowBannedPlayers.contains(uuid);
    }

    public boolean addShadowBan(UUID uuid) {
        return shadowBannedPlayers.add(uuid);
    }

    public boolean removeShadowBan(UUID uuid) {
        return shadowBannedPlayers.remove(uuid);
    }
}
