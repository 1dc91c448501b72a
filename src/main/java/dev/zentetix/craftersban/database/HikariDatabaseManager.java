/*
 * Stores punishments and player IPs behind a HikariCP pool that connect builds from the plugin
 * config. initTables runs next to create the tables, and every later call borrows a pooled
 * connection through getConnection and closes it in try-with-resources. Most reads and writes go
 * through queryPunishments, count and update, which bind parameters by position and turn any
 * failure into a log entry plus an empty, zero or null result. insertPunishment and initTables
 * throw instead, so callers can report failure. After a failed connect, dataSource is null, so the
 * helper-based calls log and return empty results while initTables throws.
 */
package dev.zentetix.craftersban.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.config.ConfigManager;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

/**
 * {@link DatabaseManager} on a HikariCP pool: an H2 file in the data folder for type h2, a MySQL or
 * MariaDB server for type mysql. The tables match the proxy's schema. Lookups log SQL failures and
 * return null, 0 or an empty list.
 */
public class HikariDatabaseManager implements DatabaseManager {

    private final CraftersBan plugin;
    /**
     * Null until connect succeeds and set back to null when it fails; disconnect closes it.
     */
    private HikariDataSource dataSource;

    public HikariDatabaseManager(CraftersBan plugin) {
        this.plugin = plugin;
    }

