/*
 * Persists punishments, staff-mode state and the table schema for the proxy through a HikariCP
 * pool backed by MySQL or a local H2 file. connect builds and tests the pool, falling back to H2
 * when MySQL fails, and initTables must follow it to create the tables; until a pool exists, the
 * data methods return early or yield null. Punishments arriving as network payloads are upserted
 * by their originating server and id, so repeated messages about one punishment update a single
 * row. Ban lookups read those rows back as Punishment objects, checking the player's UUID before
 * the IP. SQL failures in the data methods are logged rather than thrown.
 */
package dev.zentetix.craftersban.proxy;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool;

import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;
import dev.zentetix.craftersban.network.NetworkMessage;
import dev.zentetix.craftersban.network.NetworkPayload;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

public class ProxyDatabaseManager {

    private final ProxyLogger logger;
    /**
     * Parent folder for the H2 database file; createDataSource resolves "database" inside it.
     */
    private final Path dataDirectory;
    /**
     * Shared with the caller and mutated by connect when MySQL falls back to H2, so later reads of
     * the configured type see "h2".
     */
    private final ProxyConfig config;
    /**
     * Null until connectWithType succeeds; each data method checks it first, and it is replaced
     * only after a new pool has handed out a working connection.
     */
    private HikariDataSource dataSource;
    /**
     * Lowercase "mysql" or "h2", matching the pool that is actually in use; null before the first
     * successful connect.
     */
    private String activeDatabaseType;

    /**
     * Does no I/O; connect must be called before any other method does real work.
     */
    public ProxyDatabaseManager(ProxyLogger logger, Path dataDirectory, ProxyConfig config) {
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.config = config;
    }

    public void connect() throws SQLException {
        // Lowercased so a configured "MySQL" or "H2" matches the switch cases in createDataSource.
        String requestedType = config.getDatabaseType().toLowerCase();
        try {
            connectWithType(requestedType);
        } catch (SQLException | HikariPool.PoolInitializationException exception) {
            // Only a MySQL failure falls back; an H2 failure is rethrown, and an unsupported type
            // throws IllegalStateException, which this catch does not handle.
            if (!requestedType.equals("mysql")) {
                throw exception;
            }
            logger.warn("MySQL connection failed on the proxy. Falling back to local H2 storage.");
            // Set before the H2 attempt, so if H2 also fails, its exception propagates with the
            // config already reading "h2".
            config.setDatabaseType("h2");
            connectWithType("h2");
        }
    }

    public void initTables() throws SQLException {
        // Without a pool there is nothing to create, so the schema step is skipped silently
        // instead of failing.
        if (dataSource == null) return;

        try (Connection connection = dataSource.getConnection()) {
            try (Statement statement = connection.createStatement()) {
                // The composite key (uuid, ip) keeps one row per player and address pair.
                statement.execute(
                    "CREATE TABLE IF NOT EXISTS player_ips (" +
                    "uuid VARCHAR(36) NOT NULL," +
                    "name VARCHAR(16) NOT NULL," +
                    "ip VARCHAR(45) NOT NULL," +
                    "last_seen BIGINT NOT NULL," +
                    "PRIMARY KEY (uuid, ip)" +
                    ")"
                );
            }

            try (Statement statement = connection.createStatement()) {
                // source_server and source_punishment_id record where a row came from;
                // recordPunishment and deactivatePunishment find rows by that pair instead of by
                // the local id.
                statement.execute(
                    "CREATE TABLE IF NOT EXISTS punishments (" +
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
                    "source_punishment_id INTEGER" +
                    ")"
                );
            }

            // Adds the source columns to a punishments table that exists without them; when they
            // already exist, the statement fails and safeExecute drops the error.
            safeExecute(connection, "ALTER TABLE punishments ADD COLUMN source_server VARCHAR(64)");
            safeExecute(connection, "ALTER TABLE punishments ADD COLUMN source_punishment_id INTEGER");

            // Serves the source-pair lookups in findLocalPunishmentId and deactivatePunishment.
            safeExecute(connection, "CREATE INDEX IF NOT EXISTS idx_cb_proxy_source ON punishments(source_server, source_punishment_id)");
            // Serves the active-ban queries by UUID and, below, by IP.
            safeExecute(connection, "CREATE INDEX IF NOT EXISTS idx_cb_proxy_uuid ON punishments(uuid, active)");
            safeExecute(connection, "CREATE INDEX IF NOT EXISTS idx_cb_proxy_ip ON punishments(ip, active)");

            try (Statement statement = connection.createStatement()) {
                // One lockdown row per server name, since server is the primary key.
                statement.execute(
                        "CREATE TABLE IF NOT EXISTS cb_lockdown (" +
                                "server VARCHAR(64) PRIMARY KEY," +
                                "reason TEXT," +
                                "enabled BOOLEAN NOT NULL DEFAULT FALSE," +
                                "by_uuid VARCHAR(36)," +
                                "at_time BIGINT" +
                                ")"
                );
            }

            try (Statement statement = connection.createStatement()) {
                // uuid is the primary key, so each player has at most one staff-mode row, which
                // saveStaffMode's update-then-insert relies on.
                statement.execute(
                        "CREATE TABLE IF NOT EXISTS cb_staff_mode (" +
                                "uuid VARCHAR(36) PRIMARY KEY," +
                                "name VARCHAR(16) NOT NULL," +
                                "data TEXT," +
                                "server VARCHAR(64)," +
                                "updated_at BIGINT NOT NULL" +
                                ")"
                );
            }
        }
    }

