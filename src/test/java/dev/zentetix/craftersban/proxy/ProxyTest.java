/*
 * Checks the proxy side in two ways. ProxyCoordinator is enabled directly on a temporary folder
 * and fed raw channel payloads; processInbound returns the bytes to relay, or null, and records
 * bans in its database. The start tests pack the main classes into plugins/CraftersBan.jar and
 * launch a host's start class in a child JVM without those classes on its class path. They pipe
 * command lines to it on standard input and compare its standard output. Both kinds of test reuse
 * the JSON constants.
 */
package dev.zentetix.craftersban.proxy;

import dev.zentetix.craftersban.network.NetworkCodec;
import dev.zentetix.craftersban.network.NetworkPayload;
import dev.zentetix.craftersban.proxy.bungee.CraftersBanBungeeBootstrap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** The proxy side: ProxyCoordinator, and each bootstrap loaded from the jar by its host's start. */
class ProxyTest {

    static final String UUID_BOB = "11111111-2222-3333-4444-555555555555";
    /** Field order and names as NetworkCodec writes a payload. */
    static final String BAN = "{\"type\":\"PUNISHMENT_APPLIED\",\"server\":\"lobby\",\"punishment_id\":7,\"player_uuid\":\"" + UUID_BOB
            + "\",\"player_name\":\"Bob\",\"player_ip\":\"10.0.0.5\",\"type_punishment\":\"BAN\",\"reason\":\"Cheating\",\"staff\":\"Alice\","
            + "\"staff_uuid\":\"00000000-0000-0000-0000-000000000000\",\"duration\":-1,\"start\":1700000000000,\"end\":-1,\"active\":true,"
            + "\"silent\":false,\"broadcast_message\":\"Bob was banned\",\"kick_network_wide\":true}";
    /**
     * A removal of the same punishment id 7 for Bob, with no broadcast text.
     */
    static final String REMOVED = "{\"type\":\"PUNISHMENT_REMOVED\",\"server\":\"lobby\",\"punishment_id\":7,\"player_uuid\":\"" + UUID_BOB
            + "\",\"player_name\":\"Bob\",\"type_punishment\":\"BAN\",\"active\":false,\"kick_network_wide\":false}";
    /**
     * A lockdown aimed at hub. The start test shows it relayed to hub only, and with
     * network-lockdown off the coordinator returns nothing to relay.
     */
    static final String LOCKDOWN = "{\"type\":\"LOCKDOWN_TOGGLE\",\"server\":\"lobby\",\"kick_network_wide\":true,\"lockdown_enabled\":true,"
            + "\"target_server\":\"hub\"}";

    @TempDir Path dir;