    @Override
    public void connect() {
        ConfigManager config = plugin.getConfigManager();
        HikariConfig hikari = new HikariConfig();
        if (config.isLocalDatabase()) {
            hikari.setDriverClassName("org.h2.Driver");
            // MODE=MySQL lets both stores share the same SQL.
            hikari.setJdbcUrl("jdbc:h2:file:" + new File(plugin.getDataFolder(), "database").getAbsolutePath()
                    + ";MODE=MySQL");
        } else {
            hikari.setDriverClassName("com.mysql.cj.jdbc.Driver");
            // Host, port and database name fill the three slots of the URL in that order.
            hikari.setJdbcUrl(String.format("jdbc:mysql://%s:%d/%s?useSSL=false&allowPublicKeyRetrieval=true",
                    config.getDatabaseHost(), config.getDatabasePort(), config.getDatabaseName()));
        }
        // Credentials and pool limits are applied for both H2 and MySQL; the timeouts are passed
        // to Hikari as they are, and Hikari reads them as milliseconds.
        hikari.setUsername(config.getDatabaseUsername());
        hikari.setPassword(config.getDatabasePassword());
        hikari.setMaximumPoolSize(config.getPoolMaxSize());
        hikari.setMinimumIdle(config.getPoolMinIdle());
        hikari.setConnectionTimeout(config.getPoolConnectionTimeout());
        hikari.setIdleTimeout(config.getPoolIdleTimeout());
        hikari.setMaxLifetime(config.getPoolMaxLifetime());
        hikari.setPoolName("CraftersBan-Pool");
        try {
            // The pool opens its first connection here and throws when it cannot.
            dataSource = new HikariDataSource(hikari);
            plugin.getLogger().info("Database connected (" + config.getDatabaseType() + ").");
        } catch (Exception e) {
            // Failure is only logged, so connect never throws; isConnected then reports false.
            dataSource = null;
            plugin.getLogger().log(Level.SEVERE, "Database connection failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void disconnect() {
        // Makes disconnect a no-op before connect, after a failed connect, or when called a second
        // time.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    @Override
    public void initTables() throws Exception {
        // Each CREATE uses IF NOT EXISTS, so running this on every start leaves existing tables
        // and their rows alone.
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // The primary key allows one row per UUID and address pair; upsertPlayerIp refreshes
            // its name and last_seen.
            statement.execute("CREATE TABLE IF NOT EXISTS player_ips (" +
                    "uuid VARCHAR(36) NOT NULL," +
                    "name VARCHAR(16) NOT NULL," +
                    "ip VARCHAR(45) NOT NULL," +
                    "last_seen BIGINT NOT NULL," +
                    "PRIMARY KEY (uuid, ip))");
            // end_time -1 marks a punishment without end, as the active-list queries expect;
            // typeId is NOT NULL, so insertPunishment writes 0 first and fixes it afterwards.
            statement.execute("CREATE TABLE IF NOT EXISTS punishments (" +
                    "id INTEGER PRIMARY KEY AUTO_INCREMENT," +
                    "uuid VARCHAR(36) NOT NULL," +
                    "name VARCHAR(16) NOT NULL," +
                    "ip VARCHAR(45)," +
                    "type VARCHAR(20) NOT NULL," +
                    "reason TEXT NOT NULL," +
                    "staff_uuid VARCHAR(36) NOT NULL," +
                    "staff_name VARCHAR(16) NOT NULL," +
                    "duration BIGINT NOT NULL," +
                    "start_time BIGINT NOT NULL," +
                    "end_time BIGINT," +
                    "active BOOLEAN NOT NULL DEFAULT TRUE," +
                    "silent BOOLEAN NOT NULL DEFAULT FALSE," +
                    "server VARCHAR(64) NOT NULL," +
                    "removed_by VARCHAR(36)," +
                    "removed_at BIGINT," +
                    "typeId INTEGER NOT NULL," +
                    "source_server VARCHAR(64)," +
                    "source_punishment_id INTEGER," +
                    "removed_by_name VARCHAR(16))");
            statement.execute("CREATE TABLE IF NOT EXISTS cb_lockdown (" +
                    "server VARCHAR(64) PRIMARY KEY," +
                    "reason TEXT," +
                    "enabled BOOLEAN NOT NULL DEFAULT FALSE," +
                    "by_uuid VARCHAR(36)," +
                    "at_time BIGINT)");
        }
        // A punishments table made by the proxy lacks the remover's name.
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            // Kept in its own try so the SQLException from an existing column is swallowed without
            // undoing the tables created above.
            statement.execute("ALTER TABLE punishments ADD COLUMN removed_by_name VARCHAR(16)");
        } catch (SQLException ignored) {
            // The column is already there.
        }
    }

    @Override
    public Connection getConnection() throws Exception {
        // Callers own the returned connection and must close it to hand it back to the pool.
        return dataSource.getConnection();
    }

    @Override
    public boolean isConnected() {
        // False before connect, after a failed connect and after disconnect, since a closed pool
        // stops running.
        return dataSource != null && dataSource.isRunning();
    }

    // ── Punishment CRUD ───────────────────────────────────────────────────────

    @Override
    public Punishment getActivePunishment(UUID uuid, PunishmentType type) {
        // The permanent kind is widened to its timed twin, so MUTE matches MUTE and TEMPMUTE; ties
        // on start_time go to the higher id. Only the active flag is checked here, not end_time.
        return first(queryPunishments("SELECT * FROM punishments WHERE uuid = ? AND type IN (?, ?) AND active = TRUE"
                + " ORDER BY start_time DESC, id DESC LIMIT 1", uuid.toString(), type.name(), timed(type).name()));
    }

    @Override
    public Punishment getActivePunishmentByIp(String ip, PunishmentType type) {
        // Same lookup keyed on the stored address; UnmuteCommand tries MUTE, then IPMUTE, for an
        // IPv4 argument.
        return first(queryPunishments("SELECT * FROM punishments WHERE ip = ? AND type IN (?, ?) AND active = TRUE"
                + " ORDER BY start_time DESC, id DESC LIMIT 1", ip, type.name(), timed(type).name()));
    }

    @Override
    public void deactivatePunishment(int id, UUID removedBy, String removedByName) {
        // A null remover is stored as SQL NULL; update logs a failure and returns 0 rather than
        // throwing.
        update("UPDATE punishments SET active = FALSE, removed_by = ?, removed_by_name = ?, removed_at = ? WHERE id = ?",
                removedBy != null ? removedBy.toString() : null, removedByName, System.currentTimeMillis(), id);
    }

    @Override
    public String getLastKnownIp(UUID uuid) {
        // getKnownIps sorts by last_seen newest first, so index 0 is the most recent address; no
        // rows give null.
        List<String> ips = getKnownIps(uuid);
        return ips.isEmpty() ? null : ips.get(0);
    }

    @Override
    public int insertPunishment(Punishment p) throws Exception {
        // The literal 0 satisfies the NOT NULL typeId column until the follow-up update sets the
        // real value.
        String sql = "INSERT INTO punishments (uuid, name, ip, type, reason, staff_uuid, staff_name, duration, "
                + "start_time, end_time, active, silent, server, typeId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // The thirteen values follow the placeholder order; the UUID and staff UUID must be
            // non-null, since toString on null throws out to the caller.
            bind(statement, p.getUuid().toString(), p.getName(), p.getIp(), p.getType().name(), p.getReason(),
                    p.getStaffUuid().toString(), p.getStaffName(), p.getDuration(), p.getStart(), p.getEnd(),
                    p.isActive(), p.isSilent(), p.getServer());
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                // Without a generated key, the row id is unknown, so the insert is reported as
                // failed.
                if (!keys.next()) throw new SQLException("No id was generated for the punishment.");
                int id = keys.getInt(1);
                // typeId is the punishment's id on the server that issued it, here this one.
                try (PreparedStatement typeIdUpdate = connection.prepareStatement("UPDATE punishments SET typeId = ? WHERE id = ?")) {
                    bind(typeIdUpdate, id, id);
                    typeIdUpdate.executeUpdate();
                }
                // The caller stores this id on the Punishment with setId.
                return id;
            }
        }
    }

    // ── Player & IP tracking ──────────────────────────────────────────────────

    @Override
    public void upsertPlayerIp(UUID uuid, String name, String ip) {
        long now = System.currentTimeMillis();
        // Updates first and inserts only when no UUID and address row changed, so a returning pair
        // keeps one row.
        if (update("UPDATE player_ips SET name = ?, last_seen = ? WHERE uuid = ? AND ip = ?", name, now, uuid.toString(), ip) == 0) {
            update("INSERT INTO player_ips (uuid, name, ip, last_seen) VALUES (?, ?, ?, ?)", uuid.toString(), name, ip, now);
        }
    }

    // ── Queries ───────────────────────────────────────────────────────────────

    @Override
    public List<Punishment> getActivePunishments(PunishmentType type, int limit, int offset) {
        // Expired timed entries are left out by comparing end_time with now; limit 10 and offset
        // 20 return rows 21 to 30.
        return queryPunishments("SELECT * FROM punishments WHERE type IN (?, ?) AND active = TRUE"
                + " AND (end_time = -1 OR end_time > ?) ORDER BY start_time DESC, id DESC LIMIT ? OFFSET ?",
                type.name(), timed(type).name(), System.currentTimeMillis(), limit, offset);
    }

    @Override
    public int countActivePunishments(PunishmentType type) {
        // Uses the same filter as getActivePunishments, so page counts derived from it match the
        // listed pages.
        return count("SELECT COUNT(*) FROM punishments WHERE type IN (?, ?) AND active = TRUE"
                + " AND (end_time = -1 OR end_time > ?)", type.name(), timed(type).name(), System.currentTimeMillis());
    }

    @Override
    public Punishment getPunishmentById(int id) {
        return first(queryPunishments("SELECT * FROM punishments WHERE id = ?", id));
    }

    @Override
    public Punishment getMostRecentActiveWarn(UUID uuid) {
        // Compares against WARN alone, with no timed twin, newest first.
        return first(queryPunishments("SELECT * FROM punishments WHERE uuid = ? AND type = 'WARN' AND active = TRUE"
                + " ORDER BY start_time DESC, id DESC LIMIT 1", uuid.toString()));
    }

    @Override
    public List<Punishment> getHistory(UUID uuid, int limit, int offset) {
        // All kinds, active or lifted, newest first.
        return queryPunishments("SELECT * FROM punishments WHERE uuid = ? ORDER BY start_time DESC, id DESC LIMIT ? OFFSET ?",
                uuid.toString(), limit, offset);
    }

    @Override
    public int getHistoryCount(UUID uuid) {
        return count("SELECT COUNT(*) FROM punishments WHERE uuid = ?", uuid.toString());
    }

    /** By name ignoring case, or by UUID string; the most recently seen record wins. */
    @Override
    public PlayerData getPlayerData(String playerName) {
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT uuid, name FROM player_ips WHERE LOWER(name) = LOWER(?) OR uuid = ? ORDER BY last_seen DESC LIMIT 1")) {
            // The same argument fills both placeholders, so "Steve" matches a name in any case and
            // a UUID string matches the uuid column.
            bind(statement, playerName, playerName);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? new PlayerData(UUID.fromString(rs.getString("uuid")), rs.getString("name")) : null;
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Database query failed", e);
            return null;
        }
    }

    /** Counts the player's punishments of the kind a stat name stands for; unknown names count 0. */
    @Override
    public int getPlayerStat(UUID uuid, String statColumn) {
        // "mutes" maps to four kinds, so four count queries run and their results are summed.
        List<String> types = switch (statColumn) {
            case "warns" -> List.of("WARN");
            case "mutes" -> List.of("MUTE", "TEMPMUTE", "IPMUTE", "TEMPIPMUTE");
            case "kicks" -> List.of("KICK");
            case "temp_bans" -> List.of("TEMPBAN", "TEMPIPBAN");
            case "perm_bans" -> List.of("BAN", "IPBAN");
            default -> List.of();
        };
        int total = 0;
        for (String type : types) {
            total += count("SELECT COUNT(*) FROM punishments WHERE uuid = ? AND type = ?", uuid.toString(), type);
        }
        return total;
    }

    @Override
    public List<String> getKnownIps(UUID uuid) {
        // Stays empty when the query fails, so getLastKnownIp then returns null.
        List<String> ips = new ArrayList<>();
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT ip FROM player_ips WHERE uuid = ? ORDER BY last_seen DESC")) {
            bind(statement, uuid.toString());
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) ips.add(rs.getString("ip"));
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Database query failed", e);
        }
        return ips;
    }

    @Override
    public int countPlayerPunishments(UUID uuid, PunishmentType type) {
        // Counts the exact kind only; unlike the active lookups, it does not widen to the timed
        // twin.
        return count("SELECT COUNT(*) FROM punishments WHERE uuid = ? AND type = ?", uuid.toString(), type.name());
    }

    @Override
    public int countPlayerHistory(UUID uuid) {
        // Both player-history methods delegate to the history queries above.
        return getHistoryCount(uuid);
    }

    @Override
    public List<Punishment> getPlayerHistory(UUID uuid, int limit, int offset) {
        return getHistory(uuid, limit, offset);
    }

    @Override
    public List<Punishment> getPlayerPunishments(UUID uuid, PunishmentType type, int limit, int offset) {
        // The exact kind only, all states, paged newest first.
        return queryPunishments("SELECT * FROM punishments WHERE uuid = ? AND type = ?"
                + " ORDER BY start_time DESC, id DESC LIMIT ? OFFSET ?", uuid.toString(), type.name(), limit, offset);
    }

    @Override
    public List<PlayerData> getPlayersFromIp(String ip) {
        // The (uuid, ip) key means each UUID appears at most once for one address, ordered by when
        // it was last seen there.
        List<PlayerData> players = new ArrayList<>();
        try (Connection connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT uuid, name FROM player_ips WHERE ip = ? ORDER BY last_seen DESC")) {
            bind(statement, ip);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) players.add(new PlayerData(UUID.fromString(rs.getString("uuid")), rs.getString("name")));
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Database query failed", e);
        }
        return players;
    }

    @Override
    public List<Punishment> getPunishmentsByStaff(UUID staffUuid, long since) {
        // since is inclusive and covers every kind, active or not.
        return queryPunishments("SELECT * FROM punishments WHERE staff_uuid = ? AND start_time >= ?"
                + " ORDER BY start_time DESC, id DESC", staffUuid.toString(), since);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** The timed kind that counts as the given kind (TEMPBAN for BAN); other kinds stand alone. */
    private static PunishmentType timed(PunishmentType type) {
        // Kinds other than the four permanent ones map to themselves, so the IN list then holds
        // the same name twice.
        return switch (type) {
            case BAN -> PunishmentType.TEMPBAN;
            case MUTE -> PunishmentType.TEMPMUTE;
            case IPBAN -> PunishmentType.TEMPIPBAN;
            case IPMUTE -> PunishmentType.TEMPIPMUTE;
            default -> type;
        };
    }

    private static Punishment first(List<Punishment> punishments) {
        return punishments.isEmpty() ? null : punishments.get(0);
    }

    private static void bind(PreparedStatement statement, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            // JDBC parameter indexes start at 1, hence i + 1.
            statement.setObject(i + 1, params[i]);
        }
    }

    private List<Punishment> queryPunishments(String sql, Object... params) {
        List<Punishment> punishments = new ArrayList<>();
        // A mapping failure is caught like an SQL error, so rows mapped before it are still
        // returned.
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) punishments.add(map(rs));
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Database query failed", e);
        }
        return punishments;
    }

    private int count(String sql, Object... params) {
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                // A query with no row yields 0, like a failure.
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Database query failed", e);
            return 0;
        }
    }

    /** Returns the number of rows changed, or 0 after a logged failure. */
    private int update(String sql, Object... params) {
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Database update failed", e);
            return 0;
        }
    }

    private static Punishment map(ResultSet rs) throws SQLException {
        Punishment p = new Punishment();
        // Only these columns are copied; typeId and the removal columns are not read from the row.
        p.setId(rs.getInt("id"));
        p.setUuid(UUID.fromString(rs.getString("uuid")));
        p.setName(rs.getString("name"));
        p.setIp(rs.getString("ip"));
        // valueOf throws for a type name that PunishmentType does not define.
        p.setType(PunishmentType.valueOf(rs.getString("type")));
        p.setReason(rs.getString("reason"));
        p.setStaffUuid(UUID.fromString(rs.getString("staff_uuid")));
        p.setStaffName(rs.getString("staff_name"));
        p.setDuration(rs.getLong("duration"));
        p.setStart(rs.getLong("start_time"));
        // A NULL end_time comes back from getLong as 0.
        p.setEnd(rs.getLong("end_time"));
        p.setActive(rs.getBoolean("active"));
        p.setSilent(rs.getBoolean("silent"));
        p.setServer(rs.getString("server"));
        return p;
    }
}
