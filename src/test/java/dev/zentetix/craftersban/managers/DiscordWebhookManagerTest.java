/*
 * Starts a local HTTP receiver, points the plug-in's discord.yml at it, then bans and unbans a
 * player from the console. It checks that each action arrives as a JSON post with the expected
 * fields. The receiver puts each request body on a queue, and the test waits on that queue with a
 * timeout. stop shuts down both the server and the receiver.
 */
package dev.zentetix.craftersban.managers;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.paper.StandInServer;

/** A ban and its removal, given in the enabled plug-in, reach the webhook discord.yml points at. */
class DiscordWebhookManagerTest {

    @TempDir File dir;
    private StandInServer server;
    private HttpServer webhook;

    @AfterEach
    void stop() {
        if (server != null) server.shutdown();
        if (webhook != null) webhook.stop(0);
    }

    @Test
    void banAndUnbanArriveAsEmbeds() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        webhook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path is accepted; the body is queued and answered with 204, and length -1 means no
        // response body.
        webhook.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        webhook.start();
        String url = "http://127.0.0.1:" + webhook.getAddress().getPort() + "/hook";

        File data = new File(dir, "plugins/CraftersBan");
        // write copies a bundled default file and switches one setting, so every other setting
        // keeps its shipped value.
        write(data, "config.yml", "offline-mode: \"auto\"", "offline-mode: \"true\"");
        write(data, "discord.yml", "discord:\n  enabled: false", "discord:\n  enabled: true");
        File discord = new File(data, "discord.yml");
        // discord.yml is edited a second time to fill its empty webhook-url with the receiver's
        // address.
        Files.writeString(discord.toPath(), Files.readString(discord.toPath()).replace("webhook-url: \"\"", "webhook-url: \"" + url + "\""));
        server = new StandInServer(dir);
        server.enable(server.load(getClass().getClassLoader()));

        server.line("join Alice 10.0.0.7");
        server.line("ban Alice 1d Griefing");
        // poll returns null if nothing arrives within ten seconds, which assertNotNull then
        // reports as a failure.
        String ban = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull(ban);
        // The embed must carry the player, CONSOLE as the staff name, the reason and the duration
        // as it was typed.
        assertTrue(ban.contains("\"title\":\"Player banned\"") && ban.contains("\"value\":\"Alice\"")
                && ban.contains("\"value\":\"CONSOLE\"") && ban.contains("\"value\":\"Griefing\"") && ban.contains("\"value\":\"1d\""), ban);

        server.line("unban Alice");
        String unban = posts.poll(10, TimeUnit.SECONDS);
        assertNotNull(unban);
        assertTrue(unban.contains("\"title\":\"Player unbanned\"") && unban.contains("\"value\":\"Alice\""), unban);
    }

    /**
     * Reads the named resource from the class path, replaces every occurrence of from with to, and
     * writes the result into the plug-in folder, creating its parents.
     */
    private void write(File data, String resource, String from, String to) throws Exception {
        File file = new File(data, resource);
        file.getParentFile().mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            Files.writeString(file.toPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(from, to));
        }
    }
}
