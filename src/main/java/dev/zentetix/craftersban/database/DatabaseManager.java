/*
 * Declares the storage contract that callers use without knowing whether H2Database or
 * MySQLDatabase is behind it. It covers connection lifecycle, single-punishment lookups and
 * writes, player IP tracking, and paged list queries that take limit and offset. Only initTables,
 * getConnection and insertPunishment declare checked exceptions, so callers need try/catch or
 * throws for those three alone.
 */
package dev.zentetix.craftersban.database;

import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;

import java.sql.Connection;
import java.util.List;
import java.util.UUID;

/**
 * Interface for all database operations.
 * Implemented by {@link H2Database} and {@link MySQLDatabase}.
 */
public interface DatabaseManager {

    void connect();

    void disconnect();

    void initTables() throws Exception;

    /**
     * Hands out a raw JDBC Connection, so whichever caller obtains it decides when it is closed.
     */
    Connection getConnection() throws Exception;

    boolean isConnected();

    // ── Punishment CRUD ───────────────────────────────────────────────────────

    Punishment getActivePunishment(UUID uuid, PunishmentType type);

    /**
     * Same lookup as getActivePunishment but keyed by an IP string instead of a player UUID.
     */
    Punishment getActivePunishmentByIp(String ip, PunishmentType type);

    void deactivatePunishment(int id, UUID removedBy, String removedByName);

    String getLastKnownIp(UUID uuid);

    int insertPunishment(Punishment punishment) throws Exception;

    // ── Player & IP tracking ──────────────────────────────────────────────────

    void upsertPlayerIp(UUID uuid, String name, String ip);

    // ── Queries ───────────────────────────────────────────────────────────────

    List<Punishment> getActivePunishments(PunishmentType type, int limit, int offset);

    /**
     * Takes the same type filter as getActivePunishments but no paging, so its result can size the
     * pages of that query.
     */
    int countActivePunishments(PunishmentType type);

    Punishment getPunishmentById(int id);

    Punishment getMostRecentActiveWarn(UUID uuid);

    List<Punishment> getHistory(UUID uuid, int limit, int offset);

    int getHistoryCount(UUID uuid);

    /**
     * Looks a player up by name rather than UUID; PlayerData is not imported, so it resolves
     * within this package.
     */
    PlayerData getPlayerData(String playerName);

    /**
     * The statistic is chosen by a column-name string, not an enum.
     */
    int getPlayerStat(UUID uuid, String statColumn);

    List<String> getKnownIps(UUID uuid);

    int countPlayerPunishments(UUID uuid, PunishmentType type);

    int countPlayerHistory(UUID uuid);

    /**
     * Takes limit before offset, like getHistory and getActivePunishments.
     */
    List<Punishment> getPlayerHistory(UUID uuid, int limit, int offset);

    List<Punishment> getPlayerPunishments(UUID uuid, PunishmentType type, int limit, int offset);

    List<PlayerData> getPlayersFromIp(String ip);

    /**
     * since is a long, not a date object.
     */
    List<Punishment> getPunishmentsByStaff(UUID staffUuid, long since);
}
