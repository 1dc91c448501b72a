/*
 * Carries the details of one punishment to dispatchPunishment as an immutable value assembled
 * through a fluent Builder. Builder setters only store fields; build() hands the builder to the
 * private constructor, which rejects a missing target or type and fills defaults for executor name
 * and reason. Target name, executor UUID and server may stay null and are defaulted later by the
 * dispatcher. Duration starts as -1, so a request is permanent unless a duration is set.
 */
package dev.zentetix.craftersban.api;

import dev.zentetix.craftersban.models.PunishmentType;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable data holder for a punishment request.
 * Constructed exclusively via {@link Builder}.
 *
 * <p>Usage:
 * <pre>{@code
 * PunishmentRequest req = PunishmentRequest.builder()
 *     .target(playerUuid)
 *     .targetName("Steve")
 *     .executor(adminUuid)
 *     .executorName("Alex")
 *     .type(PunishmentType.BAN)
 *     .duration(-1)          // permanent
 *     .reason("Cheating")
 *     .build();
 * }</pre>
 */
public final class PunishmentRequest {

    private final UUID targetUuid;
    private final String targetName;
    private final UUID executorUuid;
    private final String executorName;
    private final PunishmentType type;
    private final long duration;     // -1 = permanent
    private final String reason;
    private final boolean silent;
    private final String server;

    private PunishmentRequest(Builder b) {
        // A missing target or type makes build() throw NullPointerException with this message, so
        // no request exists without both.
        this.targetUuid = Objects.requireNonNull(b.targetUuid, "target UUID must not be null");
        this.targetName = b.targetName;
        this.executorUuid = b.executorUuid; // may be null → CONSOLE
        // Defaults to "CONSOLE", so consumers never see a null executor name or reason.
        this.executorName = b.executorName != null ? b.executorName : "CONSOLE";
        this.type = Objects.requireNonNull(b.type, "punishment type must not be null");
        this.duration = b.duration;
        this.reason = b.reason != null ? b.reason : "No reason provided";
        this.silent = b.silent;
        this.server = b.server;
    }

    // ------------------------------------------------------------------ //
    // Getters
    // ------------------------------------------------------------------ //

    public UUID getTargetUuid() { return targetUuid; }
    /**
     * May be null; dispatchPunishment then stores "Unknown".
     */
    public String getTargetName() { return targetName; }
    public UUID getExecutorUuid() { return executorUuid; }
    public String getExecutorName() { return executorName; }
    public PunishmentType getType() { return type; }
    public long getDuration() { return duration; }
    /**
     * Only exactly -1 counts; duration(0) or another negative value is not permanent and is added
     * to the start time as given.
     */
    public boolean isPermanent() { return duration == -1L; }
    public String getReason() { return reason; }
    public boolean isSilent() { return silent; }
    /**
     * Null here makes dispatchPunishment use the configured server name.
     */
    public String getServer() { return server; }

    // ------------------------------------------------------------------ //
    // Builder
    // ------------------------------------------------------------------ //

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private UUID targetUuid;
        private String targetName;
        private UUID executorUuid;
        private String executorName;
        private PunishmentType type;
        /**
         * Preset to -1 so that a request built without calling duration() is permanent.
         */
        private long duration = -1L; // default: permanent
        private String reason;
        private boolean silent = false;
        private String server;

        private Builder() {}

        public Builder target(UUID targetUuid) {
            this.targetUuid = targetUuid;
            return this;
        }

        public Builder targetName(String name) {
            this.targetName = name;
            return this;
        }

        public Builder executor(UUID executorUuid) {
            this.executorUuid = executorUuid;
            return this;
        }

        public Builder executorName(String name) {
            this.executorName = name;
            return this;
        }

        public Builder type(PunishmentType type) {
            this.type = type;
            return this;
        }

        /**
         * Sets the duration in milliseconds. Use -1 for permanent (default).
         *
         * @param millis duration in ms, or -1 for permanent
         */
        public Builder duration(long millis) {
            // Any value is accepted unchecked; the unit is milliseconds, e.g. one hour is
            // 3,600,000.
            this.duration = millis;
            return this;
        }

        /** Sets the duration to permanent (-1). */
        public Builder permanent() {
            // Same effect as duration(-1), and it overrides any duration set earlier.
            this.duration = -1L;
            return this;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder silent(boolean silent) {
            this.silent = silent;
            return this;
        }

        public Builder server(String server) {
            this.server = server;
            return this;
        }

        /**
         * Each call builds a new request from the current field values, so the builder can be
         * changed and built again without affecting earlier requests.
         */
        public PunishmentRequest build() {
            return new PunishmentRequest(this);
        }
    }

    @Override
    public String toString() {
        // Shows only type, target, duration and silence; names, reason and server are left out.
        return "PunishmentRequest{type=" + type + ", target=" + targetUuid
                + ", duration=" + (isPermanent() ? "PERMANENT" : duration + "ms")
                + ", silent=" + silent + "}";
    }
}
