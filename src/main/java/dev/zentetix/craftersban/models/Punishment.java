/*
 * Holds one punishment as a mutable bean filled through setters. Its only logic derives
 * permanence, expiry and effective activity from the end time and the clock. Readers such as the
 * kick-screen formatter take {remaining} and {expires} from end, and {duration} from the separate
 * duration field, so the two time values are read independently and nothing here keeps them
 * consistent.
 */
package dev.zentetix.craftersban.models;

import java.util.UUID;

/**
 * One punishment record. An end of -1 means permanent; times are epoch milliseconds.
 */
public class Punishment {

    private int id;
    private UUID uuid;
    private String name;
    private String ip;
    private PunishmentType type;
    private String reason;
    private UUID staffUuid;
    /**
     * May be null; the kick screen then shows CONSOLE in place of the staff name.
     */
    private String staffName;
    private long duration;
    private long start;
    private long end;
    private boolean active;
    private boolean silent;
    private String server;

    /**
     * Permanence is judged on end alone; duration is not consulted, so a record with end -1 counts
     * as permanent whatever its duration holds.
     */
    public boolean isPermanent() {
        return end == -1;
    }

    /**
     * Reads the wall clock on each call, so two calls on the same object can disagree. An end
     * equal to the current millisecond already counts as expired, and a permanent record never
     * expires.
     */
    public boolean isExpired() {
        return !isPermanent() && end <= System.currentTimeMillis();
    }

    /** The active flag, unless the record has expired. */
    public boolean isActive() {
        return active && !isExpired();
    }

    /** The number shown to staff as #id: the record's own id. */
    public int getTypeId() {
        return id;
    }

    public int getId()                  { return id; }
    public void setId(int id)           { this.id = id; }
    public UUID getUuid()               { return uuid; }
    public void setUuid(UUID uuid)      { this.uuid = uuid; }
    public String getName()             { return name; }
    public void setName(String name)    { this.name = name; }
    public String getIp()               { return ip; }
    public void setIp(String ip)        { this.ip = ip; }
    public PunishmentType getType()     { return type; }
    public void setType(PunishmentType type) { this.type = type; }
    public String getReason()           { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    public UUID getStaffUuid()          { return staffUuid; }
    public void setStaffUuid(UUID staffUuid) { this.staffUuid = staffUuid; }
    public String getStaffName()        { return staffName; }
    public void setStaffName(String staffName) { this.staffName = staffName; }
    public long getDuration()           { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public long getStart()              { return start; }
    public void setStart(long start)    { this.start = start; }
    public long getEnd()                { return end; }
    public void setEnd(long end)        { this.end = end; }
    /**
     * The raw flag has no getter of its own; it is read only through isActive, which also folds in
     * expiry, so a record stored active reads inactive once its end has passed without any write.
     */
    public void setActive(boolean active) { this.active = active; }
    public boolean isSilent()           { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public String getServer()           { return server; }
    public void setServer(String server) { this.server = server; }
}
