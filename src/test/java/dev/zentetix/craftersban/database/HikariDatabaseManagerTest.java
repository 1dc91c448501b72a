/*
 * Checks punishment storage through the enabled plug-in, with the default embedded database and
 * with MySQL. start builds a StandInServer on the test's folder, writes settings/database.yml
 * first when one is given, and returns the loaded plug-in. stop shuts down whichever server was
 * created last. punishListAndRestart records punishments with console commands and checks the
 * listings twice, the second time after a restart on the same folder. storageRules calls the
 * DatabaseManager directly to pin down type families, expiry, paging, statistics and the
 * player-address rows.
 */
package dev.zentetix.craftersban.database;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.paper.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import static dev.zentetix.craftersban.models.PunishmentType.*;
import static org.junit.jupiter.api.Assertions.*;

/** Storage through the enabled plug-in: H2 by default, MySQL against the local MariaDB of .ci/mariadb.sh. */
class HikariDatabaseManagerTest {

    /** The database and user .ci/mariadb.sh creates. */
    private static String mysql(int port) {
        // Only the port varies, so the failure test can point the same settings at a port where
        // nothing listens.
        return "config-version: 1\ntype: mysql\nhost: 127.0.0.1\nport: " + port
                + "\nname: craftersban\nusername: craftersban\npassword: craftersban\n";
    }

    /**
     * Each test gets a new folder, and restarts within one test reuse it, which is what lets
     * stored rows outlive a shutdown.
     */
    @TempDir File dir;
    private StandInServer server;

    @AfterEach
    void stop() {
        // server is null when the test never reached start.
        if (server != null) server.shutdown();
    }

