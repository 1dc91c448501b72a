/*
 * Builds a punishment request from an escalation track defined in the punishments config. It reads
 * a per-track database statistic as the number of past offenses, then picks the next offense
 * level, capped at the highest numbered level. It fills a PunishmentRequest.Builder with that
 * level's type, reason, and either its duration or a permanent flag. It returns null when the
 * config, the offenses section, any numeric level or the chosen level is missing, and the caller
 * still has to finish the builder.
 */
package dev.zentetix.craftersban.managers;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.api.PunishmentRequest;
import dev.zentetix.craftersban.models.PunishmentType;
import dev.zentetix.craftersban.utils.DurationParser;

import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class TrackManager {

    private final CraftersBan plugin;

    public TrackManager(CraftersBan plugin) {
        this.plugin = plugin;
    }

    public PunishmentRequest.Builder calculatePunishment(String trackName, UUID targetUuid, String targetName) {
        FileConfiguration config = plugin.getConfigManager().getPunishmentsConfig();
        if (config == null) return null;

        // A track with no stat key counts its offenses from the temp_bans column.
        String statColumn = config.getString("tracks." + trackName + ".stat", "temp_bans");
        int pastOffenses = plugin.getDatabaseManager().getPlayerStat(targetUuid, statColumn);

        ConfigurationSection trackSection = config.getConfigurationSection("tracks." + trackName + ".offenses");
        if (trackSection == null) return null;

        int offenseLevel = pastOffenses + 1;
        
        // Find max defined level
        int maxLevel = 0;
        for (String key : trackSection.getKeys(false)) {
            try {
                int level = Integer.parseInt(key);
                if (level > maxLevel) maxLevel = level;
            } catch (NumberFormatException ignored) {}
        }

        if (maxLevel == 0) return null;

        // If player has more offenses than we have defined, use the max level
        int appliedLevel = Math.min(offenseLevel, maxLevel);

        ConfigurationSection levelSection = trackSection.getConfigurationSection(String.valueOf(appliedLevel));
        if (levelSection == null) return null;

        String typeStr = levelSection.getString("type", "WARN").toUpperCase();
        PunishmentType type;
        try {
            type = PunishmentType.valueOf(typeStr);
        } catch (IllegalArgumentException e) {
            // An unknown or misspelled type name falls back to WARN instead of failing.
            type = PunishmentType.WARN;
        }

        String durationStr = levelSection.getString("duration", "0s");
        long duration = DurationParser.parse(durationStr);
        // A duration is permanent when the text is perm or permanent, or when the parser returns
        // -1; otherwise the parsed value is used as the duration.
        boolean isPermanent = durationStr.equalsIgnoreCase("perm") || durationStr.equalsIgnoreCase("permanent") || duration == -1;

        String reason = levelSection.getString("reason", "Violated rules");

        PunishmentRequest.Builder builder = PunishmentRequest.builder()
                .target(targetUuid)
                .targetName(targetName)
                .type(type)
                .reason(reason);

        if (isPermanent) {
            builder.permanent();
        } else {
            builder.duration(duration);
        }

        return builder;
    }
}
