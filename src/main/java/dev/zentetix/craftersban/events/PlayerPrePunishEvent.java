package dev.zentetix.craftersban.events;

import dev.zentetix.craftersban.models.Punishment;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Cancellable event carrying a pending punishment and the sender that issued it.
 */
public final class PlayerPrePunishEvent extends Event implements Cancellable {
    /**
     * Bukkit finds listeners through a static HandlerList, so one list is shared by every instance
     * of this event.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Punishment punishment;
    private final CommandSender executor;
    private boolean cancelled = false;
    /**
     * Holds this default reason until a listener supplies its own.
     */
    private String cancelReason = "Punishment cancelled by a plugin.";

    public PlayerPrePunishEvent(Punishment punishment, CommandSender executor) {
        this.punishment = punishment;
        this.executor = executor;
    }

    /**
     * Returns the punishment that is about to be recorded.
     *
     * @return pending punishment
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

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /**
     * Returns the cancellation reason.
     *
     * @return cancellation reason
     */
    public String getCancelReason() {
        return cancelReason;
    }

    /**
     * Sets the cancellation reason.
     *
     * @param reason cancellation reason; {@code null} is stored as an empty string
     */
    public void setCancelReason(String reason) {
        // Null is turned into an empty string, so getCancelReason never returns null.
        this.cancelReason = reason != null ? reason : "";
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
