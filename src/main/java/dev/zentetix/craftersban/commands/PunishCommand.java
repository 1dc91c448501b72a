/*
 * Applies a named punishment template from templates.yml by turning it into an ordinary command
 * line and dispatching it as the sender. Each top-level key holds a list of maps, and a map's
 * "name" is matched case-insensitively. The key minus "-templates" becomes the command name, so an
 * entry under "mute-templates" becomes a "mute ..." command line. The first match across all
 * sections wins; if none matches, the sender is shown every template name found.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.managers.MessageManager;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Ejecuta una plantilla de templates.yml
 *
 * Uso: /punish <jugador> <plantilla>
 */
public class PunishCommand implements CommandExecutor {

    private final CraftersBan plugin;
    private final MessageManager messageManager;

    public PunishCommand(CraftersBan plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("craftersban.punish")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(messageManager.get("errors.usage-punish"));
            return true;
        }

        String targetName   = args[0];
        String templateName = args[1];

        // Carga plantillas
        YamlConfiguration cfg = loadTemplates();
        if (cfg == null) {
            sender.sendMessage(messageManager.get("errors.database-error"));
            return true;
        }

        // Busca la plantilla y despacha el comando
        for (String sectionKey : cfg.getKeys(false)) {
            List<?> entries = cfg.getList(sectionKey);
            if (entries == null) continue;

            for (Object entry : entries) {
                // Non-map entries and maps without a "name" are skipped rather than causing an
                // error.
                if (!(entry instanceof Map)) continue;
                Map<?, ?> tpl = (Map<?, ?>) entry;
                Object nameObj = tpl.get("name");
                if (nameObj == null || !nameObj.toString().equalsIgnoreCase(templateName)) continue;

                // Construye el comando
                String duration = tpl.containsKey("duration") ? tpl.get("duration").toString() : null;
                String reason   = tpl.containsKey("reason")   ? tpl.get("reason").toString()   : "";
                String subCmd   = sectionKey.replace("-templates", "");

                String cmdStr = buildCommand(subCmd, targetName, duration, reason);
                // step is the entry's 1-based position in its section list and total is that
                // list's size; both are only echoed in the confirmation message.
                int total  = entries.size();
                int step   = entries.indexOf(entry) + 1;

                // The command goes through the normal dispatcher as the sender, so the target
                // command runs its own permission and argument checks.
                Bukkit.dispatchCommand(sender, cmdStr);

                sender.sendMessage(messageManager.get("punish.applied",
                        "{step}", String.valueOf(step), "{total}", String.valueOf(total),
                        "{template}", templateName, "{player}", targetName));
                return true;
            }
        }

        // Plantilla no encontrada
        List<String> available = collectAllTemplateNames(cfg);
        sender.sendMessage(messageManager.get("punish.template-not-found",
                "{template}", templateName, "{available}", String.join(", ", available)));
        return true;
    }

    /**
     * Joins the parts with single spaces, leaving out a null or empty duration and an empty
     * reason: "mute", "Steve", "1h", "spam" gives "mute Steve 1h spam", and with no duration "mute
     * Steve spam".
     */
    private String buildCommand(String subCmd, String target, String duration, String reason) {
        StringBuilder sb = new StringBuilder(subCmd).append(' ').append(target);
        if (duration != null && !duration.isEmpty()) sb.append(' ').append(duration);
        if (!reason.isEmpty())                       sb.append(' ').append(reason);
        return sb.toString();
    }

    private List<String> collectAllTemplateNames(YamlConfiguration cfg) {
        List<String> names = new ArrayList<>();
        for (String key : cfg.getKeys(false)) {
            List<?> list = cfg.getList(key);
            if (list == null) continue;
            for (Object entry : list) {
                if (entry instanceof Map) {
                    Object n = ((Map<?, ?>) entry).get("name");
                    if (n != null) names.add(n.toString());
                }
            }
        }
        return names;
    }

    /**
     * A templates.yml in the plugin's data folder takes precedence over the copy bundled in the
     * plugin jar; null is returned only when neither exists.
     */
    private YamlConfiguration loadTemplates() {
        File file = new File(plugin.getDataFolder(), "templates.yml");
        if (file.exists()) return YamlConfiguration.loadConfiguration(file);

        InputStream in = plugin.getResource("templates.yml");
        if (in == null) return null;
        return YamlConfiguration.loadConfiguration(new InputStreamReader(in));
    }
}
