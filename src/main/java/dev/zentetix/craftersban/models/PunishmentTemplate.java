/*
 * Immutable preset that pairs a name with a punishment type, a duration and a reason, all set once
 * in the constructor and only read afterwards.
 */
package dev.zentetix.craftersban.models;

/** A named preset: type, duration in milliseconds (-1 for permanent) and reason. */
public class PunishmentTemplate {

    private final String name;
    private final PunishmentType type;
    /**
     * A value of 3600000 is one hour; -1 follows the same permanent convention as a punishment's
     * end.
     */
    private final long duration;
    private final String reason;

    public PunishmentTemplate(String name, PunishmentType type, long duration, String reason) {
        this.name     = name;
        this.type     = type;
        this.duration = duration;
        this.reason   = reason;
    }

    public String getName()         { return name; }
    public PunishmentType getType() { return type; }
    public long getDuration()       { return duration; }
    public String getReason()       { return reason; }
}