    /**
     * Each call replaces server, so a caller that restarts shuts the previous server down first,
     * as punishListAndRestart does.
     */
    private CraftersBan start(String databaseYml) throws Exception {
        server = new StandInServer(dir);
        // With null no file is written and the plug-in keeps its default storage, which the H2
        // test relies on.
        if (databaseYml != null) {
            File file = new File(dir, "plugins/CraftersBan/settings/database.yml");
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), databaseYml);
        }
        // The cast is needed for getDatabaseManager, which only CraftersBan offers.
        CraftersBan plugin = (CraftersBan) server.load(getClass().getClassLoader());
        server.enable(plugin);
        return plugin;
    }

    private String run(String... lines) {
        for (String line : lines) server.line(line);
        // Joins the drained output into one string so the assertions can search across lines and
        // compare positions.
        return String.join("\n", server.takeOutput());
    }

    /** Console punishments are listed by the commands and outlive a restart on the same folder. */
    private void punishListAndRestart(String databaseYml) throws Exception {
        start(databaseYml);
        // Steve gets one timed ban, and Alex gets a mute, a warning and a kick, in that order.
        run("join Steve 127.0.0.2", "join Alex 127.0.0.3",
                "ban Steve 1d Griefing", "mute Alex Spamming", "warn Alex Language", "kick Alex Bye");
        // Round 0 checks the running server; round 1 first restarts on the same folder, so the
        // same assertions then prove the data persisted.
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                server.shutdown();
                start(databaseYml);
            }
            String out = run("banlist", "mutelist", "checkban Steve", "checkmute Alex", "history Alex");
            assertTrue(out.contains("Steve - Griefing"), out);
            assertTrue(out.contains("Alex - Spamming"), out);
            assertTrue(out.contains("Reason: Griefing"), out);
            assertTrue(out.contains("Reason: Spamming"), out);
            // Alex's history holds three entries: the mute, the warning and the kick.
            assertTrue(out.contains("(3 in total)"), out);
            // Newest first: the kick, then the warning, then the mute.
            assertTrue(out.indexOf("Bye") < out.indexOf("Language") && out.indexOf("Language") < out.lastIndexOf("Spamming"), out);
        }
    }

    @Test
    void h2KeepsPunishmentsAcrossRestart() throws Exception {
        punishListAndRestart(null);
    }

    @Test
    void mysqlKeepsPunishmentsAcrossRestart() throws Exception {
        start(mysql(3306));
        // The reset clears rows that earlier runs left in the shared MySQL database, so the counts
        // below hold; this server is shut down before the check starts its own.
        assertTrue(run("craftersban reset-database CONFIRM").contains("The database has been reset."));
        server.shutdown();
        punishListAndRestart(mysql(3306));
    }

    @Test
    void failedConnectDisablesThePlugin() throws Exception {
        // Nothing listens on port 1.
        assertFalse(start(mysql(1)).isEnabled());
    }

    @Test
    void storageRules() throws Exception {
        // null keeps the default storage.
        DatabaseManager db = start(null).getDatabaseManager();
        UUID id = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // Start times are one millisecond apart, so newest first is KICK, WARN, TEMPMUTE, TEMPBAN.
        // The KICK is inactive, and the other player's ban ends 20 ms after now.
        insert(db, id, TEMPBAN, now - 3, now + 60_000, true);
        insert(db, id, TEMPMUTE, now - 2, now + 60_000, true);
        insert(db, id, WARN, now - 1, -1, true);
        insert(db, id, KICK, now, -1, false);
        insert(db, UUID.randomUUID(), TEMPBAN, now - 9, now + 20, true);
        Thread.sleep(50); // that ban has now run out but is not lifted yet

        // Type families: BAN finds TEMPBAN, MUTE finds TEMPMUTE; lists leave out expired rows.
        assertEquals(TEMPBAN, db.getActivePunishment(id, BAN).getType());
        assertEquals(TEMPMUTE, db.getActivePunishment(id, MUTE).getType());
        // Only the 60-second TEMPBAN counts, because the other player's ban is past its end
        // although it is still marked active.
        assertEquals(1, db.countActivePunishments(BAN));
        assertEquals(List.of(TEMPBAN), types(db.getActivePunishments(BAN, 10, 0)));

        // Paging: newest first, limit before offset.
        assertEquals(List.of(KICK), types(db.getHistory(id, 1, 0)));
        // With limit 2 and offset 1, KICK is skipped and WARN then TEMPMUTE come back.
        assertEquals(List.of(WARN, TEMPMUTE), types(db.getHistory(id, 2, 1)));

        // Statistics are looked up by name: one each of warns, mutes, kicks and temp bans, and no
        // permanent ban.
        assertEquals(List.of(1, 1, 1, 1, 0), Stream.of("warns", "mutes", "kicks", "temp_bans", "perm_bans")
                .map(stat -> db.getPlayerStat(id, stat)).toList());

        // One row per player and address; look-ups by name in any case or by UUID string.
        db.upsertPlayerIp(id, "Steve", "127.0.0.5");
        // Repeating the same player and address adds no row, while a new address does, which gives
        // two known addresses.
        db.upsertPlayerIp(id, "Steve", "127.0.0.5");
        db.upsertPlayerIp(id, "Steve", "127.0.0.6");
        assertEquals(2, db.getKnownIps(id).size());
        assertEquals(1, db.getPlayersFromIp("127.0.0.5").size());
        // The name look-up ignores case, and the UUID string finds the same player.
        assertEquals(id, db.getPlayerData("STEVE").getUuid());
        assertEquals("Steve", db.getPlayerData(id.toString()).getName());
    }

    /**
     * An end of -1 means no end and sets the duration to -1 as well; otherwise the duration is end
     * minus start, e.g. 60,000 ms plus 3 ms for the first TEMPBAN.
     */
    private static void insert(DatabaseManager db, UUID uuid, PunishmentType type, long start, long end, boolean active)
            throws Exception {
        Punishment p = new Punishment();
        p.setUuid(uuid);
        p.setName("Steve");
        p.setType(type);
        p.setReason("Test");
        p.setStaffUuid(new UUID(0, 0));
        p.setStaffName("CONSOLE");
        p.setServer("Server");
        p.setDuration(end == -1 ? -1 : end - start);
        p.setStart(start);
        p.setEnd(end);
        p.setActive(active);
        // Every insert must report a positive value.
        assertTrue(db.insertPunishment(p) > 0);
    }

    private static List<PunishmentType> types(List<Punishment> punishments) {
        return punishments.stream().map(Punishment::getType).toList();
    }
}
