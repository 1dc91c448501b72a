package dev.zentetix.craftersban.events;

import dev.zentetix.craftersban.models.Punishment;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Cancellable event linking a joining player to a banned account.
 */
public final class AltDetectEvent extends Event implements Cancellable {
    /**
     * Bukkit finds listeners through a static HandlerList, so one list is shared by every instance
     * of this event.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player joiningPlayer;
    private final UUID linkedBannedUuid;
    private final String linkedBannedName;
    private final Punishment activeBan;
    /**
     * Set once when the event is built. Listeners can read it but cannot change it.
     */
    private final RiskLevel riskLevel;
    /**
     * Starts as false, so the event is not cancelled unless a listener cancels it.
     */
    private boolean cancelled = false;

    public AltDetectEvent(Player joiningPlayer, UUID linkedBannedUuid,
                           String linkedBannedName, Punishment activeBan,
                           RiskLevel riskLevel) {
        this.joiningPlayer = joiningPlayer;
        this.linkedBannedUuid = linkedBannedUuid;
        this.linkedBannedName = linkedBannedName;
        this.activeBan = activeBan;
        this.riskLevel = riskLevel;
    }

    /**
     * Returns the player who just joined and triggered detection.
     *
     * @return the joining player
     */
    public Player getPlayer() {
        return joiningPlayer;
    }

    /**
     * Returns the UUID of the banned account linked to this join.
     *
     * @return linked banned player UUID
     */
    public UUID getLinkedBannedUuid() {
        return linkedBannedUuid;
    }

    /**
     * Returns the name of the banned account linked to this join.
     *
     * @return linked banned player name
     */
    public String getLinkedBannedName() {
        return linkedBannedName;
    }

    /**
     * Returns the active punishment record on the linked account.
     *
     * @return the linked account's active ban
     */
    public Punishment getActiveBan() {
        return activeBan;
    }

    /**
     * Returns the risk level calculated for this join.
     *
     * @return {@link RiskLevel#LOW}, {@link RiskLevel#MEDIUM}, or {@link RiskLevel#HIGH}
     */
    public RiskLevel getRiskLevel() {
        return riskLevel;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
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
     * Risk level classification for an alt-detection match.
     */
    public enum RiskLevel {
        LOW,
        MEDIUM,
        HIGH
    }
}
