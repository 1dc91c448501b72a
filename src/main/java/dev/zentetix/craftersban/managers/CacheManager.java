/*
 * Holds in memory the active bans, IP bans, mutes and IP mutes, per-server lockdown flags and one
 * global chat-mute flag. Bans and mutes are keyed by player UUID, and IP bans and IP mutes by the
 * IP string. Each key holds at most one punishment, and adding replaces the previous one. The maps
 * are concurrent so async chat threads and the main thread can share them, and the snapshot
 * methods return copies for iteration.
 */
package dev.zentetix.craftersban.managers;

import dev.zentetix.craftersban.models.Punishment;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {

    private final ConcurrentHashMap<UUID, Punishment> activeBans = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Punishment> activeIpBans = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Punishment> activeMutes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Punishment> activeIpMutes = new ConcurrentHashMap<>();
    /**
     * Servers that were never set read as false through getOrDefault in isLockdownActive.
     */
    private final ConcurrentHashMap<String, Boolean> lockdownActive = new ConcurrentHashMap<>();
    private volatile boolean chatMuted = false;

    public Optional<Punishment> getActiveBan(UUID uuid) {
        return Optional.ofNullable(activeBans.get(uuid));
    }

    public void addActiveBan(UUID uuid, Punishment p) {
        activeBans.put(uuid, p);
    }

    public void removeActiveBan(UUID uuid) {
        activeBans.remove(uuid);
    }

    public Optional<Punishment> getActiveMute(UUID uuid) {
        return Optional.ofNullable(activeMutes.get(uuid));
    }

    public void addActiveMute(UUID uuid, Punishment p) {
        activeMutes.put(uuid, p);
    }

    public void removeActiveMute(UUID uuid) {
        activeMutes.remove(uuid);
    }

    public Optional<Punishment> getActiveIpBan(String ip) {
        return Optional.ofNullable(activeIpBans.get(ip));
    }

    public void addActiveIpBan(String ip, Punishment p) {
        activeIpBans.put(ip, p);
    }

    public void removeActiveIpBan(String ip) {
        activeIpBans.remove(ip);
    }

    public Optional<Punishment> getActiveIpMute(String ip) {
        return Optional.ofNullable(activeIpMutes.get(ip));
    }

    public void addActiveIpMute(String ip, Punishment p) {
        activeIpMutes.put(ip, p);
    }

    public void removeActiveIpMute(String ip) {
        activeIpMutes.remove(ip);
    }

    public boolean isLockdownActive(String serverName) {
        return lockdownActive.getOrDefault(serverName, false);
    }

    public void setLockdownActive(String serverName, boolean active) {
        lockdownActive.put(serverName, active);
    }

    public boolean isChatMuted() {
        return chatMuted;
    }

    public void setChatMuted(boolean muted) {
        this.chatMuted = muted;
    }

    public Map<UUID, Punishment> snapshotActiveBans() {
        // The HashMap copy is detached: later cache changes don't show in it, and editing it
        // doesn't touch the cache.
        return new HashMap<>(activeBans);
    }

    public Map<UUID, Punishment> snapshotActiveMutes() {
        return new HashMap<>(activeMutes);
    }

    public Map<String, Punishment> snapshotActiveIpBans() {
        return new HashMap<>(activeIpBans);
    }

    public Map<String, Punishment> snapshotActiveIpMutes() {
        return new HashMap<>(activeIpMutes);
    }

    /**
     * Resets everything, including the lockdown flags and the chat mute, to the empty or false
     * state.
     */
    public void clear() {
        activeBans.clear();
        activeMutes.clear();
        activeIpBans.clear();
        activeIpMutes.clear();
        lockdownActive.clear();
        chatMuted = false;
    }

    /**
     * Returns -1 for permanent punishments and otherwise the milliseconds until the end, which
     * turns negative once the end has passed. For example, an end 10000 ms from now returns 10000.
     */
    public long getRemainingTime(Punishment punishment) {
        if (punishment.isPermanent()) return -1;
        return punishment.getEnd() - System.currentTimeMillis();
    }
}
