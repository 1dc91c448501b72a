/*
 * Runs the plugin end to end inside an in-process server driven by text lines. Each test writes
 * tailored config files, loads and enables the plugin, issues lines such as join, chat, wait and
 * network, and then asserts on the printed output and on cache and database state. The copied
 * configs add one blocked word, set the expiry interval per test and send the profile look-up to a
 * port where nothing listens. The server is shut down after every test.
 */
package dev.zentetix.craftersban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zentetix.craftersban.api.CraftersBanAPI;
import dev.zentetix.craftersban.api.PunishmentRequest;
import dev.zentetix.craftersban.api.PunishmentResult;
import dev.zentetix.craftersban.events.PlayerPrePunishEvent;
import dev.zentetix.craftersban.events.PlayerPunishEvent;
import dev.zentetix.craftersban.managers.TemplateManager;
import dev.zentetix.craftersban.managers.TrackManager;
import dev.zentetix.craftersban.models.PunishmentType;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.paper.StandInServer;

/** Backend jobs as a server runs them: menu, login, join flush, chat filter, expiry, tab, network, API, tracks. */
class BackendRuntimeTest {

    // Nothing listens on the discard port, so names of players never seen stay unknown.
    private static final String NO_SERVICE = "http://127.0.0.1:9/";
    /**
     * Built the way offline-mode UUIDs are, so it matches the id Bob gets on join; the cache,
     * database and API assertions for Bob rely on that match.
     */
    private static final UUID BOB = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));

    /**
     * JUnit gives each test method a fresh directory, so no plugin data carries over between
     * tests.
     */
    @TempDir File dir;
    private StandInServer server;
    private CraftersBan plugin;

    @AfterEach
    void stop() {
        // Checked for null because start can fail before the server exists.
        if (server != null) server.shutdown();
    }

    /**
     * chatFilterAndExpiryTask passes 1 so its 3-second punishments are swept during a short wait;
     * every other test passes 60.
     */
    private void start(int expiryInterval) throws Exception {
        File data = new File(dir, "plugins/CraftersBan");
        // One blocked word gives the chat filter something to catch; the chat test sends it in
        // different case.
        copy("config.yml", data, "blocked-words: []", "blocked-words: [\"badword\"]");
        copy("settings/modules.yml", data, "https://api.mojang.com/users/profiles/minecraft/", NO_SERVICE);
        copy("settings/punishments.yml", data, "expiry-check-interval: 60", "expiry-check-interval: " + expiryInterval);
        server = new StandInServer(dir);
        // Loaded through the test class loader so the plugin classes and their bundled resources
        // come from the test classpath; enable must follow load.
        plugin = (CraftersBan) server.load(getClass().getClassLoader());
        server.enable(plugin);
    }

    private void copy(String resource, File data, String from, String to) throws Exception {
        File file = new File(data, resource);
        file.getParentFile().mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            // Every copied file also has offline-mode "auto" turned into "false", so UUIDFetcher
            // always takes the remote path. Both this replace and the one below match exact text,
            // so a changed bundled default leaves the file as it was without any error.
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("offline-mode: \"auto\"", "offline-mode: \"false\"");
            Files.writeString(file.toPath(), text.replace(from, to));
        }
    }

    /** Runs the lines and returns what they printed. */
    private String run(String... lines) {
        // Drains output left by earlier lines, so the result holds only what these lines printed.
        server.takeOutput();
        for (String line : lines) server.line(line);
        return String.join("\n", server.takeOutput());
    }

    @Test
    void sanctionLogsMenuOpensAndPagesWithItsArrows() throws Exception {
        // With 29 warnings listed newest first, page 1 shows #29 down to #2 and page 2 starts with
        // #1, so a page holds 28 entries. Slot 49 is the summary, 53 goes forward and 45 goes
        // back.
        start(60);
        server.line("join Mod 10.0.0.1 op");
        server.line("join Bob 10.0.0.2");
        for (int i = 1; i <= 29; i++) server.line("warn Bob w" + i);
        String page1 = run("as Mod sanctionlogs Bob");
        assertTrue(page1.contains("[inventory Mod] History of Bob (page 1)") && page1.contains("[slot 10] Warning #29 | Reason: w29")
                && page1.contains("[slot 49] Bob | Warnings: 29") && page1.contains("[slot 53] Next page"), page1);
        String page2 = run("click Mod 53");
        assertTrue(page2.contains("(page 2)") && page2.contains("[slot 10] Warning #1 |") && page2.contains("[slot 45] Previous page"), page2);
        assertTrue(run("click Mod 45").contains("[slot 10] Warning #29 |"));
        // An unknown name gives the not-found message instead of an empty menu.
        assertTrue(run("as Mod sanctionlogs Nobody").contains("[to Mod] Player Nobody was not found."));
    }

    @Test
    void loginRefusesBansIpBansAndLockdownLiftsExpiredBansAndJoinFlushesTheQueue() throws Exception {
        start(60);
        // Each player joins once and quits, so the database knows their name, UUID and address
        // while nobody is online.
        for (String name : new String[] {"Bob", "Dan"}) run("join " + name + " 10.0.0.2", "quit " + name);
        // With nobody online, the ban and IP ban messages cannot go out and are queued, so no
        // channel line may appear yet. Carl is refused only by address, since he has never joined
        // before.
        String queued = run("ban Bob 1d Cheating", "ipban 10.0.0.3 Alts", "wait 1", "join Carl 10.0.0.3", "join Bob 10.0.0.2");
        assertTrue(queued.contains("[refused Carl] Your IP address is permanently banned") && queued.contains("[refused Bob] You are temporarily banned")
                && !queued.contains("[channel"), queued);
        // The queued bans go out once someone joins.
        String flushed = run("join Eve 10.0.0.5");
        // Eve's join runs the flush that PlayerJoinListener starts, and both queued messages go
        // out.
        assertTrue(flushed.contains("\"player_name\":\"Bob\",\"type_punishment\":\"TEMPBAN\"") && flushed.contains("\"type_punishment\":\"IPBAN\""), flushed);

        // A 1-second ban is past its end after a 2-second wait, so Dan is let in and the database
        // no longer returns it as active.
        assertTrue(!run("ban Dan 1s Spam", "wait 2", "join Dan 10.0.0.4", "wait 1").contains("[refused Dan]"));
        assertNull(plugin.getDatabaseManager().getActivePunishment(Bukkit.getPlayerExact("Dan").getUniqueId(), PunishmentType.BAN));

        // The bypass permission is granted before Gus joins, so only Fay is refused; both the
        // header line and the reason line of the lockdown screen are checked.
        String lockdown = run("lockdown on Maintenance", "join Fay 10.0.0.6", "perm Gus craftersban.lockdown.bypass", "join Gus 10.0.0.7");
        assertTrue(lockdown.contains("[refused Fay] The server is in lockdown.") && lockdown.contains("[refused Fay] Reason: Maintenance")
                && !lockdown.contains("[refused Gus]"), lockdown);
        assertFalse(run("lockdown off", "join Fay 10.0.0.6").contains("[refused Fay]"));
    }

    @Test
    void chatFilterAndExpiryTask() throws Exception {
        start(1);
        server.line("join Alice 10.0.0.7");
        // The match ignores case: BadWord is caught by the configured badword, the message reaches
        // no viewer and the sender gets the notice, while the clean message goes through.
        String chat = run("chat Alice that is a BadWord", "chat Alice hello");
        assertTrue(chat.contains("[to Alice] The chat is muted right now.") && !chat.contains("BadWord")
                && chat.contains("[chat to Alice] Alice: hello"), chat);

        UUID alice = Bukkit.getPlayerExact("Alice").getUniqueId();
        server.line("join Bob 10.0.0.2");
        // Both last 3 seconds, so after 1 second each must still be in the cache.
        run("mute Alice 3s Spam", "ban Bob 3s Xray", "wait 1");
        assertTrue(plugin.getCacheManager().getActiveMute(alice).isPresent() && plugin.getCacheManager().getActiveBan(BOB).isPresent());
        // With the interval of 1, 5 more seconds runs well past the 3-second end, so the sweep
        // must have removed both from the cache and the database must no longer return them as
        // active.
        server.line("wait 5");
        assertTrue(plugin.getCacheManager().getActiveMute(alice).isEmpty() && plugin.getCacheManager().getActiveBan(BOB).isEmpty());
        assertNull(plugin.getDatabaseManager().getActivePunishment(alice, PunishmentType.MUTE));
        assertNull(plugin.getDatabaseManager().getActivePunishment(BOB, PunishmentType.BAN));
    }

    @Test
    void tabCompletion() throws Exception {
        start(60);
        server.line("join Alice 10.0.0.7 op");
        server.line("join Bob 10.0.0.2");
        server.line("perm Bob craftersban.help");
        // Expected lines follow the requests in order: a name by prefix; durations starting with
        // 1, then with 3 even after the -s flag; nothing for a kick reason; help and version for a
        // sender holding only craftersban.help; CONFIRM for reset-database; spam for punish; and
        // nothing for ban without permission.
        String tab = run("tab Alice ban B", "tab Alice ban Bob 1", "tab Alice mute -s Bob 3", "tab Alice kick Bob ",
                "tab Bob craftersban ", "tab Alice craftersban reset-database ", "tab Alice punish Bob s", "tab Bob ban ");
        // The -1 limit keeps trailing empty strings, so a stray blank output line would fail the
        // comparison.
        assertEquals(List.of("[tab] Bob", "[tab] 1m, 1h, 12h, 1d, 14d", "[tab] 30s, 30m, 3d, 30d", "[tab] ", "[tab] help, version",
                "[tab] CONFIRM", "[tab] spam", "[tab] "), List.of(tab.split("\n", -1)));
    }

    @Test
    void networkMessagesGoOutAndComingInAreApplied() throws Exception {
        start(60);
        server.line("join Bob 10.0.0.2");
        // The bypass keeps Bob online through the local lockdown toggles.
        server.line("perm Bob craftersban.lockdown.bypass");
        // Carl joins from Bob's address, so the remote IP ban below kicks both of them.
        String out = run("mute Bob 1h Spam", "unmute Bob", "lockdown on Test", "lockdown off", "join Carl 10.0.0.2");
        assertTrue(out.contains("\"type\":\"PUNISHMENT_APPLIED\",\"server\":\"Server\"") && out.contains("\"type\":\"PUNISHMENT_REMOVED\"")
                && out.contains("\"type\":\"LOCKDOWN_TOGGLE\"") && out.contains("\"lockdown_enabled\":false"), out);

        // The four %s slots are the message kind (APPLIED or REMOVED), the origin server, the
        // punishment type and the broadcast text; the player is always Bob at 10.0.0.2.
        String payload = "{\"type\":\"PUNISHMENT_%s\",\"server\":\"%s\",\"player_uuid\":\"" + BOB
                + "\",\"player_name\":\"Bob\",\"player_ip\":\"10.0.0.2\",\"type_punishment\":\"%s\",\"reason\":\"Xray\",\"broadcast_message\":\"%s\",\"kick_network_wide\":true}";
        // A message this server sent itself comes back from the proxy and is ignored.
        assertEquals("", run("network " + String.format(payload, "APPLIED", "Server", "IPBAN", "echo")));
        // From another server, the IP ban is broadcast, kicks both players on the address and
        // makes Bob's rejoin fail.
        String ipban = run("network " + String.format(payload, "APPLIED", "lobby", "IPBAN", "Bob was IP-banned"), "join Bob 10.0.0.2");
        assertTrue(ipban.contains("[broadcast] Bob was IP-banned") && ipban.contains("[kick Bob] Your IP address is permanently banned")
                && ipban.contains("[kick Carl]") && ipban.contains("[refused Bob]"), ipban);
        // Removing the IP ban lets Bob back in. A remote MUTE with an empty broadcast then blocks
        // his chat, so no viewer receives it.
        String lifted = run("network " + String.format(payload, "REMOVED", "lobby", "IPBAN", "Bob was unbanned"), "join Bob 10.0.0.2",
                "network " + String.format(payload, "APPLIED", "lobby", "MUTE", ""), "chat Bob hi");
        assertTrue(lifted.contains("[broadcast] Bob was unbanned") && !lifted.contains("[refused Bob]")
                && lifted.contains("[to Bob] You are muted") && !lifted.contains("[chat to"), lifted);

        // Prefix of a lockdown message; each call appends the value of lockdown_enabled and, when
        // enabling, a broadcast text.
        String lock = "network {\"type\":\"LOCKDOWN_TOGGLE\",\"server\":\"lobby\",\"reason\":\"Update\",\"staff\":\"Admin\",\"kick_network_wide\":true,\"lockdown_enabled\":";
        // Bob still holds the bypass, so only Carl is kicked; Dan, joining afterwards, is refused
        // with the remote reason.
        String on = run("join Carl 10.0.0.3", lock + "true,\"broadcast_message\":\"Locked\"}", "join Dan 10.0.0.4");
        assertTrue(on.contains("[broadcast] Locked") && on.contains("[kick Carl] The server is in lockdown.") && on.contains("[kick Carl] Enabled by: Admin")
                && !on.contains("[kick Bob]")
                && on.contains("[refused Dan] Reason: Update"), on);
        assertFalse(run(lock + "false}", "join Dan 10.0.0.4").contains("[refused Dan]"));
    }

    /**
     * pre cancels every punishment while cancel is true, giving the reason Guarded; post keeps the
     * last applied event so the test can later see it marked revoked. The fields are volatile
     * because the events can fire on a thread other than the test's.
     */
    public static final class Guard implements Listener {
        volatile boolean cancel = true;
        volatile PlayerPunishEvent applied;

        @EventHandler
        public void pre(PlayerPrePunishEvent event) {
            event.setCancelled(cancel);
            event.setCancelReason("Guarded");
        }

        @EventHandler
        public void post(PlayerPunishEvent event) {
            applied = event;
        }
    }

    @Test
    void apiFromTheServicesManagerAndOffenceTracks() throws Exception {
        start(60);
        // Reached through the Bukkit services registry, as another plugin would reach it.
        CraftersBanAPI api = Bukkit.getServicesManager().getRegistration(CraftersBanAPI.class).getProvider();
        assertEquals("2.0", api.getPluginVersion());
        assertTrue(api.isLocalDatabase());
        Guard guard = new Guard();
        Bukkit.getPluginManager().registerEvents(guard, plugin);

        PunishmentRequest mute = PunishmentRequest.builder().target(BOB).targetName("Bob").type(PunishmentType.MUTE).reason("Spam").build();
        // The pre-event cancels the request: the failure type and the listener's own reason come
        // back, nothing becomes active and no post-event fires.
        PunishmentResult cancelled = dispatch(api.dispatchPunishment(mute));
        assertEquals(PunishmentResult.FailureReason.CANCELLED_BY_EVENT, cancelled.getFailureReasonType().orElseThrow());
        assertEquals("Guarded", cancelled.getFailureReason().orElseThrow());
        assertFalse(api.isActivePunishment(BOB, PunishmentType.MUTE).join());
        assertNull(guard.applied);

        guard.cancel = false;
        assertTrue(dispatch(api.dispatchPunishment(mute)).isSuccessful());
        assertTrue(guard.applied != null && !guard.applied.wasRevoked());
        var profile = api.getProfile(BOB).join();
        // One mute is the only punishment Bob has, so the total is 1.
        assertTrue(profile.isCurrentlyMuted() && profile.getName().equals("Bob") && profile.getTotalPunishments() == 1);
        // Revoking flips wasRevoked on the same event object the listener kept. A second revoke
        // finds nothing active and reports NOT_ACTIVE.
        assertTrue(api.revokeActivePunishment(BOB, PunishmentType.MUTE, null, null).join().isSuccessful());
        assertTrue(guard.applied.wasRevoked() && !api.isActivePunishment(BOB, PunishmentType.MUTE).join());
        assertEquals(PunishmentResult.FailureReason.NOT_ACTIVE,
                api.revokeActivePunishment(BOB, PunishmentType.MUTE, null, null).join().getFailureReasonType().orElseThrow());

        // The cheating track escalates by the player's temporary bans and stays on its last level.
        TrackManager tracks = plugin.getTrackManager();
        PunishmentRequest first = tracks.calculatePunishment("cheating", BOB, "Bob").build();
        // 86400000 ms is one day, so the first offence is a one-day TEMPBAN; the second step is
        // seven days, and with two temporary bans recorded the third step is a permanent BAN.
        assertTrue(first.getType() == PunishmentType.TEMPBAN && first.getDuration() == 86400000L && first.getReason().equals("Cheating (first offence)"));
        dispatch(api.dispatchPunishment(first));
        PunishmentRequest second = tracks.calculatePunishment("cheating", BOB, "Bob").build();
        assertEquals(7 * 86400000L, second.getDuration());
        dispatch(api.dispatchPunishment(second));
        PunishmentRequest third = tracks.calculatePunishment("cheating", BOB, "Bob").build();
        assertTrue(third.getType() == PunishmentType.BAN && third.isPermanent());
        // A third temporary ban, past the last step, still maps to BAN; an unknown track name
        // gives null rather than a builder.
        dispatch(api.dispatchPunishment(first));
        assertEquals(PunishmentType.BAN, tracks.calculatePunishment("cheating", BOB, "Bob").build().getType());
        assertNull(tracks.calculatePunishment("nosuchtrack", BOB, "Bob"));

        // Built directly, without the plugin. Look-ups ignore case: SPAM is a one-hour MUTE at
        // 3600000 ms, and Hacks is permanent at -1.
        TemplateManager templates = new TemplateManager();
        assertTrue(templates.getTemplate("SPAM").getType() == PunishmentType.MUTE && templates.getTemplate("spam").getDuration() == 3600000L
                && templates.getTemplate("Hacks").getDuration() == -1L);
    }

    /** The API writes on the next tick; a wait lets it run. */
    private PunishmentResult dispatch(CompletableFuture<PunishmentResult> future) {
        // The wait comes before join, since the future completes only once that tick has run.
        server.line("wait 1");
        return future.join();
    }
}
