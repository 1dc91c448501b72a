package dev.zentetix.craftersban.managers;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.utils.MessageUtils;
import dev.zentetix.craftersban.utils.TimeFormatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages from messages/messages_<language>.yml in the data folder (written there from the jar
 * when missing), with the jar copy as defaults. The file may use MiniMessage tags or &-codes;
 * get() returns section-sign coloured text, which parseComponent turns back into a Component.
 * A key the file does not hold comes back as the key itself.
 */
public class MessageManager {

    private static final String DEFAULT_PATH = "messages/messages_en.yml";

    private final CraftersBan plugin;
    private FileConfiguration messages;

    public MessageManager(CraftersBan plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        String language = plugin.getConfigManager().getLanguage();
        String path = "messages/messages_" + language + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        if (!file.exists() && plugin.getResource(path) == null) {
            plugin.getLogger().warning("[MessageManager] No messages file for language '" + language + "', using English.");
            path = DEFAULT_PATH;
            file = new File(plugin.getDataFolder(), path);
        }
        if (!file.exists()) {
            plugin.saveResource(path, false);
        }
        messages = YamlConfiguration.loadConfiguration(file);

        InputStream defaults = plugin.getResource(path);
        if (defaults == null) defaults = plugin.getResource(DEFAULT_PATH);
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                messages.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException e) {
                plugin.getLogger().warning("[MessageManager] Could not read bundled " + path + ": " + e.getMessage());
            }
        }
    }

    /** The message with each placeholder ("{player}", value, ...) replaced; values are not parsed. */
    public String get(String key, String... placeholders) {
        String text;
        if (messages.isList(key)) {
            // Each line of a list is coloured on its own, so a tag left open does not run on.
            StringBuilder lines = new StringBuilder();
            for (String line : messages.getStringList(key)) {
                if (lines.length() > 0) lines.append('\n');
                lines.append(colour(line));
            }
            text = lines.toString();
        } else {
            String raw = messages.getString(key);
            if (raw == null) return key;
            text = colour(raw);
        }
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace(placeholders[i], placeholders[i + 1] == null ? "" : placeholders[i + 1]);
        }
        return text;
    }

    private String colour(String raw) {
        return LegacyComponentSerializer.legacySection().serialize(parseComponent(MessageUtils.colorize(raw)));
    }

    public String getMessage(String key) {
        return get(key);
    }

    public void send(CommandSender sender, String key, String... placeholders) {
        sender.sendMessage(get(key, placeholders));
    }

    /** Section-coded text (what get() returns) or a MiniMessage string. */
    public Component parseComponent(String text) {
        if (text == null) return Component.empty();
        if (text.indexOf('§') >= 0) {
            return LegacyComponentSerializer.legacySection().deserialize(text);
        }
        return MiniMessage.miniMessage().deserialize(text);
    }

    /** The screen for type ban, ban.temp, ipban, ipban.temp, kick or lockdown, from kick-screen.<type with - for .>. */
    public Component getKickScreenComponent(String type, Punishment p) {
        String permanent = get("duration.permanent");
        String text = get("kick-screen." + type.replace('.', '-'),
                "{player}", p.getName(),
                "{reason}", p.getReason(),
                "{staff}", p.getStaffName() != null ? p.getStaffName() : "CONSOLE",
                "{id}", String.valueOf(p.getTypeId()),
                "{duration}", p.isPermanent() ? permanent : TimeFormatter.formatDuration(p.getDuration()),
                "{remaining}", p.isPermanent() ? permanent : TimeFormatter.formatRemaining(p.getEnd()),
                "{expires}", p.isPermanent() ? permanent : TimeFormatter.formatDate(p.getEnd()) + " " + TimeFormatter.formatTime(p.getEnd()),
                "{date}", TimeFormatter.formatDate(p.getStart()),
                "{server}", p.getServer(),
                "{appeal_url}", plugin.getConfigManager().getAppealUrl());
        return LegacyComponentSerializer.legacySection().deserialize(text);
    }
}
