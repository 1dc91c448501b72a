/*
 * Supplies tab-completion suggestions for the plugin's commands, each list filtered
 * case-insensitively by the argument currently being typed. A sender with neither the command's
 * base permission nor craftersban.admin gets nothing; the base permission is craftersban.help for
 * the admin command and craftersban.<name> otherwise. The admin command offers only subcommands
 * the sender may run, plus CONFIRM after reset-database. /punish offers online players and then
 * template names read from templates.yml. Other commands offer online players in the first
 * position and preset durations in the second, with a -s flag skipped when counting positions.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class CraftersBanTabCompleter implements TabCompleter {

    private static final List<String> DEFAULT_DURATIONS = Arrays.asList(
            "30s", "1m", "5m", "30m", "1h", "6h", "12h", "1d", "3d", "7d", "14d", "30d", "perm");

    private static final List<String> ADMIN_SUBCMDS = Arrays.asList(
            "reload", "help", "info", "version", "import", "reset-database");

    private static final List<String> DURATION_COMMANDS = Arrays.asList(
            "ban", "ipban", "mute", "ipmute", "tempban", "tempmute", "tempwarn");

    private static final List<String> PLAYER_ARG_COMMANDS = Arrays.asList(
            "ban", "ipban", "mute", "ipmute", "kick", "warn",
            "tempban", "tempmute", "tempwarn",
            "unban", "unmute", "unwarn",
            "checkban", "checkmute", "checkwarn",
            "history", "alts", "geoip", "lastuuid");

    private final CraftersBan plugin;

    public CraftersBanTabCompleter(CraftersBan plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String cmd = command.getName().toLowerCase();
        // When args is empty the prefix is "", and since every string starts with "", the full
        // list is returned.
        String current = args.length > 0 ? args[args.length - 1] : "";

        String basePerm = (cmd.equals("craftersban") || cmd.equals("craftersbanadmin"))
                ? "craftersban.help"
                : "craftersban." + cmd;
        if (!sender.hasPermission(basePerm) && !sender.hasPermission("craftersban.admin"))
            return Collections.emptyList();

        if (cmd.equals("craftersban") || cmd.equals("craftersbanadmin")) {
            if (args.length == 1) {
                List<String> allowedSubCmds = new ArrayList<>();
                for (String sub : ADMIN_SUBCMDS) {
                    // These checks mirror CraftersBanAdminCommand: help and version use
                    // craftersban.help, reset-database uses craftersban.admin.reset, and the rest
                    // use craftersban.admin.<name>.
                    if (sub.equals("help") || sub.equals("version")) {
                        if (sender.hasPermission("craftersban.help") || sender.hasPermission("craftersban.admin"))
                            allowedSubCmds.add(sub);
                    } else if (sub.equals("reset-database")) {
                        if (sender.hasPermission("craftersban.admin.reset") || sender.hasPermission("craftersban.admin"))
                            allowedSubCmds.add(sub);
                    } else {
                        if (sender.hasPermission("craftersban.admin." + sub)
                                || sender.hasPermission("craftersban.admin"))
                            allowedSubCmds.add(sub);
                    }
                }
                return filter(allowedSubCmds, current);
            } else if (args.length == 2 && args[0].equalsIgnoreCase("reset-database")) {
                if (sender.hasPermission("craftersban.admin.reset") || sender.hasPermission("craftersban.admin"))
                    return filter(Collections.singletonList("CONFIRM"), current);
            }
            return Collections.emptyList();
        }

        if (cmd.equals("punish")) {
            if (args.length == 1)
                return filterPlayers(current);
            if (args.length == 2)
                return filterTemplates(current);
            return Collections.emptyList();
        }

        // Shift the argument position by one when a -s flag precedes the current argument
        int offset = 0;
        // The last argument is excluded, so a "-s" still being typed does not shift the position.
        // For /ban with args ["Steve", "-s", ""], the flag at index 1 sets offset 1, pos becomes
        // 1, and durations are suggested.
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equalsIgnoreCase("-s")) {
                offset = 1;
                break;
            }
        }

        int pos = args.length - 1 - offset;

        // Only commands named in these lists get suggestions, so any other command returns an
        // empty list at every position.
        if (pos == 0 && PLAYER_ARG_COMMANDS.contains(cmd))
            return filterPlayers(current);
        if (pos == 1 && DURATION_COMMANDS.contains(cmd))
            return filter(DEFAULT_DURATIONS, current);
        return Collections.emptyList();
    }

    /**
     * Matches ignore case, but the player's real name is what gets returned.
     */
    private List<String> filterPlayers(String prefix) {
        List<String> result = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase().startsWith(prefix.toLowerCase()))
                result.add(p.getName());
        }
        return result;
    }

    private List<String> filter(List<String> list, String prefix) {
        List<String> result = new ArrayList<>();
        for (String s : list) {
            if (s.toLowerCase().startsWith(prefix.toLowerCase()))
                result.add(s);
        }
        return result;
    }

    /**
     * Reads templates.yml from the data folder on every call, falls back to the bundled resource
     * when that file is missing, and returns an empty list when neither exists.
     */
    @SuppressWarnings("unchecked")
    private List<String> filterTemplates(String prefix) {
        List<String> names = new ArrayList<>();
        File file = new File(plugin.getDataFolder(), "templates.yml");
        YamlConfiguration cfg;

        if (file.exists()) {
            cfg = YamlConfiguration.loadConfiguration(file);
        } else {
            InputStream in = plugin.getResource("templates.yml");
            if (in == null)
                return names;
            cfg = YamlConfiguration
                    .loadConfiguration(new InputStreamReader(in));
        }

        for (String key : cfg.getKeys(false)) {
            List<?> entries = cfg.getList(key);
            // Top-level keys whose value is not a list are skipped; only list entries that are
            // maps with a "name" value can become suggestions.
            if (entries == null)
                continue;
            for (Object entry : entries) {
                // Any list entry that is not a map is ignored.
                if (entry instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) entry;
                    Object name = map.get("name");
                    if (name != null && name.toString().toLowerCase().startsWith(prefix.toLowerCase()))
                        names.add(name.toString());
                }
            }
        }
        return names;
    }
}
