/*
 * Runs the enabled plug-in's commands through console lines and checks the exact replies. It
 * covers default files and API registration, /ban rules and notices, paged lists, checks and
 * histories, clickable page links, /craftersban subcommands, /punish templates, lockdown, and
 * help. start copies three bundled settings files with one text change each, forcing online mode,
 * pointing name look-ups at a closed local port, and protecting Boss, then calls enable. enable
 * alone starts from an empty data folder. run clears earlier output and drops "[channel" lines, so
 * tests compare only chat, console, kick and broadcast lines.
 */
package dev.zentetix.craftersban.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.api.CraftersBanAPI;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.paper.StandInServer;

/** Enable and disable, /ban, lists, checks, histories, /craftersban, /punish, /lockdown and /help through the enabled plug-in. */
class BackendCommandsTest {

    /**
     * JUnit gives each test a new folder, so no state carries between tests.
     */
    @TempDir File dir;
    private StandInServer server;
    private CraftersBan plugin;

    @AfterEach
    void stop() {
        if (server != null) server.shutdown();
    }

    /** Names that never joined are looked up online, at a closed local port, so they stay unknown; Boss is protected. */
    private void start() throws Exception {
        File data = new File(dir, "plugins/CraftersBan");
        copy("config.yml", data, "offline-mode: \"auto\"", "offline-mode: \"false\"");
        copy("settings/modules.yml", data, "https://api.mojang.com/users/profiles/minecraft/", "http://127.0.0.1:9/");
        // players: [] becomes a list holding Boss, which protects him by name rather than by
        // permission.
        copy("settings/punishments.yml", data, "players: []", "players: [\"Boss\"]");
        enable();
    }

    private void enable() {
        // Used alone, with no files copied, the plug-in starts on an empty data folder.
        server = new StandInServer(dir);
        plugin = (CraftersBan) server.load(getClass().getClassLoader());
        server.enable(plugin);
    }

