package dev.zentetix.craftersban.api;

import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * A snapshot of a player's punishment state at the time
 * {@link CraftersBanAPI#getProfile} was called.
 */
public final class PunishmentProfile {

    private final UUID uuid;
    private final String name;
    private final Punishment activeBan;
    private final Punishment activeMute;
    private final List<Punishment> activeWarnings;
    private final List<Punishment> history;
    private final int totalPunishments;

    /**
     * All arguments may be null. A null name becomes "Unknown" and null lists become empty.
     */
    public PunishmentProfile(UUID uuid, String name, Punishment activeBan,
                             Punishment activeMute, List<Punishment> activeWarnings,
                             List<Punishment> history) {
        this.uuid = uuid;
        this.name = name != null ? name : "Unknown";
        this.activeBan = activeBan;
        this.activeMute = activeMute;
        // This wraps the list the caller passed rather than copying it, so later changes to that
        // list show through.
        this.activeWarnings = Collections.unmodifiableList(
                activeWarnings != null ? activeWarnings : Collections.emptyList());
        this.history = Collections.unmodifiableList(
                history != null ? history : Collections.emptyList());
        // Fixed at construction from the history size, so it cannot exceed whatever limit the
        // history was loaded with.
        this.totalPunishments = this.history.size();
    }

    // ------------------------------------------------------------------ //
    // Core getters
    // ------------------------------------------------------------------ //

    public UUID getUniqueId() { return uuid; }
    public String getName() { return name; }

    // ------------------------------------------------------------------ //
    // isPunished convenience methods
    // ------------------------------------------------------------------ //

    /** @return true if the player has an active permanent or temporary ban. */
    public boolean isCurrentlyBanned() {
        // Calls isActive() again, so a punishment that was active when loaded but has since been
        // marked inactive reads as not banned.
        return activeBan != null && activeBan.isActive();
    }

    /** @return true if the player has an active permanent or temporary mute. */
    public boolean isCurrentlyMuted() {
        return activeMute != null && activeMute.isActive();
    }

    /** @return true if the player has at least one active warning. */
    public boolean hasActiveWarnings() {
        return !activeWarnings.isEmpty();
    }

    /**
     * Generic check for any punishment type.
     *
     * @param type the punishment type to check
     * @return true if an active punishment of that type exists
     */
    public boolean isActive(PunishmentType type) {
        switch (type) {
            case BAN:
            // IP types map onto the single ban or mute slot, because the profile keeps no separate
            // IP entries.
            case IPBAN: return isCurrentlyBanned();
            case MUTE:
            case IPMUTE: return isCurrentlyMuted();
            case WARN: return hasActiveWarnings();
            // Every other type reads as inactive, even if the history holds one.
            default: return false;
        }
    }

    // ------------------------------------------------------------------ //
    // Punishment accessors
    // ------------------------------------------------------------------ //

    /** @return the currently active ban, or empty if none. */
    public Optional<Punishment> getActiveBan() { return Optional.ofNullable(activeBan); }

    /** @return the currently active mute, or empty if none. */
    public Optional<Punishment> getActiveMute() { return Optional.ofNullable(activeMute); }

    /** @return read-only list of active warnings. */
    public List<Punishment> getActiveWarnings() { return activeWarnings; }

    /** @return read-only history (active + inactive). */
    public List<Punishment> getHistory() { return history; }

    /** @return number of punishments in the history (active + inactive). */
    public int getTotalPunishments() { return totalPunishments; }

    /**
     * Returns all punishments that are currently active (combines ban/mute/warn).
     *
     * @return immutable list of active punishments
     */
    public List<Punishment> getActivePunishments() {
        List<Punishment> active = new ArrayList<>();
        if (isCurrentlyBanned()) active.add(activeBan);
        if (isCurrentlyMuted()) active.add(activeMute);
        // Warnings are added without a further isActive() check, because they were filtered when
        // the profile was built.
        active.addAll(activeWarnings);
        return Collections.unmodifiableList(active);
    }

    @Override
    public String toString() {
        return "PunishmentProfile{uuid=" + uuid + ", name=" + name
                + ", banned=" + isCurrentlyBanned()
                + ", muted=" + isCurrentlyMuted()
                + ", warnings=" + activeWarnings.size()
                + ", total=" + totalPunishments + "}";
    }
}