    /**
     * With null the folder is left empty, so enable writes a default proxy-config.yml, which the
     * first test checks for. The logger discards every message.
     */
    private ProxyCoordinator enable(String proxyConfig) throws Exception {
        if (proxyConfig != null) {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("proxy-config.yml"), proxyConfig);
        }
        ProxyCoordinator coordinator = new ProxyCoordinator("TEST", getClass().getClassLoader(), dir, new ProxyLogger() {
            public void info(String message) { }
            public void warn(String message) { }
            public void error(String message, Throwable throwable) { }
        });
        coordinator.enable();
        return coordinator;
    }

    private static byte[] bytes(String json) {
        return json.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void relayRecordsOnceRemovalDeactivatesMalformedIgnored() throws Exception {
        ProxyCoordinator coordinator = enable(null);
        assertTrue(Files.exists(dir.resolve("proxy-config.yml")));
        // With default settings the relayed bytes equal the input. The same ban is then sent a
        // second time but must be stored only once.
        assertEquals(BAN, new String(coordinator.processInbound(bytes(BAN), "lobby", 1, 2), StandardCharsets.UTF_8));
        coordinator.processInbound(bytes(BAN), "lobby", 1, 2);
        assertEquals("Cheating", coordinator.findActiveNetworkBan(UUID.fromString(UUID_BOB), null).getReason());
        // Opens the coordinator's H2 file directly with the default user to count the stored rows.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:file:" + dir.resolve("database").toAbsolutePath(), "sa", "");
             ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM punishments")) {
            rows.next();
            assertEquals(1, rows.getInt(1));
        }
        // After the removal no ban is found, either by UUID or by address, and malformed input
        // returns null.
        assertNotNull(coordinator.processInbound(bytes(REMOVED), "lobby", 1, 2));
        assertNull(coordinator.findActiveNetworkBan(UUID.fromString(UUID_BOB), "10.0.0.5"));
        assertNull(coordinator.processInbound(bytes("not json"), "lobby", 1, 2));
        coordinator.disable();
    }

    @Test
    void proxyConfigRewritesRelayAndUnreachableMysqlFallsBackToH2() throws Exception {
        // The port is bound and released at once, so it was free a moment ago and nothing listens
        // on it now.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // All three relay switches are off, and MySQL points at the closed port.
        ProxyCoordinator coordinator = enable("broadcast-network-wide: false\nkick-from-all-servers: false\nnetwork-lockdown: false\n"
                + "database:\n  type: mysql\n  host: 127.0.0.1\n  port: " + closedPort + "\n");
        // The failed connection leaves the coordinator on h2, and the config reports that type.
        assertEquals("h2", coordinator.getProxyConfig().getDatabaseType());
        NetworkPayload relayed = NetworkCodec.fromBytes(coordinator.processInbound(bytes(BAN), "lobby", 1, 2));
        // With the broadcast and network-wide kick switches off, the relayed copy loses its
        // broadcast text and carries kick_network_wide false.
        assertNull(relayed.getBroadcastMessage());
        assertEquals(Boolean.FALSE, relayed.getKickNetworkWide());
        assertNull(coordinator.processInbound(bytes(LOCKDOWN), "lobby", 1, 2));
        coordinator.disable();
    }

    /** The start reads these lines; a ban from lobby reaches the other servers, then keeps Bob out until removed. */
    @ParameterizedTest
    @ValueSource(strings = {"stubs.velocity.VelocityStart", "stubs.bungee.BungeeStart"})
    void startRelaysAndEnforcesNetworkBans(String start) throws Exception {
        // Bob's name, UUID and address, followed on each connect by the target server.
        String bob = "Bob " + UUID_BOB + " 10.0.0.5 ";
        String banText = "You are banned from the network.\nReason: Cheating\nStaff: Alice\nType: Ban";
        String output = run(start, "message lobby " + BAN, "message lobby " + BAN,
                "connect " + bob + "survival", "wait 0",
                "connect " + bob + "survival", "disconnect Bob", "wait 0", "connect " + bob + "hub",
                "message lobby " + REMOVED, "connect " + bob + "survival", "wait 0",
                "message lobby " + LOCKDOWN, "message lobby not json");
        // Each ban arrival is relayed to survival and hub but not back to lobby, its sender. Each
        // connect to survival prints the connection and then the ban's disconnect, while the
        // connect to hub prints nothing. After the removal Bob connects with no disconnect, the
        // lockdown goes to hub only, and the malformed line prints nothing.
        assertEquals(String.join("\n",
                "[server survival] " + BAN, "[server hub] " + BAN, "[server survival] " + BAN, "[server hub] " + BAN,
                "[connected Bob] survival", "[disconnect Bob] " + banText,
                "[connected Bob] survival", "[disconnect Bob] " + banText,
                "[server survival] " + REMOVED, "[server hub] " + REMOVED, "[connected Bob] survival",
                "[server hub] " + LOCKDOWN) + "\n", output);
    }

    /** A TEMPBAN keeps the player out from the first connection, with its expiry. */
    @ParameterizedTest
    @ValueSource(strings = {"stubs.velocity.VelocityStart", "stubs.bungee.BungeeStart"})
    void startEnforcesTimedBans(String start) throws Exception {
        // Turns the ban into a TEMPBAN with a fixed end time; the expected screen adds an Expires
        // line as Date.toString prints that time.
        String output = run(start, "message lobby " + BAN.replace("\"BAN\"", "\"TEMPBAN\"").replace("\"end\":-1", "\"end\":4102444800000"),
                "connect Bob " + UUID_BOB + " 10.0.0.5 survival", "wait 0");
        assertTrue(output.endsWith("[connected Bob] survival\n[disconnect Bob] You are banned from the network.\nReason: Cheating\nStaff: Alice"
                + "\nType: Ban\nExpires: " + new java.util.Date(4102444800000L) + "\n"), output);
    }

    /** A removal drops the ban cached for a player who left during the look-up, so the next connection passes. */
    @ParameterizedTest
    @ValueSource(strings = {"stubs.velocity.VelocityStart", "stubs.bungee.BungeeStart"})
    void startLetsPlayerInRightAfterRemoval(String start) throws Exception {
        String bob = "connect Bob " + UUID_BOB + " 10.0.0.5 survival";
        // Bob leaves before the ban check ends and then the removal arrives; the output must end
        // with the removal's relay and a connection with no disconnect after it.
        String output = run(start, "message lobby " + BAN, bob, "disconnect Bob", "wait 0", "message lobby " + REMOVED, bob, "wait 0");
        assertTrue(output.endsWith("[server hub] " + REMOVED + "\n[connected Bob] survival\n"), output);
    }

    /** A message that a player's own client sends on the channel is neither recorded nor relayed. */
    @ParameterizedTest
    @ValueSource(strings = {"stubs.velocity.VelocityStart", "stubs.bungee.BungeeStart"})
    void startDropsMessagesFromPlayersClients(String start) throws Exception {
        // Only the connection is printed: the client's message is neither relayed to other servers
        // nor turned into a disconnect.
        String output = run(start, "connect Bob " + UUID_BOB + " 10.0.0.5 survival", "client Bob " + BAN, "wait 0");
        assertEquals("[connected Bob] survival\n", output);
    }

    /** Runs the start in its own JVM with the plug-in as a jar in its plugins folder, as the hosts load it. */
    private String run(String start, String... lines) throws Exception {
        // The folders of the main classes and the test classes, found through a class loaded from
        // each. Both are left off the child's class path, so the plug-in can load only from the
        // jar.
        Path classes = Path.of(CraftersBanBungeeBootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path testClasses = Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.createDirectories(dir.resolve("plugins"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("plugins/CraftersBan.jar")));
             Stream<Path> files = Files.walk(classes)) {
            // Every regular file under the classes folder becomes a jar entry under its relative
            // path, with forward slashes as jar entry names use on any system.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                jar.write(Files.readAllBytes(file));
            }
        }
        List<String> hostClassPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!Path.of(entry).toAbsolutePath().equals(classes) && !Path.of(entry).toAbsolutePath().equals(testClasses)) {
                hostClassPath.add(entry);
            }
        }
        // The same java binary as this JVM runs the start class with the folder and the three
        // server names as arguments; standard error goes to a file in that folder.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", String.join(File.pathSeparator, hostClassPath), start, dir.toString(), "lobby", "survival", "hub")
                .redirectError(dir.resolve("stderr.txt").toFile()).start();
        // All lines are written at once and the stream is closed, so the child reaches the end of
        // its input.
        process.getOutputStream().write(bytes(String.join("\n", lines) + "\n"));
        process.getOutputStream().close();
        // Reading the output to its end before waitFor keeps the child from blocking on a full
        // output pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return output;
    }
}
