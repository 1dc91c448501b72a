/*
 * Mutes a player: reads an optional silent flag, the target, an optional duration and a reason,
 * resolves the target to a UUID, and refuses if a mute is already active. The new Punishment is
 * inserted into the database first. Only after that succeeds is it cached, announced and synced,
 * so a failed insert leaves nothing in the cache or in chat. Messages go to the target if online,
 * to the executor, optionally to the whole server, and to staff with the notify permission, and
 * the record is logged off the main thread.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.database.PlayerData;
import dev.zentetix.craftersban.managers.CacheManager;
import dev.zentetix.craftersban.managers.MessageManager;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;
import dev.zentetix.craftersban.utils.DurationParser;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MuteCommand implements CommandExecutor {
    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final CacheManager cacheManager;
    private final DatabaseManager databaseManager;
    
    public MuteCommand(CraftersBan plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
        this.cacheManager = plugin.getCacheManager();
        this.databaseManager = plugin.getDatabaseManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Flag de silencio
        boolean silent = false;
        int argOffset = 0;
        // "-s" only counts as a flag when the sender holds the silent permission; otherwise it
        // stays in place, so "/mute -s Steve" is read with "-s" as the target name.
        if (args.length > 0 && args[0].equalsIgnoreCase("-s") && sender.hasPermission("craftersban.silent")) {
            silent = true;
            argOffset = 1;
        }

        // Usage is checked before permission, so a sender lacking the mute permission who gives no
        // target sees the usage message instead of the permission error.
        if (args.length - argOffset < 1) {
            sender.sendMessage(messageManager.get("errors.usage-mute"));
            return true;
        }

        // Permiso
        if (!sender.hasPermission("craftersban.mute")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }

        String targetName = args[argOffset];

        // Anti-self
        if (sender instanceof Player && sender.getName().equalsIgnoreCase(targetName)) {
            sender.sendMessage(messageManager.get("errors.cannot-punish-self"));
            return true;
        }

        // An exact online match gives both the UUID and the name's real capitalisation. Offline
        // targets fall back to stored player data and then to the UUID fetcher, and the resolved
        // name is what gets stored and shown.
        Player targetOnline = Bukkit.getPlayerExact(targetName);
        UUID targetUUID;
        String actualTargetName = targetName;
        if (targetOnline != null) {
            targetUUID = targetOnline.getUniqueId();
            actualTargetName = targetOnline.getName();
        } else {
            PlayerData data = databaseManager.getPlayerData(targetName);
            if (data == null) {
                data = plugin.getUuidFetcher().fetch(targetName);
            }
            if (data == null) {
                sender.sendMessage(messageManager.get("errors.player-not-found", "{player}", targetName));
                return true;
            }
            targetUUID = data.getUuid();
            actualTargetName = data.getName();
        }

        // Comprobación de Protección
        if (plugin.isProtected(actualTargetName, sender)) {
            return true;
        }

        // Verificar si ya tiene mute activo
        Optional<Punishment> activeMute = cacheManager.getActiveMute(targetUUID);
        
        // The cache is read first and the database only on a miss; a record from either source
        // blocks the new mute only while its isActive flag is true.
        if (activeMute.isEmpty()) {
            activeMute = Optional.ofNullable(databaseManager.getActivePunishment(targetUUID, PunishmentType.MUTE));
        }

        if (activeMute.isPresent() && activeMute.get().isActive()) {
            sender.sendMessage(messageManager.get("errors.already-muted"));
            return true;
        }
        
        // Parsear duración
        String durationArg = args.length - argOffset >= 2 ? args[argOffset + 1] : null;
        long duration = -1L; // Permanente
        int reasonStart = argOffset + 1;
        
        if (durationArg != null) {
            long parsedDuration = DurationParser.parse(durationArg);
            if (parsedDuration != -2L) {
                duration = parsedDuration;
                reasonStart = argOffset + 2;
            }
        }
        
        // Verificar permiso de mute permanente
        if (duration == -1L && !sender.hasPermission("craftersban.mute.permanent")) {
            sender.sendMessage(messageManager.get("errors.no-permanent-permission"));
            return true;
        }
        
        // Razón y Quick-reasons
        String reason = String.join(" ", Arrays.copyOfRange(args, reasonStart, args.length));
        
        // Only a reason that is exactly a bracketed number, such as "[3]", is replaced by
        // configured quick reason 3; "[3] extra" is kept as typed.
        if (reason.matches("\\[\\d+\\]")) {
            int id = Integer.parseInt(reason.replaceAll("[\\[\\]]", ""));
            String quickReason = plugin.getConfigManager().getQuickReason(id);
            
            if (quickReason == null) {
                sender.sendMessage(messageManager.get("errors.quick-reason-not-found", "{id}", String.valueOf(id)));
                return true;
            }
            
            reason = quickReason;
        }
        
        // A reason is empty when no arguments follow the target or duration.
        if (reason.isEmpty()) {
            reason = plugin.getConfigManager().getDefaultReason();
        }
        
        // Crear mute
        Punishment mute = new Punishment();
        mute.setUuid(targetUUID);
        mute.setName(actualTargetName);
        // The -1 sentinel decides both type and end time: MUTE with end -1, otherwise TEMPMUTE
        // ending at start plus duration, e.g. start 1,000,000 and duration 60,000 give end
        // 1,060,000.
        mute.setType(duration == -1L ? PunishmentType.MUTE : PunishmentType.TEMPMUTE);
        mute.setReason(reason);
        mute.setStaffUuid(getStaffUUID(sender));
        mute.setStaffName(sender.getName());
        mute.setServer(plugin.getConfigManager().getServerName());
        mute.setDuration(duration);
        mute.setStart(System.currentTimeMillis());
        mute.setEnd(duration == -1L ? -1 : mute.getStart() + duration);
        mute.setActive(true);
        mute.setSilent(silent);
        
        // Guardar en BD
        try {
            // The generated id is set on the record before it is cached, synced or logged.
            int id = databaseManager.insertPunishment(mute);
            mute.setId(id);
        } catch (Exception e) {
            sender.sendMessage(messageManager.get("errors.database-error"));
            plugin.getLogger().severe("Error inserting mute: " + e.getMessage());
            return true;
        }
        
        // Agregar a caché
        cacheManager.addActiveMute(targetUUID, mute);
        
        // Notificar a la víctima
        String durationText = duration == -1 ? messageManager.get("duration.permanent") : DurationParser.formatDuration(duration);
        // Uses the player object captured during lookup; an offline target gets no direct message.
        if (targetOnline != null && targetOnline.isOnline()) {
            targetOnline.sendMessage(messageManager.get("mute.player-notify",
                    "{id}", String.valueOf(mute.getTypeId()),
                    "{reason}", reason,
                    "{duration}", durationText,
                    "{staff}", sender.getName()
            ));
        }
        
        // Notificar al ejecutor
        sender.sendMessage(messageManager.get("mute.executor",
                "{player}", actualTargetName,
                "{reason}", reason,
                "{duration}", durationText,
                "{id}", String.valueOf(mute.getTypeId())
        ));
        
        // Mensaje para Staff
        String staffMsg = messageManager.get("mute.staff-notify",
                "{player}", actualTargetName,
                "{staff}", sender.getName(),
                "{reason}", reason,
                "{duration}", durationText,
                "{id}", String.valueOf(mute.getTypeId()),
                "{server}", mute.getServer(),
                "{server_online}", String.valueOf(Bukkit.getOnlinePlayers().size())
        );

        // Broadcast
        String broadcastMessage = null;
        // In silent mode broadcastMessage stays null and is passed to syncPunishmentApplied as
        // null.
        if (!silent) {
            broadcastMessage = messageManager.get("mute.broadcast",
                    "{player}", actualTargetName,
                    "{reason}", reason
            );
            Bukkit.broadcast(plugin.getMessageManager().parseComponent(broadcastMessage));
        }

        plugin.syncPunishmentApplied(mute, broadcastMessage, staffMsg, "craftersban.notify");

        // Notificación local; el ejecutor solo la recibe en modo silencioso
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("craftersban.notify")) {
                if (!silent && p.equals(sender)) continue;
                p.sendMessage(staffMsg);
            }
        }
        
        // Log asíncrono
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> plugin.getPunishmentLogger().log(mute));
        
        return true;
    }
    
    /**
     * Player senders are recorded under their own UUID; every other sender gets one fixed UUID,
     * which RollbackCommand also maps to the name CONSOLE.
     */
    private UUID getStaffUUID(CommandSender sender) {
        if (sender instanceof Player) return ((Player) sender).getUniqueId();
        return UUID.fromString("00000000-0000-0000-0000-000000000000");
    }
}
