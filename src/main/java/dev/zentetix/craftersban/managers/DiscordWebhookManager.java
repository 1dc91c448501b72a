/*
 * Posts punishment notifications to a Discord webhook. Settings come from discord.yml in the data
 * folder, which is copied from the jar when missing, with the jar copy attached as defaults, and
 * reload() re-reads it. sendAsync checks the global switch, the per-type switch and the URL on the
 * caller's thread. It then builds the JSON by hand from the configured title, color, footer and
 * fields, fills in the punishment's placeholders and POSTs it. Failures are logged as warnings and
 * never reach the caller.
 */
package dev.zentetix.craftersban.managers;

import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.utils.TimeFormatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Envía notificaciones a Discord a través de webhooks.
 * Las notificaciones se envían de forma asíncrona para no bloquear el hilo principal.
 */
public class DiscordWebhookManager {

    private final JavaPlugin plugin;
    /**
     * Not final so that load() can swap in a new configuration on reload.
     */
    private YamlConfiguration discordConfig;

    public DiscordWebhookManager(JavaPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    public void reload() {
        load();
    }

    private void load() {
        File file = new File(plugin.getDataFolder(), "discord.yml");
        if (!file.exists()) {
            // With false, saveResource does not overwrite an existing file, and it is only reached
            // when the file is missing anyway.
            plugin.saveResource("discord.yml", false);
        }
        this.discordConfig = YamlConfiguration.loadConfiguration(file);

        // Rellena defaults desde el jar para que nunca falte una clave
        InputStream defaultStream = plugin.getResource("discord.yml");
        if (defaultStream != null) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream));
            discordConfig.setDefaults(defaults);
        }
    }

    /**
     * Envía una notificación de Discord de forma asíncrona.
     *
     * @param type       tipo de evento, usado como sección en "notifications.&lt;type&gt;"
     * @param punishment el punishment con todos los datos
     * @param sender     el CommandSender que ejecutó la sanción
     */
    public void sendAsync(String type, Punishment punishment, CommandSender sender) {
        // Three gates must pass: discord.enabled, then notifications.<type>.enabled, then a
        // non-blank webhook URL. A missing switch reads as false, so nothing is sent.
        if (!discordConfig.getBoolean("discord.enabled", false)) return;

        String sectionPath = "notifications." + type;
        if (!discordConfig.getBoolean(sectionPath + ".enabled", false)) return;

        String webhookUrl = discordConfig.getString(sectionPath + ".webhook-url", "");
        if (webhookUrl == null || webhookUrl.trim().isEmpty()) return;

        // runAsync without an executor uses the common ForkJoinPool. Any exception, such as a
        // malformed URL or a timeout, is caught and logged with the notification type.
        CompletableFuture.runAsync(() -> {
            try {
                String json = buildPayload(sectionPath, punishment);
                postWebhook(webhookUrl, json);
            } catch (Exception e) {
                plugin.getLogger().warning("[Discord] Webhook error for '" + type + "': " + e.getMessage());
            }
        });
    }

    // -------------------------------------------------------------------------
    // Construcción del payload JSON
    // -------------------------------------------------------------------------

    private String buildPayload(String sectionPath, Punishment p) {
        String username = discordConfig.getString("discord.username", "CraftersBan");
        String avatarUrl = discordConfig.getString("discord.avatar-url", "");

        String embedJson = buildEmbed(sectionPath, p);

        StringBuilder payload = new StringBuilder();
        // The result has the shape {"username":...,"avatar_url":...,"embeds":[{...}]}, and
        // avatar_url is left out when it is blank.
        payload.append("{");
        payload.append("\"username\":").append(jsonStr(username));
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            payload.append(",\"avatar_url\":").append(jsonStr(avatarUrl));
        }
        payload.append(",\"embeds\":[").append(embedJson).append("]}");
        return payload.toString();
    }

    private String buildEmbed(String sectionPath, Punishment p) {
        String title   = discordConfig.getString(sectionPath + ".embed.title", "Punishment");
        String colorHex = discordConfig.getString(sectionPath + ".embed.color", "#FF0000");
        String footer  = discordConfig.getString(sectionPath + ".embed.footer", "CraftersBan");
        boolean thumbnail  = discordConfig.getBoolean(sectionPath + ".embed.thumbnail", false);
        boolean timestamp  = discordConfig.getBoolean(sectionPath + ".embed.timestamp", true);

        // Color hex → decimal
        int colorDecimal;
        try {
            // For example, "#5865F2" becomes "5865F2", which parses in base 16 to 5793266.
            // Anything unparsable falls back to 0xFF0000, which is 16711680.
            colorDecimal = Integer.parseInt(colorHex.replace("#", ""), 16);
        } catch (NumberFormatException e) {
            colorDecimal = 0xFF0000;
        }

        // Only the footer and the field texts get placeholders, and the title is used as written.
        footer = replacePlaceholders(footer, p);

        // Campos
        List<?> fieldsList = discordConfig.getList(sectionPath + ".embed.fields");
        StringBuilder fieldsJson = new StringBuilder();
        if (fieldsList != null) {
            for (Object item : fieldsList) {
                // Entries that are not mappings are skipped. Each YAML mapping in the list loads
                // as a Map.
                if (!(item instanceof Map)) continue;
                Map<?, ?> field = (Map<?, ?>) item;

                String name   = replacePlaceholders(asString(field.get("name")), p);
                String value  = replacePlaceholders(asString(field.get("value")), p);
                // inline is true only when the value's text is "true", ignoring case, so a missing
                // value gives false.
                boolean inline = Boolean.parseBoolean(asString(field.get("inline")));

                // A comma goes before every field except the first.
                if (fieldsJson.length() > 0) fieldsJson.append(",");
                fieldsJson.append("{")
                    .append("\"name\":").append(jsonStr(name)).append(",")
                    .append("\"value\":").append(jsonStr(value)).append(",")
                    .append("\"inline\":").append(inline)
                    .append("}");
            }
        }

        StringBuilder embed = new StringBuilder("{");
        embed.append("\"title\":").append(jsonStr(title));
        embed.append(",\"color\":").append(colorDecimal);
        embed.append(",\"footer\":{\"text\":").append(jsonStr(footer)).append("}");

        // The thumbnail is an avatar image URL built from the player UUID and is skipped when the
        // UUID is null.
        if (thumbnail && p.getUuid() != null) {
            String thumbUrl = "https://mc-heads.net/avatar/" + p.getUuid().toString();
            embed.append(",\"thumbnail\":{\"url\":").append(jsonStr(thumbUrl)).append("}");
        }

        if (timestamp) {
            // Instant.toString gives an ISO-8601 UTC string, the format Discord accepts for embed
            // timestamps.
            String iso = Instant.now().toString();
            embed.append(",\"timestamp\":\"").append(iso).append("\"");
        }

        // The "fields" key is left out when no valid field entries exist.
        if (fieldsJson.length() > 0) {
            embed.append(",\"fields\":[").append(fieldsJson).append("]");
        }

        embed.append("}");
        return embed.toString();
    }

    // -------------------------------------------------------------------------
    // Envío HTTP
    // -------------------------------------------------------------------------

    private void postWebhook(String webhookUrl, String json) throws IOException {
        URL url = new URL(webhookUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("User-Agent", "CraftersBan-Webhook/1.0");
        conn.setDoOutput(true);
        // The 5-second connect and read timeouts bound how long the async worker waits.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        // Closing the stream finishes the request body, and getResponseCode then waits for the
        // reply.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }

        int code = conn.getResponseCode();
        // A non-2xx status is only logged, with no retry and no exception.
        if (code < 200 || code >= 300) {
            plugin.getLogger().warning("[Discord] Webhook returned HTTP " + code);
        }
        conn.disconnect();
    }

    // -------------------------------------------------------------------------
    // Placeholders
    // -------------------------------------------------------------------------

    private String replacePlaceholders(String text, Punishment p) {
        // A null text, for example a missing footer, becomes an empty string.
        if (text == null) return "";

        // The end date is shown only when the end is positive and the punishment is not permanent.
        // Otherwise it shows "Permanent".
        String expires = p.getEnd() > 0 && !p.isPermanent()
                ? TimeFormatter.formatDate(p.getEnd())
                : "Permanent";

        String duration = p.isPermanent()
                ? "Permanent"
                : TimeFormatter.formatDuration(p.getDuration());

        // The punishment's own server wins, and the config "server-name" is used only when that is
        // null.
        String serverName = p.getServer() != null ? p.getServer() : plugin.getConfig().getString("server-name", "Server");
        String networkName = plugin.getConfig().getString("network-name", "Network");

        // Each placeholder is replaced literally everywhere it appears. "{player}" includes the
        // closing brace, so it leaves "{player_uuid}" intact. Null fields become "N/A", a null
        // staff name becomes "CONSOLE", and a start of 0 or less gives "N/A" for date and time.
        return text
                .replace("{player}",       p.getName() != null ? p.getName() : "N/A")
                .replace("{player_uuid}",  p.getUuid() != null ? p.getUuid().toString() : "N/A")
                .replace("{staff}",        p.getStaffName() != null ? p.getStaffName() : "CONSOLE")
                .replace("{reason}",       p.getReason() != null ? p.getReason() : "N/A")
                .replace("{duration}",     duration)
                .replace("{expires}",      expires)
                .replace("{id}",           String.valueOf(p.getId()))
                .replace("{server}",       serverName)
                .replace("{network}",      networkName)
                .replace("{ip}",           p.getIp() != null ? p.getIp() : "N/A")
                .replace("{date}",         p.getStart() > 0 ? TimeFormatter.formatDate(p.getStart()) : "N/A")
                .replace("{time}",         p.getStart() > 0 ? TimeFormatter.formatTime(p.getStart()) : "N/A");
    }

    // -------------------------------------------------------------------------
    // Helpers JSON
    // -------------------------------------------------------------------------

    private String jsonStr(String value) {
        // null becomes the empty JSON string "".
        if (value == null) return "\"\"";
        // Backslashes are escaped first so the ones added for quotes and control characters are
        // not doubled. For example, say "hi" becomes "say \"hi\"".
        return "\"" + value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t")
                + "\"";
    }

    /**
     * A missing map value becomes "", so an absent name or value yields an empty field text.
     */
    private String asString(Object obj) {
        return obj != null ? obj.toString() : "";
    }
}
