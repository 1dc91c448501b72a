package dev.zentetix.craftersban.models;

/** Every kind of punishment; the TEMP kinds are the timed forms of their permanent kinds. */
public enum PunishmentType {
    BAN, TEMPBAN, IPBAN, TEMPIPBAN, MUTE, TEMPMUTE, IPMUTE, TEMPIPMUTE, WARN, KICK, LOCKDOWN
}
