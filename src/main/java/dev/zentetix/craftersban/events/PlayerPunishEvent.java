package dev.zentetix.craftersban.events;

import dev.zentetix.craftersban.models.Punishment;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Asynchronous event for a punishment that was issued
 * (or revoked if {@link #wasRevoked()} is {@code true}).
 */
public final class PlayerPunishEvent extends Event {
    /**
     * Bukkit finds listeners through a static HandlerList, so one list is shared by every instance
     * of this event.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Punishment punishment;
    private final CommandSender executor;
    private final boolean wasRevoked;

    public PlayerPunishEvent(Punishment punishment, CommandSender executor, boolean wasRevoked) {
        // Marks the event as asynchronous. Bukkit refuses to fire it from the main server thread,
        // and listeners must not use thread-bound server APIs.
        super(true);
        this.punishment = punishment;
        this.executor = executor;
        this.wasRevoked = wasRevoked;
    }

    /**
     * Returns the punishment that was applied or revoked.
     *
     * @return applied punishment
     */
    public Punishment getPunishment() {
        return punishment;
    }

    /**
     * Returns the staff member or console that issued the punishment.
     *
     * @return punishment executor
     */
    public CommandSender getExecutor() {
        return executor;
    }

    /**
     * Returns {@code true} if this event represents a revocation rather than a new punishment.
     *
     * @return {@code true} if the punishment was revoked, {@code false} if newly issued
     */
    public boolean wasRevoked() {
        return wasRevoked;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks up this static method by reflection when listeners register. The event cannot
     * be registered without it.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
