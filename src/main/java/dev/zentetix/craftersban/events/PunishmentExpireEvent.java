package dev.zentetix.craftersban.events;

import dev.zentetix.craftersban.models.Punishment;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Asynchronous event for a punishment that has ended.
 * <p>
 * Use {@link #getExpireReason()} to distinguish why the punishment ended.
 */
public final class PunishmentExpireEvent extends Event {
    /**
     * Bukkit finds listeners through a static HandlerList, so one list is shared by every instance
     * of this event.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Punishment punishment;
    private final ExpireReason reason;

    public PunishmentExpireEvent(Punishment punishment, ExpireReason reason) {
        // Marks the event as asynchronous. Bukkit refuses to fire it from the main server thread,
        // and listeners must not use thread-bound server APIs.
        super(true);
        this.punishment = punishment;
        this.reason = reason;
    }

    /**
     * Returns the punishment that has expired or been revoked.
     *
     * @return expired punishment
     */
    public Punishment getPunishment() {
        return punishment;
    }

    /**
     * Returns the reason this punishment ended.
     *
     * @return {@link ExpireReason} describing why the punishment expired
     */
    public ExpireReason getExpireReason() {
        return reason;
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

    /**
     * Describes why a punishment ended.
     */
    public enum ExpireReason {
        /**
         * The punishment reached its natural end date.
         */
        NATURAL,
        /**
         * The punishment was revoked.
         */
        REVOKED,
        /**
         * The punishment was cleared by the system.
         */
        SYSTEM
    }
}
