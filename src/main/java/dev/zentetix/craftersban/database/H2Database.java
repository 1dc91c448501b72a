/*
 * Implements DatabaseManager with bodies that keep no state and reach no database. Lifecycle
 * methods do nothing, single-record lookups return null, counts return 0, and list queries return
 * a new empty ArrayList on each call. Since isConnected reports false and getConnection yields
 * null, any caller checking the connection sees an unconnected store.
 */
package dev.zentetix.craftersban.database;

import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class H2Database implements DatabaseManager {

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void initTables() throws Exception {
    }

    @Override
    public Connection getConnection() throws Exception {
        // Returns null without throwing, although the signature permits Exception, so a caller
        // must null-check before using the result.
        return null;
    }

    @Override
    public boolean isConnected() {
        // Always false, because connect sets nothing this method could read.
        return false;
    }

    // ── Punishment CRUD ───────────────────────────────────────────────────────

    @Override
    public Punishment getActivePunishment(UUID uuid, PunishmentType type) {
        // Returns null for every uuid and type, so a caller that reads null as "none" finds no
        // active punishment.
        return null;
    }

    @Override
    public Punishment getActivePunishmentByIp(String ip, PunishmentType type) {
        return null;
    }

    @Override
    public void deactivatePunishment(int id, UUID removedBy, String removedByName) {
    }

    @Override
    public String getLastKnownIp(UUID uuid) {
        return null;
    }

    @Override
    public int insertPunishment(Punishment punishment) throws Exception {
        // Returns 0 for any punishment passed, including null; nothing is stored and no exception
        // is thrown.
        return 0;
    }

    // ── Player & IP ───────────────────────────────────────────────────────────

    @Override
    public void upsertPlayerIp(UUID uuid, String name, String ip) {
    }

    // ── Queries ───────────────────────────────────────────────────────────────

    @Override
    public List<Punishment> getActivePunishments(PunishmentType type, int limit, int offset) {
        // A new mutable list on each call, so callers may modify it without affecting later
        // results; type, limit and offset are not read.
        return new ArrayList<>();
    }

    @Override
    public int countActivePunishments(PunishmentType type) {
        return 0;
    }

    @Override
    public Punishment getPunishmentById(int id) {
        return null;
    }

    @Override
    public Punishment getMostRecentActiveWarn(UUID uuid) {
        return null;
    }

    @Override
    public List<Punishment> getHistory(UUID uuid, int limit, int offset) {
        return new ArrayList<>();
    }

    @Override
    public int getHistoryCount(UUID uuid) {
        return 0;
    }

    @Override
    public PlayerData getPlayerData(String playerName) {
        return null;
    }

    @Override
    public int getPlayerStat(UUID uuid, String statColumn) {
        // statColumn is never read, so any column name, including null, yields 0.
        return 0;
    }

    @Override
    public List<String> getKnownIps(UUID uuid) {
        return new ArrayList<>();
    }

    @Override
    public int countPlayerPunishments(UUID uuid, PunishmentType type) {
        return 0;
    }

    @Override
    public int countPlayerHistory(UUID uuid) {
        return 0;
    }

    @Override
    public List<Punishment> getPlayerHistory(UUID uuid, int limit, int offset) {
        return new ArrayList<>();
    }

    @Override
    public List<Punishment> getPlayerPunishments(UUID uuid, PunishmentType type, int limit, int offset) {
        return new ArrayList<>();
    }

    @Override
    public List<PlayerData> getPlayersFromIp(String ip) {
        // An empty list rather than null, so callers can iterate the result without a null check.
        return new ArrayList<>();
    }

    @Override
    public List<Punishment> getPunishmentsByStaff(UUID staffUuid, long since) {
        return new ArrayList<>();
    }
}
