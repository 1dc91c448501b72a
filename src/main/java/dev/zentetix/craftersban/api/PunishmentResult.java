package dev.zentetix.craftersban.api;

import dev.zentetix.craftersban.models.Punishment;

import java.util.Optional;

/**
 * The result of a punishment dispatch attempt via the API.
 *
 * <p>Always check {@link #isSuccessful()} before accessing {@link #getPunishment()}.
 */
public final class PunishmentResult {

    private final boolean successful;
    private final Punishment punishment;
    private final FailureReason failureReason;
    private final String failureMessage;

    /**
     * Private so that only the two factories can build a result, keeping success and failure
     * fields exclusive.
     */
    private PunishmentResult(boolean successful, Punishment punishment,
                             FailureReason failureReason, String failureMessage) {
        this.successful = successful;
        this.punishment = punishment;
        this.failureReason = failureReason;
        this.failureMessage = failureMessage;
    }

    // ------------------------------------------------------------------ //
    // Factory methods
    // ------------------------------------------------------------------ //

    public static PunishmentResult success(Punishment punishment) {
        // The punishment may be null here, and toString prints "?" for its id in that case.
        return new PunishmentResult(true, punishment, null, null);
    }

    public static PunishmentResult failure(FailureReason reason, String message) {
        // The message can be null, in which case getFailureReason() is empty even on failure.
        return new PunishmentResult(false, null, reason, message);
    }

    // ------------------------------------------------------------------ //
    // Accessors
    // ------------------------------------------------------------------ //

    public boolean isSuccessful() { return successful; }

    /**
     * Returns the created punishment. Only present if {@link #isSuccessful()} is {@code true}.
     */
    public Optional<Punishment> getPunishment() { return Optional.ofNullable(punishment); }

    /**
     * Returns the failure reason type. Only present if {@link #isSuccessful()} is {@code false}.
     */
    public Optional<FailureReason> getFailureReasonType() { return Optional.ofNullable(failureReason); }

    /**
     * Returns the human-readable failure message.
     */
    public Optional<String> getFailureReason() { return Optional.ofNullable(failureMessage); }

    @Override
    public String toString() {
        // On success only the id is printed. On failure both the enum and the message are printed.
        return successful
                ? "PunishmentResult{SUCCESS, id=" + (punishment != null ? punishment.getId() : "?") + "}"
                : "PunishmentResult{FAILURE, reason=" + failureReason + ", msg=" + failureMessage + "}";
    }

    // ------------------------------------------------------------------ //
    // Failure reason constants
    // ------------------------------------------------------------------ //

    public enum FailureReason {
        /** The player is already actively punished for the same type. */
        ALREADY_PUNISHED,
        /** The target player could not be found. */
        PLAYER_NOT_FOUND,
        /** A {@code PlayerPrePunishEvent} was cancelled. */
        CANCELLED_BY_EVENT,
        /** The executor lacks the required permission. */
        PERMISSION_DENIED,
        /** The target is protected from punishment. */
        PLAYER_PROTECTED,
        /** Permanent punishment of this type is not allowed. */
        PERMANENT_NOT_ALLOWED,
        /** A database error occurred. */
        DATABASE_ERROR,
        /** The punishment to update/revoke was not found. */
        NOT_FOUND,
        /** No active punishment of that type exists for the player. */
        NOT_ACTIVE,
        /** An unexpected internal error occurred. */
        INTERNAL_ERROR
    }
}
