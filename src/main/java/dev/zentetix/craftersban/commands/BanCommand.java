/*
 * Handles the ban command. Argument parsing and the permission checks run on the calling thread:
 * an optional -s silent flag, the target, an optional duration and a reason, which may be a
 * bracketed quick-reason id. Target resolution and the existing-ban check then run in
 * CompletableFuture.supplyAsync. The ban is sent as a PunishmentRequest through the CraftersBanAPI
 * service, and its result future drives the output. Every message, staff notice and kick that
 * comes from an async stage is wrapped in Bukkit.getScheduler().runTask so it runs on the main
 * server thread.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.api.CraftersBanAPI;
import dev.zentetix.craftersban.api.PunishmentRequest;
import dev.zentetix.craftersban.database.PlayerData;
import dev.zentetix.craftersban.managers.CacheManager;
import dev.zentetix.craftersban.managers.MessageManager;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.models.PunishmentType;
import dev.zentetix.craftersban.utils.DurationParser;
import dev.zentetix.craftersban.utils.UUIDFetcher;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BanCommand implements CommandExecutor {

    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final CacheManager cacheManager;
    /**
     * The provider is looked up once, in the constructor. If the service is not registered at that
     * moment, this stays null and every later ban ends with errors.database-error.
     */
    private final CraftersBanAPI api;

    public BanCommand(CraftersBan plugin) {
        this.plugin         = plugin;
        this.messageManager = plugin.getMessageManager();
        this.cacheManager   = plugin.getCacheManager();
        // API provider from the ServicesManager, null if not registered
        this.api = Bukkit.getServicesManager().getRegistration(CraftersBanAPI.class) != null
                ? Bukkit.getServicesManager().getRegistration(CraftersBanAPI.class).getProvider()
                : null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        boolean silent  = false;
        int argOffset   = 0;

        // The -s flag is consumed only when the sender holds craftersban.silent. Otherwise it
        // stays in args and is treated as the target name.
        if (args.length > 0 && args[0].equalsIgnoreCase("-s") && sender.hasPermission("craftersban.silent")) {
            silent    = true;
            argOffset = 1;
        }

        // For example, "/ban -s" from a sender with silent permission gives length 1 and offset 1,
        // which leaves no target, so the usage message is shown.
        if (args.length - argOffset < 1) {
            sender.sendMessage(messageManager.get("errors.usage-ban"));
            return true;
        }

        if (!sender.hasPermission("craftersban.ban")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }

        final boolean isSilent = silent;
        final String  targetName = args[argOffset];

        // Self-punishment is caught by comparing the sender's name with the typed target, ignoring
        // case. The console is compared by its own name.
        if (sender.getName().equalsIgnoreCase(targetName)) {
            messageManager.send(sender, "errors.cannot-punish-self");
            return true;
        }

        // Duration and reason parsing
        long   parsedDuration = -1L; // -1 = permanent
        int    reasonStart   = argOffset + 1;

        // The word after the target is tried as a duration. A parse result of -2 leaves it as the
        // first word of the reason, and the ban stays permanent (-1). So "/ban Steve spam" gives a
        // permanent ban with reason "spam". "/ban Steve 7d spam" uses the parsed "7d" and takes
        // the reason from the next word onward.
        if (args.length > argOffset + 1) {
            long d = DurationParser.parse(args[argOffset + 1]);
            if (d != -2L) {
                parsedDuration = d;
                reasonStart    = argOffset + 2;
            }
        }

        // Ban sin duración requiere permiso explícito
        if (parsedDuration == -1L && !sender.hasPermission("craftersban.ban.permanent")) {
            sender.sendMessage(messageManager.get("errors.no-permanent-permission"));
            return true;
        }

        // The remaining words are joined with single spaces. With no words left, the reason is
        // empty and is replaced by the default reason further down.
        String rawReason = args.length > reasonStart
                ? String.join(" ", Arrays.copyOfRange(args, reasonStart, args.length))
                : "";

        // Quick-reason expansion
        if (rawReason.matches("\\[\\d+\\]")) {
            // Only a reason that is exactly a bracketed number, such as "[3]", is expanded. The
            // brackets are stripped to give id 3, which is then looked up in config. "[3] spam"
            // does not match and is kept literally.
            int quickId = Integer.parseInt(rawReason.replaceAll("[\\[\\]]", ""));
            String quick = plugin.getConfigManager().getQuickReason(quickId);
            if (quick == null) {
                sender.sendMessage(messageManager.get("errors.quick-reason-not-found", "{id}", String.valueOf(quickId)));
                return true;
            }
            rawReason = quick;
        }

        // The default reason applies only after quick-reason expansion, so a valid quick reason is
        // never overridden.
        final String finalReason   = rawReason.isEmpty() ? plugin.getConfigManager().getDefaultReason() : rawReason;
        final long   finalDuration = parsedDuration;
        // A console sender has no UUID, so the executor UUID is null while its name is still
        // recorded.
        final UUID   staffUuid     = sender instanceof Player ? ((Player) sender).getUniqueId() : null;
        final String staffName     = sender.getName();

        // ===== ALL I/O FULLY ASYNC =====
        CompletableFuture.supplyAsync(() -> {

            // Resolve UUID + exact name (potentially blocking if player offline)
            final String[] resolved = new String[2]; // [uuidStr, exactName]

            Player targetOnline = Bukkit.getPlayerExact(targetName);
            if (targetOnline != null) {
                resolved[0] = targetOnline.getUniqueId().toString();
                resolved[1] = targetOnline.getName();
            } else {
                PlayerData data = plugin.getDatabaseManager().getPlayerData(targetName);
                if (data != null) {
                    resolved[0] = data.getUuid().toString();
                    resolved[1] = data.getName();
                } else {
                    UUID fetched = UUIDFetcher.getUUID(targetName);
                    if (fetched != null) {
                        resolved[0] = fetched.toString();
                        // The fetcher returns only a UUID, so the name is kept as typed in this
                        // branch.
                        resolved[1] = targetName;
                    } else {
                        return null; // player not found
                    }
                }
            }
            return resolved;

        }).thenAccept(resolved -> {
            if (resolved == null) {
                // Even the not-found reply is scheduled onto the main thread, because this stage
                // runs on an async executor.
                Bukkit.getScheduler().runTask(plugin, () ->
                    sender.sendMessage(messageManager.get("errors.player-not-found", "{player}", targetName))
                );
                return;
            }

            UUID   targetUuid     = UUID.fromString(resolved[0]);
            String resolvedName   = resolved[1];

            // Protection is checked against the resolved name, not the typed one, and the sender
            // is passed along with it; isProtected sends the error itself.
            if (plugin.isProtected(resolvedName, sender)) {
                return;
            }

            // Ban activo → cache primero
            Punishment existing = cacheManager.getActiveBan(targetUuid).orElse(null);
            // The cache is tried first, with the database as a fallback for BAN records. isActive
            // is rechecked below, so an expired record does not block a new ban.
            if (existing == null) existing = plugin.getDatabaseManager().getActivePunishment(targetUuid, PunishmentType.BAN);

            if (existing != null && existing.isActive()) {
                Bukkit.getScheduler().runTask(plugin, () ->
                    sender.sendMessage(messageManager.get("errors.already-banned", "{player}", resolvedName))
                );
                return;
            }

            // ===== DISPATCH VIA API =====
            PunishmentRequest request = PunishmentRequest.builder()
                    .target(targetUuid)
                    .targetName(resolvedName)
                    .executor(staffUuid)
                    .executorName(staffName)
                    .type(finalDuration == -1 ? PunishmentType.BAN : PunishmentType.TEMPBAN)
                    .duration(finalDuration)
                    .reason(finalReason)
                    .silent(isSilent)
                    .server(plugin.getConfigManager().getServerName())
                    .build();

            // The missing-API case is only detected here, after resolution and the duplicate check
            // have already run.
            if (api == null) {
                plugin.getLogger().severe("[BanCommand] API not available — ServicesManager registration missing!");
                Bukkit.getScheduler().runTask(plugin, () ->
                    sender.sendMessage(messageManager.get("errors.database-error"))
                );
                return;
            }
            // dispatchPunishment returns a future, and this handler runs when it completes. Its
            // result decides between the error reply and the success output.
            api.dispatchPunishment(request).thenAccept(result -> {

                if (!result.isSuccessful()) {
                    Bukkit.getScheduler().runTask(plugin, () ->
                        sender.sendMessage(messageManager.get("errors.database-error"))
                    );
                    return;
                }

                // A successful result that carries no punishment ends here without any message to
                // the sender.
                Punishment ban = result.getPunishment().orElse(null);
                if (ban == null) return;

                // The duration text is built before scheduling, from the saved ban rather than the
                // parsed argument.
                String durationText = ban.isPermanent()
                        ? messageManager.get("duration.permanent")
                        : DurationParser.formatDuration(ban.getDuration());

                Bukkit.getScheduler().runTask(plugin, () -> {

                    sender.sendMessage(messageManager.get("ban.executor",
                            "{player}",   ban.getName(),
                            "{reason}",   ban.getReason(),
                            "{duration}", durationText,
                            "{id}",       String.valueOf(ban.getTypeId())));

                    String staffMsg = messageManager.get("ban.staff-notify",
                            "{player}",        ban.getName(),
                            "{staff}",         staffName,
                            "{reason}",        ban.getReason(),
                            "{id}",            String.valueOf(ban.getTypeId()),
                            "{server}",        ban.getServer(),
                            "{duration}",      durationText,
                            "{server_online}", String.valueOf(Bukkit.getOnlinePlayers().size()));

                    for (Player online : Bukkit.getOnlinePlayers()) {
                        // In a silent ban, every holder of craftersban.notify receives the staff
                        // notice, including the sender. In a normal ban, the sender is skipped
                        // because they already got the executor message.
                        if (online.hasPermission("craftersban.notify") && (isSilent || online != sender)) {
                            online.sendMessage(staffMsg);
                        }
                    }
                    plugin.syncPunishmentApplied(ban, null, staffMsg, "craftersban.notify");

                    // The target is looked up by the saved ban's UUID, so a player who logged in
                    // after resolution is still kicked.
                    Player onlineTarget = Bukkit.getPlayer(ban.getUuid());
                    if (onlineTarget != null && onlineTarget.isOnline()) {
                        // Permanent bans use the "ban" kick screen and timed bans use "ban.temp".
                        Component kickScreen = messageManager.getKickScreenComponent(
                                ban.isPermanent() ? "ban" : "ban.temp", ban);
                        onlineTarget.kick(kickScreen);
                    } else if (onlineTarget == null) {
                        // Target slipped out between UUID resolution and this tick.
                        plugin.getLogger().fine(
                            "[BanCommand] Target " + ban.getName() + " disconnected before kick could be issued (ban #" + ban.getId() + " saved)."
                        );
                    }
                });
            });

        }).exceptionally(ex -> {
            // This handler covers failures in the resolution and duplicate-check stages of the
            // outer chain, logs the stack trace and sends the generic error.
            plugin.getLogger().severe("[BanCommand] Unhandled async exception: " + ex.getMessage());
            ex.printStackTrace();
            Bukkit.getScheduler().runTask(plugin, () ->
                sender.sendMessage(messageManager.get("errors.database-error"))
            );
            return null;
        });

        // True is returned at once, and every outcome reaches the sender later through the
        // scheduled tasks.
        return true;
    }
}
