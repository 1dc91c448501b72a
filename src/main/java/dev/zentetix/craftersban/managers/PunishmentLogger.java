/*
 * Writes one line per punishment to the server logger, in the form "[TYPE] name was action by
 * staff: reason", where the action is a past-tense phrase chosen from the type.
 */
package dev.zentetix.craftersban.managers;

import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;

import org.bukkit.Bukkit;

public class PunishmentLogger {

    public PunishmentLogger() {}

    public void log(Punishment punishment) {
        String logMessage = String.format(
                "[%s] %s was %s by %s: %s",
                punishment.getType().toString(),
                punishment.getName(),
                getActionName(punishment.getType()),
                punishment.getStaffName(),
                punishment.getReason()
        );
        // String.format prints a null name, staff or reason as the text "null".
        Bukkit.getLogger().info(logMessage);
    }

    private String getActionName(PunishmentType type) {
        switch (type) {
            case BAN:
                return "banned";
            case MUTE:
                return "muted";
            case WARN:
                return "warned";
            case KICK:
                return "kicked";
            case IPBAN:
                return "IP banned";
            case IPMUTE:
                return "IP muted";
            // Any PunishmentType constant without its own case is logged as punished.
            default:
                return "punished";
        }
    }
}
