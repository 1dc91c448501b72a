/*
 * Runs the enabled plug-in on a StandInServer by feeding it console lines, then checks the
 * captured output. The tests cover chat muting, look-up commands, warning removal, API-issued
 * mutes, settings reload, and timed bans that arrive over the network channel and are undone by
 * rollback. Each test gets a fresh temp folder. start writes the bundled config.yml there with
 * offline mode set to "true", then loads and enables the plug-in, and stop shuts the server down.
 * run and edit both build on that per-test data folder.
 */
package dev.zentetix.craftersban;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zentetix.craftersban.api.CraftersBanAPI;
import dev.zentetix.craftersban.api.PunishmentRequest;
import dev.zentetix.craftersban.models.PunishmentType;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.paper.StandInServer;

/** Issue 7's mends, each tried through the enabled plug-in. */
class MendsTest {

    /**
     * JUnit creates a new folder for each test; the server is rooted here and the plug-in's files
     * go under plugins/CraftersBan inside it.
     */
    @TempDir File dir;
    private File data;
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        data = new File(dir, "plugins/CraftersBan");
        data.mkdirs();
        // The replace changes nothing unless the exact text offline-mode: "auto" is present, in
        // which case the file is copied as shipped.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.writeString(new File(data, "config.yml").toPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("offline-mode: \"auto\"", "offline-mode: \"true\""));
        }
        server = new StandInServer(dir);
        // load returns the plug-in instance from the test class loader, and enable must come after
        // it.
        server.enable(server.load(getClass().getClassLoader()));
    }

    @AfterEach
    void stop() {
        server.shutdown();
    }

    private String run(String... lines) {
        // Output from earlier lines is discarded so the returned text holds only what these lines
        // produced.
        server.takeOutput();
        for (String line : lines) server.line(line);
        return String.join("\n", server.takeOutput());
    }

    private void edit(String file, String from, String to) throws Exception {
        File f = new File(data, file);
        // Replaces every occurrence as plain text; if from is absent the file is rewritten
        // unchanged, so a stale edit only shows up as a later failing assertion.
        Files.writeString(f.toPath(), Files.readString(f.toPath()).replace(from, to));
    }

    @Test
    void mutechatLastuuidGeoipSwitchAndOlderWarnings() throws Exception {
        // Alice must be online for getPlayerExact to return her UUID.
        server.line("join Alice 10.0.0.7");
        UUID alice = Bukkit.getPlayerExact("Alice").getUniqueId();
        String muted = run("mutechat", "chat Alice hello");
        // The first mutechat turns muting on, so Alice's chat is not delivered and she gets a
        // reply instead.
        assertTrue(muted.contains("[console] The chat is now muted.") && !muted.contains("[chat to")
                && muted.contains("[to Alice] The chat is muted right now."), muted);
        // A second mutechat toggles muting off, so the same chat line is delivered again.
        String open = run("mutechat", "chat Alice hello");
        assertTrue(open.contains("no longer muted") && open.contains("[chat to Alice]"), open);

        assertTrue(run("lastuuid Nobody").contains("Player Nobody was not found."));
        // settings/modules.yml ships with geoip disabled.
        assertTrue(run("geoip Alice").contains("GeoIP lookups are disabled"));

        server.line("warn Alice first");
        server.line("warn Alice second");
        // After two warnings and one unwarn, an active WARN is still expected, so unwarn removes
        // at most one of the two.
        server.line("unwarn Alice");
        // The API is read from the Bukkit services manager, where the enabled plug-in registers
        // it.
        CraftersBanAPI api = Bukkit.getServicesManager().getRegistration(CraftersBanAPI.class).getProvider();
        assertTrue(api.isActivePunishment(alice, PunishmentType.WARN).join());

        // A timed mute given by another plug-in through the API blocks chat at once.
        var mute = api.dispatchPunishment(PunishmentRequest.builder().target(alice).targetName("Alice")
                .type(PunishmentType.TEMPMUTE).duration(3600000).reason("Spam").build());
        // The wait line is sent before joining the future returned by dispatchPunishment.
        server.line("wait 1");
        assertTrue(mute.join().isSuccessful());
        // A chat line with no "[chat to" delivery shows the one-hour TEMPMUTE took effect.
        assertTrue(!run("chat Alice hello").contains("[chat to"));
    }

    @Test
    void reloadReadsEditedSettingsForIpbanKickAndInfo() throws Exception {
        server.line("join Alice 10.0.0.7");
        server.line("join Bob 10.0.0.8");
        // Quick reason 1, the default reason and the database type are changed on disk before the
        // reload, so each later reply shows whether reload re-read them.
        edit("settings/punishments.yml", "1: \"Cheating\"", "1: \"Edited quick reason\"");
        edit("settings/punishments.yml", "default-reason: \"Inappropriate conduct\"", "default-reason: \"Edited default\"");
        edit("settings/database.yml", "type: \"h2\"", "type: \"mysql\"");
        server.line("craftersban reload");

        // The [1] argument selects quick reason 1, and banning an online player's address also
        // kicks her.
        String ipban = run("ipban Alice [1]");
        assertTrue(ipban.contains("Edited quick reason") && ipban.contains("[kick Alice]"), ipban);
        // A kick with no reason falls back to the edited default reason.
        String kick = run("kick Bob");
        assertTrue(kick.contains("Edited default"), kick);
        String info = run("craftersban info");
        assertTrue(info.contains("mysql"), info);
    }

    @Test
    void timedBansTravelTheNetworkAndRollBack() {
        server.line("join Alice 10.0.0.7");
        UUID alice = Bukkit.getPlayerExact("Alice").getUniqueId();
        server.line("join Bob 10.0.0.8");
        // A PUNISHMENT_APPLIED message as from server lobby, a TEMPBAN ending one hour from now
        // with kick_network_wide true, must kick Alice and refuse her rejoin.
        String network = run("network {\"type\":\"PUNISHMENT_APPLIED\",\"server\":\"lobby\",\"player_uuid\":\"" + alice
                + "\",\"player_name\":\"Alice\",\"type_punishment\":\"TEMPBAN\",\"reason\":\"Xray\",\"duration\":3600000,\"end\":"
                + (System.currentTimeMillis() + 3600000) + ",\"kick_network_wide\":true}", "join Alice 10.0.0.7");
        assertTrue(network.contains("[kick Alice]") && network.contains("[refused Alice]"), network);

        // A ban given here is published on the craftersban:network channel as well as refusing
        // Carol.
        String ban = run("ban Carol 1d Griefing", "join Carol 10.0.0.9");
        assertTrue(ban.contains("[channel craftersban:network]") && ban.contains("[refused Carol]"), ban);
        // Rolling back one hour of CONSOLE's punishments lifts Carol's ban, so her rejoin is not
        // refused.
        String rollback = run("rollback CONSOLE 1h", "wait 1", "join Carol 10.0.0.9");
        assertTrue(!rollback.contains("[refused Carol]"), rollback);

        // Mod is offline, so the rollback of Mod leaves the ban that Moderator, online, gave.
        server.line("join Mod 10.0.0.10 op");
        server.line("as Mod ban Dan 1d Xray");
        server.line("quit Mod");
        server.line("join Moderator 10.0.0.11 op");
        server.line("as Moderator ban Eve 1d Xray");
        // The rollback by the name Mod lifts Dan's ban but leaves Eve's, so the name is not
        // matched as a prefix of Moderator.
        String byName = run("rollback Mod 1h", "wait 1", "join Dan 10.0.0.12", "join Eve 10.0.0.13");
        assertTrue(!byName.contains("[refused Dan]") && byName.contains("[refused Eve]"), byName);
    }
}