    public void recordPunishment(NetworkPayload payload) {
        // A payload without a punishment type is ignored because the type column is NOT NULL.
        if (dataSource == null || payload.getTypePunishment() == null) {
            return;
        }

        try (Connection connection = dataSource.getConnection()) {
            // Upsert by source pair: a first message for ("lobby", 42) inserts a row, and a later
            // message with the same pair rewrites that row. If server or id is null, the lookup
            // returns null and a new row is always inserted.
            Integer localId = findLocalPunishmentId(connection, payload.getServer(), payload.getPunishmentId());
            if (localId == null) {
                insertPunishment(connection, payload);
            } else {
                updatePunishment(connection, localId, payload);
            }
        } catch (SQLException exception) {
            logger.error("Failed to persist punishment on proxy.", exception);
        }
    }

    /**
     * Matches the row by source pair, not by local id; when no row matches, the update changes
     * nothing and no error is raised.
     */
    public void deactivatePunishment(NetworkPayload payload) {
        if (dataSource == null) {
            return;
        }

        String sql = "UPDATE punishments SET active = FALSE, removed_by = ?, removed_at = ? " +
                     "WHERE source_server = ? AND source_punishment_id = ?";
        try (
            Connection connection = dataSource.getConnection();
            PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setString(1, payload.getStaffUuid());
            statement.setLong(2, System.currentTimeMillis());
            statement.setString(3, payload.getServer());
            // A null punishment id binds 0, so it only matches a row that was itself stored with
            // id 0.
            statement.setInt(4, payload.getPunishmentId() != null ? payload.getPunishmentId() : 0);
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.error("Failed to deactivate punishment on proxy.", exception);
        }
    }

    /**
     * A UUID ban takes priority; the IP is only checked when no active ban or IP ban exists for the
     * UUID.
     */
    public Punishment getActiveBan(UUID uuid, String ip) {
        // Yields null when not connected, when neither query finds a row, or when a query fails,
        // since both helpers log and swallow SQLException.
        if (dataSource == null) {
            return null;
        }

        Punishment uuidBan = getLatestActiveBanByUuid(uuid);
        if (uuidBan != null) {
            return uuidBan;
        }

        return getLatestActiveBanByIp(ip);
    }

    public void saveStaffMode(UUID uuid, String name, String data, String server) {
        if (dataSource == null || uuid == null) {
            return;
        }

        // Update first; zero affected rows means no row exists for this uuid, so the insert below
        // creates it.
        String updateSql = "UPDATE cb_staff_mode SET name = ?, data = ?, server = ?, updated_at = ? WHERE uuid = ?";
        String insertSql = "INSERT INTO cb_staff_mode (uuid, name, data, server, updated_at) VALUES (?, ?, ?, ?, ?)";
        long now = System.currentTimeMillis();

        try (Connection connection = dataSource.getConnection(); PreparedStatement update = connection.prepareStatement(updateSql)) {
            // A null name is stored as "Unknown" in both statements because the name column is NOT
            // NULL.
            update.setString(1, name != null ? name : "Unknown");
            update.setString(2, data);
            update.setString(3, server);
            update.setLong(4, now);
            update.setString(5, uuid.toString());

            if (update.executeUpdate() == 0) {
                try (PreparedStatement insert = connection.prepareStatement(insertSql)) {
                    insert.setString(1, uuid.toString());
                    insert.setString(2, name != null ? name : "Unknown");
                    insert.setString(3, data);
                    insert.setString(4, server);
                    insert.setLong(5, now);
                    insert.executeUpdate();
                }
            }
        } catch (SQLException exception) {
            logger.error("Failed to persist staff mode state on proxy.", exception);
        }
    }

