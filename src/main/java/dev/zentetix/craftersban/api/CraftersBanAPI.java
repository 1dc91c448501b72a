package dev.zentetix.craftersban.api;

import dev.zentetix.craftersban.models.PunishmentType;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Public API for CraftersBan.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * CompletableFuture<PunishmentResult> f = api.dispatchPunishment(
 *     PunishmentRequest.builder()
 *         .target(uuid)
 *         .type(PunishmentType.BAN)
 *         .permanent()
 *         .reason("Hacking")
 *         .build()
 * );
 * }</pre>
 */
public interface CraftersBanAPI {

    /**
     * Loads the punishment profile for the given UUID, including active punishments
     * and history. The profile is returned even if the player has never been punished.
     *
     * <p>Database errors are delivered via the returned future's
     * {@code exceptionally()} stage.
     *
     * @param uuid the target player's UUID
     * @return a future resolving to the profile
     */
    CompletableFuture<PunishmentProfile> getProfile(UUID uuid);

    /**
     * Checks whether the player currently has an active punishment of the given type.
     *
     * @param uuid target player's UUID
     * @param type the punishment type to check ({@link PunishmentType#BAN},
     *             {@link PunishmentType#MUTE}, {@link PunishmentType#WARN}, etc.)
     * @return a future resolving to {@code true} if an active punishment exists
     */
    CompletableFuture<Boolean> isActivePunishment(UUID uuid, PunishmentType type);

    /**
     * Dispatches a new punishment. The result is delivered in the returned future.
     */
    CompletableFuture<PunishmentResult> dispatchPunishment(PunishmentRequest request);

    /**
     * Revokes the active punishment of the given type for a player.
     *
     * @param targetUuid  the target player's UUID
     * @param type        the punishment type to revoke
     * @param revokerUuid UUID of the admin revoking (may be {@code null} for CONSOLE)
     * @param revokerName name of the admin revoking (may be {@code null} for CONSOLE)
     * @return a future resolving to the result; a failure if no active punishment was found
     */
    CompletableFuture<PunishmentResult> revokeActivePunishment(UUID targetUuid, PunishmentType type,
                                                               UUID revokerUuid, String revokerName);

    /**
     * Returns the plugin version string.
     *
     * @return version string
     */
    String getPluginVersion();

    /**
     * Returns whether the plugin is currently using a local database.
     *
     * @return {@code true} for local database, {@code false} for remote
     */
    boolean isLocalDatabase();
}
