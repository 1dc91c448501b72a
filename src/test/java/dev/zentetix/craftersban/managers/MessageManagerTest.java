/*
 * Checks that command replies and kick screens are filled in from the message files, and that
 * TimeFormatter rounds remaining time. The first test writes a messages file holding one key
 * before the plug-in starts. It then bans one player for a set time and one for good, and inspects
 * the console reply and both kick screens in the captured output.
 */
package dev.zentetix.craftersban.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.utils.TimeFormatter;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.paper.StandInServer;

/** Replies and kick screens filled in from the messages file; remaining time. */
class MessageManagerTest {

    @TempDir File dir;
    private StandInServer server;

    @AfterEach
    void stop() {
        if (server != null) server.shutdown();
    }

    @Test
    void bansReadAsSentencesAndKickScreensCarryTheirDetails() throws Exception {
        // The user's file holds one edited message; every other key comes from the jar copy.
        File messages = new File(dir, "plugins/CraftersBan/messages/messages_en.yml");
        messages.getParentFile().mkdirs();
        // Only usage-ban is given, so the bare ban command below must show exactly this edited
        // text.
        Files.writeString(messages.toPath(), "errors:\n  usage-ban: '<red>Ban whom?'\n");
        server = new StandInServer(dir);
        CraftersBan plugin = (CraftersBan) server.load(getClass().getClassLoader());
        server.enable(plugin);
        server.line("join Steve 10.0.0.1");
        server.line("join Alex 10.0.0.2");
        server.takeOutput();

        // The bare ban shows the usage text, and the next two bans get ids #1 and #2 in that
        // order.
        server.line("ban");
        server.line("ban Steve 2h Griefing");
        server.line("ban Alex Cheating");
        // Network payloads carry the section-coded text on to other servers; only what people see counts.
        String out = String.join("\n", server.takeOutput().stream().filter(l -> !l.startsWith("[channel")).toList());

        assertTrue(out.contains("[console] Ban whom?"), out);
        assertTrue(out.contains("[console] You banned Steve. Duration: 2h. Reason: Griefing (#1)"), out);
        // Nothing people see may keep a tag like <red>, a placeholder like {player}, or a section
        // or ampersand colour code.
        assertFalse(out.matches("(?s).*(<[a-z_]+>|\\{[a-z_]+}|[§&][0-9a-fk-or]).*"), out);
        // Steve's screen is cut off where Alex's begins, so none of its checks can match Alex's
        // text.
        String temp = out.substring(out.indexOf("[kick Steve]"), out.indexOf("[kick Alex]"));
        String perm = out.substring(out.indexOf("[kick Alex]"));
        for (String part : new String[] {"temporarily", "Griefing", "Banned by: CONSOLE", "#1", "Duration: 2h", "expires in", "appeal.yourserver.com"}) {
            assertTrue(temp.contains(part), part + " in " + temp);
        }
        for (String part : new String[] {"permanently", "Cheating", "#2", "appeal.yourserver.com"}) {
            assertTrue(perm.contains(part), part + " in " + perm);
        }
        // A permanent ban shows no expiry.
        assertFalse(perm.contains("expires"), perm);
        // An unknown key comes back as the key itself, and the replacement pair goes unused.
        assertEquals("no.such.key", plugin.getMessageManager().get("no.such.key", "{player}", "Steve"));
    }

    @Test
    void remainingTimeRoundsUpToTheSecond() {
        long now = System.currentTimeMillis();
        // 26 hours less 50 ms rounds up to 26 hours, shown as 1d 2h, and the rounding keeps that
        // true while a few milliseconds pass before the call. A past time gives 0s, and -1 gives
        // Permanent.
        assertEquals("1d 2h", TimeFormatter.formatRemaining(now + 26 * 3600_000L - 50));
        assertEquals("0s", TimeFormatter.formatRemaining(now - 1000));
        assertEquals("Permanent", TimeFormatter.formatRemaining(-1));
    }
}
