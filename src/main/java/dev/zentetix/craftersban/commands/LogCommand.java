/*
 * Shows a player's punishment history in chat, ten entries per page. Arguments are parsed on the
 * calling thread. The UUID lookup and the database history and count queries then run inside a
 * CompletableFuture task, and every reply is sent from a task scheduled back on the main thread.
 * Each entry carries hover details, and the footer's green buttons rerun /log with the
 * neighbouring page number.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.models.Punishment;
import dev.zentetix.craftersban.utils.TimeFormatter;
import dev.zentetix.craftersban.utils.UUIDFetcher;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LogCommand implements CommandExecutor {

    private final CraftersBan plugin;

    public LogCommand(CraftersBan plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("craftersban.logs.chat")) {
            plugin.getMessageManager().send(sender, "errors.no-permission");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(plugin.getMessageManager().get("errors.usage-history"));
            return true;
        }

        String targetName = args[0];
        int requestedPage = 1;

        // A non-numeric page such as "two" stops with an error. Numbers below 1 are clamped below,
        // so "0" or "-4" show page 1.
        if (args.length >= 2) {
            try {
                requestedPage = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                sender.sendMessage(plugin.getMessageManager().get("errors.invalid-page"));
                return true;
            }
        }

        final int page = Math.max(1, requestedPage);

        CompletableFuture.runAsync(() -> {
            UUID targetUuid = null;
            Player targetOnline = Bukkit.getPlayerExact(targetName);

            // An exact-name match among online players supplies the UUID directly. Otherwise
            // UUIDFetcher resolves the name, and a null result reports player-not-found on the
            // main thread and ends the task.
            if (targetOnline != null) {
                targetUuid = targetOnline.getUniqueId();
            } else {
                targetUuid = UUIDFetcher.getUUID(targetName);

                if (targetUuid == null) {
                    Bukkit.getScheduler().runTask(plugin, () ->
                            plugin.getMessageManager().send(sender, "errors.player-not-found",
                                    "{player}", targetName));
                    return;
                }
            }

            int limit = 10;
            // Page 3 gives offset 20, which selects entries 21 to 30.
            int offset = (page - 1) * limit;

            List<Punishment> history = plugin.getDatabaseManager().getHistory(targetUuid, limit, offset);

            int total = plugin.getDatabaseManager().getHistoryCount(targetUuid);
            // Ceiling division: a total of 25 gives 3 pages and 30 gives 3. A total of 0 gives 0,
            // which is raised to 1 so the footer never reads "of 0".
            int maxPages = (int) Math.ceil((double) total / limit);
            if (maxPages == 0) {
                maxPages = 1;
            }

            final int finalMaxPages = maxPages;

            Bukkit.getScheduler().runTask(plugin, () -> {
                // An empty first page means the player has no history at all. An empty later page
                // means the number is past the end, for example page 5 when only 3 exist.
                if (history.isEmpty() && page == 1) {
                    sender.sendMessage(plugin.getMessageManager().get("history.no-records", "{player}", targetName));
                    return;
                }

                if (history.isEmpty()) {
                    sender.sendMessage(plugin.getMessageManager().get("history.no-records-page", "{page}", String.valueOf(page)));
                    return;
                }

                sender.sendMessage(plugin.getMessageManager().parseComponent(plugin.getMessageManager().get("history.line")));
                sender.sendMessage(plugin.getMessageManager().parseComponent(plugin.getMessageManager().get("history.log-header", "{player}", targetName, "{total}", String.valueOf(total))));

                for (Punishment p : history) {
                    // Entries that are not permanent show their stored duration formatted, and a
                    // null staff name is shown as CONSOLE.
                    String duration = p.isPermanent() ? "Permanent" : TimeFormatter.formatDuration(p.getDuration());
                    String hoverText = "<yellow>Details:\n" +
                            "<gray>Staff: <white>" + (p.getStaffName() != null ? p.getStaffName() : "CONSOLE") + "\n" +
                            "<gray>Date: <white>" + TimeFormatter.formatDate(p.getStart()) + "\n" +
                            "<gray>ID: <white>#" + p.getId();

                    Component punishmentLine = plugin.getMessageManager().parseComponent("<gray>- [" + p.getType().name() + "] <white>" + p.getReason() + " <gray>(" + duration + ")")
                            .hoverEvent(HoverEvent.showText(plugin.getMessageManager().parseComponent(hoverText)));

                    sender.sendMessage(punishmentLine);
                }

                Component footer = Component.empty();

                // A button is clickable only when the neighbouring page is in range; otherwise it
                // is drawn dark grey with no click action, so page 1 of 1 disables both.
                if (page > 1) {
                    footer = footer.append(Component.text("[◀ Previous] ")
                            .color(NamedTextColor.GREEN)
                            .clickEvent(ClickEvent.runCommand("/log " + targetName + " " + (page - 1)))
                            .hoverEvent(HoverEvent.showText(Component.text("Page " + (page - 1)))));
                } else {
                    footer = footer.append(Component.text("[◀ Previous] ").color(NamedTextColor.DARK_GRAY));
                }

                footer = footer.append(Component.text("Page " + page + " of " + finalMaxPages + " ").color(NamedTextColor.GRAY));

                if (page < finalMaxPages) {
                    footer = footer.append(Component.text("[Next ▶]")
                            .color(NamedTextColor.GREEN)
                            .clickEvent(ClickEvent.runCommand("/log " + targetName + " " + (page + 1)))
                            .hoverEvent(HoverEvent.showText(Component.text("Page " + (page + 1)))));
                } else {
                    footer = footer.append(Component.text("[Next ▶]").color(NamedTextColor.DARK_GRAY));
                }

                sender.sendMessage(footer);
                sender.sendMessage(plugin.getMessageManager().parseComponent(plugin.getMessageManager().get("history.line")));
            });
        });

        return true;
    }
}