    public void clearStaffMode(UUID uuid) {
        if (dataSource == null || uuid == null) {
            return;
        }

        try (Connection connection = dataSource.getConnection();
                PreparedStatement statement = connection.prepareStatement("DELETE FROM cb_staff_mode WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.error("Failed to clear staff mode state on proxy.", exception);
        }
    }

    public StaffModeRecord getStaffMode(UUID uuid) {
        if (dataSource == null || uuid == null) {
            return null;
        }

        // The uuid is the primary key, so at most one row can match.
        String sql = "SELECT uuid, name, data, server, updated_at FROM cb_staff_mode WHERE uuid = ? LIMIT 1";
        try (
                Connection connection = dataSource.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return new StaffModeRecord(
                            UUID.fromString(resultSet.getString("uuid")),
                            resultSet.getString("name"),
                            resultSet.getString("data"),
                            resultSet.getString("server"),
                            resultSet.getLong("updated_at")
                    );
                }
            }
        } catch (SQLException exception) {
            logger.error("Failed to query staff mode state on proxy.", exception);
        }

        // Reached when no row exists or the query failed.
        return null;
    }

    public void disconnect() {
        // Skips a pool that is absent or already closed, so a second call does nothing.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    public String getActiveDatabaseType() {
        return activeDatabaseType;
    }

    /**
     * Builds a new pool and proves it with a test connection before swapping it in. On failure,
     * only the new pool is closed, and the previous pool and activeDatabaseType stay as they were.
     */
    private void connectWithType(String dbType) throws SQLException {
        HikariDataSource newDataSource = createDataSource(dbType);
        try (Connection ignored = newDataSource.getConnection()) {
            // The old pool is closed only after the new one has produced a connection, so a failed
            // reconnect never leaves the manager without a pool.
            if (dataSource != null && !dataSource.isClosed()) {
                dataSource.close();
            }
            dataSource = newDataSource;
            activeDatabaseType = dbType;
            logger.info("Proxy database connected successfully using " + dbType + ".");
        } catch (SQLException exception) {
            newDataSource.close();
            throw exception;
        }
    }

    /**
     * Maps the type to a driver and JDBC URL; the H2 file lives at dataDirectory/database as an
     * absolute path.
     */
    private HikariDataSource createDataSource(String dbType) {
        HikariConfig hikariConfig = new HikariConfig();
        String username = config.getUsername();
        String password = config.getPassword();
        String driverClassName;
        String jdbcUrl;

        switch (dbType) {
            case "mysql" -> {
                driverClassName = "com.mysql.cj.jdbc.Driver";
                jdbcUrl = String.format("jdbc:mysql://%s:%d/%s?useSSL=false&allowPublicKeyRetrieval=true",
                    config.getHost(), config.getPort(), config.getName());
            }
            case "h2" -> {
                driverClassName = "org.h2.Driver";
                jdbcUrl = "jdbc:h2:file:" + dataDirectory.resolve("database").toAbsolutePath();
                // For H2, a null, blank or "root" username becomes "sa", and a null password
                // becomes empty; the MySQL branch passes both through unchanged.
                if (username == null || username.isBlank() || username.equalsIgnoreCase("root")) {
                    username = "sa";
                }
                if (password == null) {
                    password = "";
                }
                logger.warn("Proxy mode is using local H2 storage. MySQL is optional, not required.");
            }
            // Any other type throws IllegalStateException, which connect does not catch.
            default -> throw new IllegalStateException("Unsupported proxy database type '" + dbType + "'. Supported types: h2, mysql.");
        }

        hikariConfig.setJdbcUrl(jdbcUrl);
        hikariConfig.setDriverClassName(driverClassName);
        hikariConfig.setUsername(username);
        hikariConfig.setPassword(password);
        // At most 5 connections and at least 1 idle; timeouts are 30 s to obtain a connection, 10
        // min of idleness and 30 min of total lifetime (30000, 600000 and 1800000 ms).
        hikariConfig.setMaximumPoolSize(5);
        hikariConfig.setMinimumIdle(1);
        hikariConfig.setConnectionTimeout(30000L);
        hikariConfig.setIdleTimeout(600000L);
        hikariConfig.setMaxLifetime(1800000L);
        hikariConfig.setPoolName("CraftersBan-Proxy-Pool");
        return new HikariDataSource(hikariConfig);
    }

    private void insertPunishment(Connection connection, NetworkPayload payload) throws SQLException {
        String sql = "INSERT INTO punishments (uuid, name, ip, type, reason, staff_uuid, staff_name, duration, " +
            "start_time, end_time, active, silent, server, removed_by, removed_at, typeId, source_server, source_punishment_id) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // A null localId leaves parameter 19 unbound, matching the 18 placeholders of the
            // INSERT.
            bindPunishment(statement, payload, null);
            statement.executeUpdate();
        }
    }

    private void updatePunishment(Connection connection, int localId, NetworkPayload payload) throws SQLException {
        String sql = "UPDATE punishments SET uuid = ?, name = ?, ip = ?, type = ?, reason = ?, staff_uuid = ?, " +
            "staff_name = ?, duration = ?, start_time = ?, end_time = ?, active = ?, silent = ?, server = ?, " +
            "removed_by = ?, removed_at = ?, typeId = ?, source_server = ?, source_punishment_id = ? WHERE id = ?";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // localId fills the 19th placeholder, the WHERE id = ? that targets the row found by
            // findLocalPunishmentId.
            bindPunishment(statement, payload, localId);
            statement.executeUpdate();
        }
    }

    /**
     * Fills parameters 1 to 18 in the column order shared by the INSERT and the UPDATE, replacing
     * missing payload fields with defaults. For example, null active and silent bind true and
     * false, a null duration or end binds -1, and a null start binds the current time.
     */
    private void bindPunishment(PreparedStatement statement, NetworkPayload payload, Integer localId) throws SQLException {
        statement.setString(1, safeUuid(payload.getPlayerUuid()).toString());
        statement.setString(2, payload.getPlayerName() != null ? payload.getPlayerName() : "Unknown");
        statement.setString(3, payload.getPlayerIp());
        statement.setString(4, payload.getTypePunishment());
        statement.setString(5, payload.getReason() != null ? payload.getReason() : "No reason provided");
        statement.setString(6, safeUuid(payload.getStaffUuid()).toString());
        statement.setString(7, payload.getStaff() != null ? payload.getStaff() : "CONSOLE");
        statement.setLong(8, payload.getDuration() != null ? payload.getDuration() : -1L);
        statement.setLong(9, payload.getStart() != null ? payload.getStart() : System.currentTimeMillis());
        statement.setLong(10, payload.getEnd() != null ? payload.getEnd() : -1L);
        statement.setBoolean(11, payload.getActive() == null || payload.getActive());
        statement.setBoolean(12, payload.getSilent() != null && payload.getSilent());
        // Column 13 defaults to "proxy", but column 17 takes the raw server, so a payload without
        // a server stores NULL as its source server.
        statement.setString(13, payload.getServer() != null ? payload.getServer() : "proxy");
        // removed_by and removed_at are filled only for a PUNISHMENT_REMOVED message; every other
        // message type clears them to NULL on insert or update.
        statement.setString(14, payload.getType() == NetworkMessage.PUNISHMENT_REMOVED ? safeUuid(payload.getStaffUuid()).toString() : null);
        if (payload.getType() == NetworkMessage.PUNISHMENT_REMOVED) {
            statement.setLong(15, System.currentTimeMillis());
        } else {
            statement.setObject(15, null);
        }
        // typeId and source_punishment_id both take the payload's punishment id, or 0 when it is
        // absent.
        statement.setInt(16, payload.getPunishmentId() != null ? payload.getPunishmentId() : 0);
        statement.setString(17, payload.getServer());
        statement.setInt(18, payload.getPunishmentId() != null ? payload.getPunishmentId() : 0);
        if (localId != null) {
            statement.setInt(19, localId);
        }
    }

    private Integer findLocalPunishmentId(Connection connection, String sourceServer, Integer sourcePunishmentId) throws SQLException {
        // Without both keys, a row cannot be matched, so the caller treats the punishment as new.
        if (sourceServer == null || sourcePunishmentId == null) {
            return null;
        }

        String sql = "SELECT id FROM punishments WHERE source_server = ? AND source_punishment_id = ? LIMIT 1";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, sourceServer);
            statement.setInt(2, sourcePunishmentId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getInt("id");
                }
            }
        }
        return null;
    }

    /**
     * Returns null for a null uuid, for no match, or after logging a query failure.
     */
    private Punishment getLatestActiveBanByUuid(UUID uuid) {
        if (uuid == null) {
            return null;
        }

        // An IPBAN or TEMPIPBAN also blocks by UUID. With several matches, the newest start_time wins.
        String sql = "SELECT * FROM punishments WHERE uuid = ? AND type IN ('BAN', 'TEMPBAN', 'IPBAN', 'TEMPIPBAN') AND active = TRUE ORDER BY start_time DESC LIMIT 1";
        try (
            Connection connection = dataSource.getConnection();
            PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return mapPunishment(resultSet);
                }
            }
        } catch (SQLException exception) {
            logger.error("Failed to query active UUID ban on proxy.", exception);
        }
        return null;
    }

    private Punishment getLatestActiveBanByIp(String ip) {
        // A null or blank IP skips the query, so only a UUID ban can be found for such a player.
        if (ip == null || ip.isBlank()) {
            return null;
        }

        // Only IPBAN and TEMPIPBAN rows apply to an IP match; a plain BAN never blocks a different account on
        // the same address.
        String sql = "SELECT * FROM punishments WHERE ip = ? AND type IN ('IPBAN', 'TEMPIPBAN') AND active = TRUE ORDER BY start_time DESC LIMIT 1";
        try (
            Connection connection = dataSource.getConnection();
            PreparedStatement statement = connection.prepareStatement(sql)
        ) {
            statement.setString(1, ip);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return mapPunishment(resultSet);
                }
            }
        } catch (SQLException exception) {
            logger.error("Failed to query active IP ban on proxy.", exception);
        }
        return null;
    }

    /**
     * Rebuilds a Punishment from the columns shared by both ban queries; removal and source
     * columns are not read. PunishmentType.valueOf needs the stored type string to match a
     * constant name exactly, and an SQL NULL end_time reads as 0 through getLong.
     */
    private Punishment mapPunishment(ResultSet resultSet) throws SQLException {
        Punishment punishment = new Punishment();
        punishment.setId(resultSet.getInt("id"));
        punishment.setUuid(UUID.fromString(resultSet.getString("uuid")));
        punishment.setName(resultSet.getString("name"));
        punishment.setIp(resultSet.getString("ip"));
        punishment.setType(PunishmentType.valueOf(resultSet.getString("type")));
        punishment.setReason(resultSet.getString("reason"));
        punishment.setStaffUuid(UUID.fromString(resultSet.getString("staff_uuid")));
        punishment.setStaffName(resultSet.getString("staff_name"));
        punishment.setDuration(resultSet.getLong("duration"));
        punishment.setStart(resultSet.getLong("start_time"));
        punishment.setEnd(resultSet.getLong("end_time"));
        punishment.setActive(resultSet.getBoolean("active"));
        punishment.setSilent(resultSet.getBoolean("silent"));
        punishment.setServer(resultSet.getString("server"));
        return punishment;
    }

    /**
     * Runs one statement on the caller's connection and closes only the Statement; the connection
     * stays open for the following schema steps.
     */
    private void safeExecute(Connection connection, String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException ignored) {
            // The column or index may already exist; failures are deliberately ignored.
        }
    }

    /**
     * Immutable copy of one cb_staff_mode row; updatedAt is the epoch-millisecond time written by
     * saveStaffMode.
     */
    public static final class StaffModeRecord {
        private final UUID uuid;
        private final String name;
        private final String data;
        private final String server;
        private final long updatedAt;

        public StaffModeRecord(UUID uuid, String name, String data, String server, long updatedAt) {
            this.uuid = uuid;
            this.name = name;
            this.data = data;
            this.server = server;
            this.updatedAt = updatedAt;
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        public String getData() {
            return data;
        }

        public String getServer() {
            return server;
        }

        public long getUpdatedAt() {
            return updatedAt;
        }
    }

    /**
     * A null or blank string becomes ZERO_UUID so NOT NULL uuid columns always get a value; a
     * malformed string makes UUID.fromString throw IllegalArgumentException, which
     * recordPunishment does not catch.
     */
    private UUID safeUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return ZERO_UUID;
        }
        return UUID.fromString(raw);
    }

    /**
     * Returned by safeUuid when the player or staff id is missing.
     */
    private static final UUID ZERO_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
}
