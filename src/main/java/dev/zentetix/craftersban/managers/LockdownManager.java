/*
 * Holds lockdown state in memory: a global flag that is independent of per-server locks, plus an
 * optional reason and staff name for each server. lockServer only marks a server as locked, and
 * its reason and staff are set through separate calls. unlockServer clears all three entries for
 * that server. Lookups fall back to an empty reason and to CONSOLE as the staff name.
 */
package dev.zentetix.craftersban.managers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LockdownManager {

    private Set<String> lockedServers = new HashSet<>();
    private boolean globalLockdown = false;
    private final Map<String, String> lockdownReasons = new HashMap<>();
    private final Map<String, String> lockdownStaff = new HashMap<>();

    public LockdownManager() {
    }

    public boolean isGlobalLockdown() {
        return globalLockdown;
    }

    public void setGlobalLockdown(boolean lockdown) {
        this.globalLockdown = lockdown;
    }

    public boolean isServerLocked(String server) {
        return lockedServers.contains(server);
    }

    public void lockServer(String server) {
        lockedServers.add(server);
    }

    public void unlockServer(String server) {
        lockedServers.remove(server);
        lockdownReasons.remove(server);
        lockdownStaff.remove(server);
    }

    public Set<String> getLockedServers() {
        // Returns a copy, so callers can iterate over it or change it without touching the stored
        // lock set.
        return new HashSet<>(lockedServers);
    }

    public String getLockdownReason(String server) {
        return lockdownReasons.getOrDefault(server, "");
    }

    public void setLockdownReason(String server, String reason) {
        lockdownReasons.put(server, reason);
    }

    public String getLockdownStaff(String server) {
        return lockdownStaff.getOrDefault(server, "CONSOLE");
    }

    public void setLockdownStaff(String server, String staffName) {
        lockdownStaff.put(server, staffName);
    }
}
