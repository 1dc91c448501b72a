/*
 * Checks how the plug-in records joins, resolves names for offline targets, and keeps mutes across
 * a restart. Each test picks the offline mode and the profile-service URL before start writes
 * config.yml and settings/modules.yml into the data folder. The plug-in instance is kept so tests
 * can query its database manager directly. One test serves profiles over a local HTTP server.
 * Another answers slowly to prove the alts name look-up leaves the server thread free.
 */
package dev.zentetix.craftersban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mojang.ProfileServiceStart;
import stubs.paper.StandInServer;

/** Joins recorded for later look-ups, mutes reloaded on join, and names resolved for offline targets. */
class PlayerJoinTest {

    // Nothing listens on the discard port, so a profile look-up fails at once.
    private static final String NO_SERVICE = "http://127.0.0.1:9/";

    /**
     * In the restart test the same folder is reused across shutdown and a second start, so stored
     * punishments carry over.
     */
    @TempDir File dir;
    private StandInServer server;
    private CraftersBan plugin;

    @AfterEach
    void stop() {
        // server is still null when a test fails before calling start.
        if (server != null) server.shutdown();
    }

    private void start(String offlineMode, String profileUrl) throws Exception {
        File data = new File(dir, "plugins/CraftersBan");
        // The configured offline mode becomes offlineMode, e.g. "true" in
        // offlineModeGivesTheOfflineUuid.
        copy("config.yml", data, "offline-mode: \"auto\"", "offline-mode: \"" + offlineMode + "\"");
        // The default profile look-up base URL is swapped for profileUrl, so online look-ups go to
        // a local address.
        copy("settings/modules.yml", data, "https://api.mojang.com/users/profiles/minecraft/", profileUrl);
        server = new StandInServer(dir);
        plugin = (CraftersBan) server.load(getClass().getClassLoader());
        server.enable(plugin);
    }

    private void copy(String resource, File data, String from, String to) throws Exception {
        File file = new File(data, resource);
        // The parent is created so resources under settings/ have their folder.
        file.getParentFile().mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            Files.writeString(file.toPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(from, to));
        }
    }

    @Test
    void playersWhoJoinedOnceAreFoundOfflineWithTheirAlts() throws Exception {
        start("false", NO_SERVICE);
        server.line("join Alice 10.0.0.7");
        // The UUID is read while Alice is online so it can be compared after she quits.
        UUID alice = Bukkit.getPlayerExact("Alice").getUniqueId();
        server.line("join Bob 10.0.0.7");
        server.line("quit Alice");
        server.line("quit Bob");
        server.takeOutput();
        server.line("lastuuid Alice");
        server.line("alts Alice");
        String out = String.join("\n", server.takeOutput());
        // lastuuid must print Alice's UUID and alts must name Bob, both from stored joins since
        // neither is online.
        assertTrue(out.contains(alice.toString()) && out.contains("Bob"), out);
    }

    @Test
    void altsLooksUpUnknownNamesOffTheServerThread() throws Exception {
        CountDownLatch ticked = new CountDownLatch(1);
        AtomicBoolean serverThreadFree = new AtomicBoolean();
        // Port 0 lets the system pick a free loopback port.
        HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        service.createContext("/", exchange -> {
            // The look-up is answered once the server thread has run a task in the meantime.
            Bukkit.getScheduler().runTask(plugin, ticked::countDown);
            try {
                serverThreadFree.set(ticked.await(2, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A 204 with length -1 sends no body, so the name resolves to nothing.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        service.start();
        try {
            start("false", "http://127.0.0.1:" + service.getAddress().getPort() + "/");
            // Zed never joined, so alts has to ask the profile service.
            server.line("alts Zed");
            assertTrue(serverThreadFree.get());
            assertTrue(server.takeOutput().contains("[console] Player Zed was not found."));
        } finally {
            service.stop(0);
        }
    }

    @Test
    void muteAndIpMuteStillBlockChatAfterRestart() throws Exception {
        start("false", NO_SERVICE);
        server.line("join Alice 10.0.0.7");
        server.line("mute Alice 1h spam");
        server.line("ipmute 10.0.0.8 1h spam");
        // Shutting down ends the first run; the second start reads the same data folder.
        server.shutdown();

        start("false", NO_SERVICE);
        server.line("join Alice 10.0.0.7");
        server.line("join Carol 10.0.0.8");
        server.takeOutput();
        server.line("chat Alice hello");
        server.line("chat Carol hi");
        List<String> out = server.takeOutput();
        // Neither chat line is delivered, and each sender gets a reply, so both kinds of mute were
        // restored.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[chat to")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[to Alice]")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[to Carol]")), out::toString);
    }

    @Test
    void offlineModeGivesTheOfflineUuid() throws Exception {
        start("true", NO_SERVICE);
        server.line("ban Zed");
        // Offline mode UUIDs are the name-based UUID of "OfflinePlayer:" plus the name; Zed never
        // joined, so the ban can only be stored under this one.
        UUID offline = UUID.nameUUIDFromBytes("OfflinePlayer:Zed".getBytes(StandardCharsets.UTF_8));
        assertNotNull(plugin.getDatabaseManager().getActivePunishment(offline, PunishmentType.BAN));
    }

    @Test
    void onlineModeAsksTheProfileService() throws Exception {
        File profiles = new File(dir, "profiles.txt");
        // Each line maps a name to a 32-digit hex id written without dashes.
        Files.writeString(profiles.toPath(), "Zed 0123456789abcdef0123456789abcdef\n");
        HttpServer service = ProfileServiceStart.start(0, profiles);
        try {
            start("false", "http://127.0.0.1:" + service.getAddress().getPort() + "/users/profiles/minecraft/");
            // The lower-case name resolves through the service, and the stored mute carries the
            // service's spelling "Zed".
            server.line("mute zed");
            Punishment mute = plugin.getDatabaseManager().getActivePunishment(
                    UUID.fromString("01234567-89ab-cdef-0123-456789abcdef"), PunishmentType.MUTE);
            assertEquals("Zed", mute.getName());
        } finally {
            service.stop(0);
        }
    }
}
