/*
 * Drives the warning, mute and shadow-ban commands through one StandInServer that every test in
 * the class shares. start writes the configuration, enables the plug-in and joins six players.
 * Each test then feeds command lines and checks the captured output by its bracketed prefix, such
 * as "[to Steve]", "[broadcast]" or "[chat to". The server and its stored punishments last for the
 * whole class, so tests that change state mostly act on different players.
 */
package dev.zentetix.craftersban.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.paper.StandInServer;

/** /warn, /unwarn, /warnlist, /unmute and /shadowban through the enabled plug-in. */
class WarnMuteShadowBanCommandsTest {

    /**
     * Static because the server is built once in start and shared, so the folder must live for the
     * whole class rather than one test.
     */
    @TempDir
    static File dir;
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        // The plug-in reads its files from plugins/CraftersBan under the server folder, so they
        // are written before load.
        File data = new File(dir, "plugins/CraftersBan");
        // The settings folder is made first because Files.writeString does not create missing
        // parent folders.
        new File(data, "settings").mkdirs();
        // Names that never joined are looked up online, at a closed local port, so they stay unknown.
        Files.writeString(new File(data, "config.yml").toPath(),
                "config-version: 2\nserver:\n  offline-mode: \"false\"\n");
        Files.writeString(new File(data, "settings/modules.yml").toPath(),
                "config-version: 1\nperformance:\n  mojang-api-url: \"http://127.0.0.1:9/\"\n");
        server = new StandInServer(dir);
        // load returns the plug-in and enable starts it; both must happen before any command line
        // is fed.
        server.enable(server.load(WarnMuteShadowBanCommandsTest.class.getClassLoader()));
        // Mod joins as an operator so it gets staff notices and may run commands as a player,
        // while Plain joins without that for the permission test. Each player has its own address,
        // and the mute test later targets Eve's 10.0.0.5.
        run("join Mod 10.0.0.1 op", "join Steve 10.0.0.2", "join Alex 10.0.0.3", "join Bob 10.0.0.4",
                "join Eve 10.0.0.5", "join Plain 10.0.0.6");
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    /**
     * Feeds each line as if it were typed, then drains everything printed since the previous
     * drain, so each call returns only the output of its own lines.
     */
    static List<String> run(String... lines) {
        for (String line : lines) server.line(line);
        return server.takeOutput();
    }

    /**
     * Keeps the lines for one audience, for example every "[to Mod]" line, in their printed order.
     */
    static List<String> with(List<String> out, String prefix) {
        return out.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    void warnFromConsoleAndSilentlyByPlayer() {
        // One console warning is expected to produce four messages: one to the target, the console
        // confirmation, a staff notice to Mod and a broadcast.
        List<String> out = run("warn Steve Spamming");
        assertTrue(with(out, "[to Steve]").get(0).contains("Spamming"), out.toString());
        assertTrue(with(out, "[console]").stream().anyMatch(l -> l.contains("You warned Steve")), out.toString());
        assertTrue(with(out, "[to Mod]").get(0).contains("warned Steve"), out.toString());
        assertTrue(with(out, "[broadcast]").get(0).contains("Steve has been warned. Reason: Spamming"), out.toString());

        // Silent, by a player, with quick reason 1: no broadcast, and the executor gets the staff notice.
        out = run("as Mod warn -s Alex [1]");
        assertTrue(with(out, "[broadcast]").isEmpty(), out.toString());
        assertTrue(with(out, "[to Alex]").get(0).contains("Cheating"), out.toString());
        // Mod is both the executor and a staff member here, so exactly two lines reach Mod.
        assertEquals(2, with(out, "[to Mod]").size(), out.toString());

        String list = String.join("\n", run("warnlist"));
        assertTrue(list.contains("Steve - Spamming") && list.contains("Alex - Cheating"), list);
    }

    @Test
    void unwarnLiftsTheMostRecentWarning() {
        // After two warnings, unwarn must drop "second", the newer one, and keep "first". A second
        // unwarn then removes "first", so the third finds none.
        run("warn Bob first", "warn Bob second");
        List<String> out = run("unwarn Bob");
        assertTrue(with(out, "[broadcast]").get(0).contains("Bob"), out.toString());
        String list = String.join("\n", run("warnlist"));
        assertTrue(list.contains("Bob - first") && !list.contains("Bob - second"), list);
        run("unwarn Bob");
        assertTrue(run("unwarn Bob").get(0).contains("Bob has no active warnings"));
    }

    @Test
    void unmuteLetsChatThroughAgain() {
        run("mute Eve Spam");
        // While Eve is muted no chat line reaches anyone, not even Eve.
        assertTrue(with(run("chat Eve muted words"), "[chat to").isEmpty());
        assertTrue(String.join("\n", run("unmute Eve")).contains("Eve has been unmuted"));
        assertFalse(with(run("chat Eve hello"), "[chat to Mod]").isEmpty());

        // Timed mute and an IP mute lifted by address.
        run("mute Eve 10m Spam");
        run("unmute Eve");
        assertFalse(with(run("chat Eve hello"), "[chat to Mod]").isEmpty());
        // The IP mute names Eve's join address, not Eve, yet still stops Eve's chat.
        run("ipmute 10.0.0.5 Spam");
        assertTrue(with(run("chat Eve hello"), "[chat to").isEmpty());
        run("unmute 10.0.0.5");
        assertFalse(with(run("chat Eve hello"), "[chat to Mod]").isEmpty());
        // Once the address mute is lifted nothing is left, so unmute by name reports that Eve is
        // not muted.
        assertTrue(run("unmute Eve").get(0).contains("Eve is not muted"));
    }

    @Test
    void shadowBannedChatReachesOnlyTheSender() {
        // shadowban toggles: this call sets it and the next call on Steve lifts it.
        assertTrue(run("shadowban Steve").get(0).contains("Steve is now shadow banned"));
        List<String> chat = with(run("chat Steve hello all"), "[chat to");
        // Cuts each chat line down to its bracketed prefix, so the check is that exactly one chat
        // line went out and it went to Steve.
        assertEquals(List.of("[chat to Steve]"), chat.stream().map(l -> l.substring(0, l.indexOf(']') + 1))
                .collect(Collectors.toList()), chat.toString());
        assertTrue(run("shadowban Steve").get(0).contains("Steve is no longer shadow banned"));
        assertFalse(with(run("chat Steve hello all"), "[chat to Mod]").isEmpty());
    }

    @Test
    void usagePermissionAndUnknownPlayerErrors() {
        assertTrue(run("warn").get(0).contains("Usage: /warn"));
        // A player without the permission gets exactly one line, addressed only to them.
        List<String> out = run("as Plain unmute Alex");
        assertEquals(1, out.size(), out.toString());
        assertTrue(out.get(0).startsWith("[to Plain]") && out.get(0).toLowerCase().contains("permission"), out.toString());
        // Ghost never joined and its online look-up goes to the closed port, so the reply only has
        // to mention the name.
        assertTrue(run("unwarn Ghost").get(0).contains("Ghost"));
    }
}