    private void copy(String resource, File data, String from, String to) throws Exception {
        File file = new File(data, resource);
        file.getParentFile().mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            Files.writeString(file.toPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(from, to));
        }
    }

    private List<String> run(String... lines) {
        server.takeOutput();
        for (String line : lines) server.line(line);
        // Network channel messages are dropped so line counts and exact list comparisons do not
        // depend on them.
        return server.takeOutput().stream().filter(l -> !l.startsWith("[channel")).collect(Collectors.toList());
    }

    private static String text(List<String> out) {
        return String.join("\n", out);
    }

    @Test
    void enableWritesTheDefaultFilesAndRegistersTheApiAndDisableClosesThePool() {
        enable();
        for (String file : new String[] {"config.yml", "settings/database.yml", "settings/punishments.yml",
                "settings/modules.yml", "menus/logs.yml", "discord.yml", "messages/messages_en.yml"}) {
            // Each default file named here must exist after the first enable.
            assertTrue(new File(dir, "plugins/CraftersBan/" + file).isFile(), file);
        }
        assertNotNull(Bukkit.getServicesManager().getRegistration(CraftersBanAPI.class));
        assertTrue(plugin.getDatabaseManager().isConnected());
        // Disabling closes the database connection and removes the API registration.
        server.disable(plugin);
        assertFalse(plugin.getDatabaseManager().isConnected());
        assertNull(Bukkit.getServicesManager().getRegistration(CraftersBanAPI.class));
    }

    @Test
    void banQuickReasonSilentFlagKickAndStaffNotice() throws Exception {
        start();
        // Viewer gets the notify permission before joining, while Alex has none, so only Viewer
        // should see staff notices.
        run("join Mod 10.0.0.1 op", "join Steve 10.0.0.2", "join Alex 10.0.0.3", "perm Viewer craftersban.notify", "join Viewer 10.0.0.4");
        // -s makes the ban silent and [2] picks quick reason 2, Griefing; (#1) numbers the first
        // punishment and "4 online" counts Mod, Steve, Alex and Viewer.
        List<String> out = run("as Mod ban -s Steve 1h [2]");
        assertTrue(out.contains("[to Mod] You banned Steve. Duration: 1h. Reason: Griefing (#1)"), text(out));
        assertTrue(out.contains("[to Viewer] [Staff] Mod banned Steve on Server (4 online). Duration: 1h. Reason: Griefing (#1)"), text(out));
        // Silent: the staff notice also reaches the sender.
        assertTrue(out.contains("[to Mod] [Staff] Mod banned Steve on Server (4 online). Duration: 1h. Reason: Griefing (#1)"), text(out));
        assertTrue(out.contains("[kick Steve] You are temporarily banned from this server."), text(out));
        // Silent means no broadcast, and Alex, without notify, receives nothing.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[to Alex]") || l.startsWith("[broadcast]")), text(out));

        // Steve is offline now: found by his recorded join. No reason gives the default reason.
        assertEquals(List.of("[console] That player or address is already banned."), run("ban Steve"));
        out = run("ban Alex");
        // With no duration or reason the ban is permanent with the default reason, and it is
        // punishment #2.
        assertTrue(out.get(0).equals("[console] You banned Alex. Duration: Permanent. Reason: Inappropriate conduct (#2)"), text(out));
        // Nobody never joined and the online look-up hits a closed port, so the name stays
        // unknown.
        assertEquals(List.of("[console] Player Nobody was not found."), run("ban Nobody"));
        // Only the quick-reason error is printed, so the reason number is checked before the name
        // is resolved.
        assertEquals(List.of("[console] There is no quick reason with number 9."), run("ban Nobody [9]"));
    }

    @Test
    void banRulesForStaffWithoutBypass() throws Exception {
        start();
        // Boss is protected by the settings list and Guard by permission; Staff holds only
        // craftersban.ban, with no bypass.
        run("join Boss 10.0.0.1", "perm Guard craftersban.player.protect", "join Guard 10.0.0.2", "join Steve 10.0.0.3",
                "perm Staff craftersban.ban", "join Staff 10.0.0.4");
        String protectedReply = "[to Staff] That player is protected and cannot be punished.";
        assertEquals(List.of(protectedReply), run("as Staff ban Boss 1d"));
        assertEquals(List.of(protectedReply), run("as Staff ban Guard 1d"));
        // Without a duration, "cheating" is taken as the reason, making the ban permanent, which
        // Staff may not give.
        assertEquals(List.of("[to Staff] You do not have permission to issue permanent punishments; give a duration."),
                run("as Staff ban Steve cheating"));
        // The lower-case "staff" is still matched to the sender.
        assertEquals(List.of("[to Staff] You cannot punish yourself."), run("as Staff ban staff 1d"));
        assertTrue(text(run("as Staff ban Steve 1d")).contains("[kick Steve]"));
    }

    @Test
    void listsAndChecksPageTenAtATime() throws Exception {
        start();
        // Each of P1 to P11 is muted and banned, and P1 is warned eleven times, so every list
        // holds 11 entries: page 1 is header, 10 rows and footer, 12 lines; page 2 is header, 1
        // row and footer, 3 lines.
        for (int i = 1; i <= 11; i++) run("join P" + i + " 10.0.1." + i, "mute P" + i + " m" + i, "warn P1 w" + i, "ban P" + i + " b" + i);
        run("ipban 10.0.0.9 1d proxy", "ipmute 10.0.0.8 spam");
        for (String list : new String[] {"banlist", "mutelist", "warnlist"}) {
            List<String> first = run(list);
            assertEquals(12, first.size(), text(first));
            assertTrue(first.get(0).endsWith("(11):") && first.get(11).equals("[console] Page 1 of 2"), text(first));
            List<String> second = run(list + " 2");
            assertEquals(3, second.size(), text(second));
            // The one row on page 2 is P1 with suffix 1, the first entry given, so lists run
            // newest first.
            assertTrue(second.get(1).matches(".* P1 - [bmw]1 \\(by CONSOLE.*") && second.get(2).equals("[console] Page 2 of 2"), text(second));
            // A page past the end gives the empty-list reply rather than an error.
            assertTrue(run(list + " 3").get(0).contains("There are no active"));
        }

        // Checks by name (P1 is offline, found by its recorded join) and by IPv4.
        String ban = text(run("checkban P1"));
        assertTrue(ban.contains("Ban information for P1") && ban.contains("Reason: b1"), ban);
        String ipban = text(run("checkban 10.0.0.9"));
        assertTrue(ipban.contains("Reason: proxy") && ipban.contains("Duration: 1d") && ipban.contains("IP address: 10.0.0.9"), ipban);
        assertTrue(text(run("checkmute P2")).contains("Reason: m2"));
        assertTrue(text(run("checkmute 10.0.0.8")).contains("Reason: spam"));
        assertEquals(List.of("[console] 10.0.0.7 is not banned."), run("checkban 10.0.0.7"));
        assertEquals(List.of("[console] 10.0.0.7 is not muted."), run("checkmute 10.0.0.7"));
        assertEquals(List.of("[console] Player Nobody was not found."), run("checkban Nobody"));

        List<String> warns = run("checkwarn P1 2");
        // Page 2 of P1's 11 warnings holds only the oldest, w1.
        assertEquals(List.of("[console] Warnings of P1 (11):", warns.get(1), "[console] Page 2 of 2"), warns);
        assertTrue(warns.get(1).matches("\\[console] #\\d+ w1 \\(by CONSOLE on .*"), text(warns));
        // The first page is header, 10 warnings and footer.
        assertEquals(12, run("checkwarn P1").size());
        assertEquals(List.of("[console] P2 has no warnings."), run("checkwarn P2"));
    }

    @Test
    void historyAndLogPageWithClickablePageLinks() throws Exception {
        start();
        run("join Steve 10.0.0.2");
        for (int i = 1; i <= 11; i++) run("warn Steve w" + i);
        // Steve's 11 warnings put #1, w1, alone on page 2.
        List<String> history = run("history Steve 2");
        assertEquals(3, history.size(), text(history));
        assertTrue(history.get(0).equals("[console] Punishment history of Steve (11 in total), page 2:")
                && history.get(1).startsWith("[console] #1 WARN - w1 (Permanent, by CONSOLE on ")
                && history.get(2).equals("[console] Page 2 of 2"), text(history));
        assertEquals(12, run("history Steve").size());

        List<Component> sent = new ArrayList<>();
        // A proxy sender that grants every permission and stores every message as a Component,
        // wrapping plain strings, so click events can be read; any other method returns null.
        CommandSender probe = (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CommandSender.class},
                (p, m, a) -> switch (m.getName()) {
                    case "hasPermission" -> true;
                    case "getName" -> "Probe";
                    case "sendMessage" -> sent.add(a[0] instanceof Component c ? c : Component.text(String.valueOf(a[0])));
                    default -> null;
                });
        Bukkit.dispatchCommand(probe, "log Steve 1");
        run("wait 0"); // a line lets the command's async work finish
        // Click events are gathered from each message and its direct children only.
        List<String> links = sent.stream().flatMap(c -> Stream.concat(Stream.of(c), c.children().stream()))
                .map(Component::clickEvent).filter(Objects::nonNull).map(ClickEvent::value).collect(Collectors.toList());
        // Page 1 of 2 offers only the link to page 2, with no link back.
        assertEquals(List.of("/log Steve 2"), links);

        // The page link runs as the player types it.
        List<String> page = run("join Mod 10.0.0.1 op", "as Mod log Steve 2");
        assertEquals(List.of("[to Mod] Punishment log of Steve (11 records)", "[to Mod] - [WARN] w1 (Permanent)",
                "[to Mod] [◀ Previous] Page 2 of 2 [Next ▶]"), page.subList(1, 4), text(page));
        assertEquals(List.of("[to Mod] There are no records on page 3."), run("as Mod log Steve 3"));
        // A page that is not a number is rejected before any look-up.
        assertEquals(List.of("[to Mod] That is not a valid page number."), run("as Mod log Steve two"));
    }

    @Test
    void craftersbanSubcommandsAndPunishTemplates() throws Exception {
        start();
        // One ban is recorded so the reset has something to clear.
        run("join Steve 10.0.0.2", "ban Steve x");
        assertEquals(List.of("[console] CraftersBan version 2.0"), run("craftersban version"));
        assertEquals(List.of("[console] CraftersBan version 2.0"), run("craftersbanadmin"));
        assertEquals(run("help"), run("craftersban help"));
        assertEquals(List.of("[console] Import failed: Usage: /craftersban import <plugin>"), run("craftersban import"));
        assertEquals(List.of("[console] Importing from Other is not supported."), run("craftersban import Other"));
        // Without CONFIRM the reset only warns.
        assertTrue(text(run("craftersban reset-database")).contains("WARNING"));
        assertEquals(List.of("[console] The database has been reset."), run("craftersban reset-database CONFIRM"));
        assertEquals(List.of("[console] There are no active bans."), run("banlist"));
        // After the reset Steve's ban is gone, so his join yields no output.
        assertEquals(List.of(), run("join Steve 10.0.0.2"));
        run("join Mod 10.0.0.1 op");
        // Even an op cannot reset from in game.
        assertEquals(List.of("[to Mod] The database can only be reset from the console."), run("as Mod craftersban reset-database CONFIRM"));

        // Template spam has two steps; the first is a one-hour mute with reason Chat spam.
        List<String> punish = run("punish Steve spam");
        assertTrue(text(punish).contains("[console] You muted Steve. Duration: 1h. Reason: Chat spam")
                && punish.get(punish.size() - 1).equals("[console] Applied step 1 of 2 of template spam to Steve."), text(punish));
        // An unknown template name gets the list of names from the bundled templates.
        assertTrue(run("punish Steve nothing").get(0).endsWith("Available templates: hacks, griefing, spam, insults, caps, afk"));
        // A templates.yml in the data folder is read instead of the jar's.
        Files.writeString(new File(dir, "plugins/CraftersBan/templates.yml").toPath(), "kick-templates:\n  - name: \"bye\"\n    reason: \"Bye\"\n");
        assertTrue(run("punish Steve bye").contains("[kick Steve] You were kicked from the server."));
    }

    @Test
    void lockdownKicksRefusesAndBlocksCommandsUntilLifted() throws Exception {
        start();
        // Mod is op and Helper holds the bypass permission, so only Steve should be kicked.
        run("join Mod 10.0.0.1 op", "join Steve 10.0.0.2", "perm Helper craftersban.lockdown.bypass", "join Helper 10.0.0.3");
        // After on, the remaining words, "Server update", become the reason.
        List<String> on = run("lockdown on Server update");
        assertTrue(on.contains("[broadcast] The server is now in lockdown (Server update), enabled by CONSOLE.")
                && on.contains("[kick Steve] Reason: Server update"), text(on));
        assertTrue(on.stream().noneMatch(l -> l.startsWith("[kick Mod]") || l.startsWith("[kick Helper]")), text(on));
        assertTrue(run("join Steve 10.0.0.2").contains("[refused Steve] The server is in lockdown."));
        // The bypass keeps Helper connected but still blocks commands during lockdown.
        assertEquals(List.of("[to Helper] Commands are disabled during the lockdown."), run("as Helper help"));
        assertEquals(List.of("[console] The lockdown is already enabled."), run("lockdown on"));

        assertEquals(List.of("[broadcast] The lockdown was lifted by CONSOLE."), run("lockdown off"));
        // Once lifted, Steve joins with no output at all.
        assertEquals(List.of(), run("join Steve 10.0.0.2"));
        // Outside lockdown Helper's lack of craftersban.help applies as normal.
        assertEquals(List.of("[to Helper] You do not have permission to use this command."), run("as Helper help"));
        // With no argument the command toggles; no reason falls back to "Maintenance".
        assertTrue(run("lockdown").contains("[kick Steve] Reason: Maintenance"));
    }

    @Test
    void helpListsTheCommandsToThoseAllowed() throws Exception {
        start();
        // The console is allowed everything, so its help includes command and permission lines.
        List<String> help = run("help");
        assertEquals("[console] CraftersBan help", help.get(0));
        assertTrue(help.contains("[console] /ban [-s] <player> [duration] [reason] - ban a player")
                && help.contains("[console] craftersban.help - use the help command"), text(help));
        run("join Steve 10.0.0.2", "perm Helper craftersban.help", "join Helper 10.0.0.3");
        assertEquals(List.of("[to Steve] You do not have permission to use this command."), run("as Steve help"));
        // Helper, holding craftersban.help, gets as many lines as the console.
        assertEquals(help.size(), run("as Helper help").size());
    }
}
