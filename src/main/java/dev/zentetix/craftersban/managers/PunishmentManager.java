/*
 * Groups the punishment operations that callers use, keyed by player UUID and PunishmentType:
 * apply a punishment, remove one by numeric id, and look up whether a punishment is active and
 * which one.
 */
package dev.zentetix.craftersban.managers;

import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;

import java.util.UUID;

public class PunishmentManager {

    public PunishmentManager() {
    }

    public void applyPunishment(Punishment punishment) {
    }

    public void removePunishment(int punishmentId, UUID removedBy, String removedByName) {
    }

    public boolean isPunished(UUID uuid, PunishmentType type) {
        return false;
    }

    public Punishment getActivePunishment(UUID uuid, PunishmentType type) {
        return null;
    }
}
