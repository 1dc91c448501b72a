/*
 * Prints the plugin's full help screen: a header and description, then sections for punishment,
 * removal, information, lists, administration, time formats and permissions. Each section except
 * the last ends with a blank line. Every line is a MessageManager template. The header,
 * description, section titles and permission error go through parseComponent, while the command,
 * time and permission lines are sent as the plain string from get. The arguments are never read,
 * so CraftersBanAdminCommand can delegate to it with an empty array.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.managers.MessageManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class HelpCommand implements CommandExecutor {

        /**
         * The only state kept; it is taken from the plugin once, in the constructor.
         */
        private final MessageManager messageManager;

        public HelpCommand(CraftersBan plugin) {
                this.messageManager = plugin.getMessageManager();
        }

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
                // The same check as CraftersBanAdminCommand.canUseHelp, repeated so the screen is
                // guarded wherever it is invoked from.
                if (!sender.hasPermission("craftersban.help") && !sender.hasPermission("craftersban.admin")) {
                        // Like the section titles, the denial goes through parseComponent, unlike
                        // the per-command entry lines.
                        sender.sendMessage(messageManager.parseComponent(messageManager.get("errors.no-permission")));
                        return true;
                }

                sender.sendMessage(messageManager.parseComponent(messageManager.get("help.header")));
                sender.sendMessage(messageManager.parseComponent(messageManager.get("help.description")));

                sender.sendMessage(messageManager.parseComponent(messageManager.get("help.sections.punishment")));
                sender.sendMessage(messageManager.get("help.commands.ban"));
                sender.sendMessage(messageManager.get("help.commands.ipban"));
                sender.sendMessage(messageManager.get("help.commands.mute"));
                sender.sendMessage(messageManager.get("help.commands.ipmute"));
                sender.sendMessage(messageManager.get("help.commands.kick"));
                sender.sendMessage(messageManager.get("help.commands.warn"));
                // An empty string is sent to leave a blank spacer line between sections.
                sender.sendMessage("");

                sender.sendMessage(messageManager.parseComponent(messageManager.get("help.sections.unpunishment")));
                sender.sendMessage(messageManager.get("help.commands.unban"));
                sender.sendMessage(messageManager.get("help.commands.unmute"));
                sender.sendMessage(messageManager.get("help.commands.unwarn"));
                sender.sendMessage("");

                sender.sendMessage(messageManager.parseComponent(messageManager.get("help.sections.info")));
                sender.sendMessage(messageManager.get("help.commands.checkban"));
                sender.sendMessage(messageManager.get("help.commands.checkmute"));
                sender.sendMessage(messageManager.get("help.commands.checkwarn"));
                sender.sendMessage(messageManager.get("help.commands.history"));
                sender.sendMessage(messageManager.get("help.commands.alts"));
                sender.sendMessage(messageManager.get("help.commands.geoip"));
                sender.sendMessage("");

                sender.sendMessage(messageManager.parseComponent(messageManager.get("help.sections.list")));
                sender.sendMessage(messageManager.get("help.commands.banlist"));
                sender.sendMessage(messageManager.get("help.commands.mutelist"));
                sender.sendMessage(messageManager.get("help.commands.warnlist"));
                sender.sendMessage("");

                sender.sendMessage(messageManager.parseComponent(messageManager.get("help.sections.admin")));
                // The admin section also lists lockdown, which has no branch in
                // CraftersBanAdminCommand's switch.
                sender.sendMessage(messageManager.get("help.commands.craftersban-help"));
                sender.sendMessage(messageManager.get("help.commands.lockdown"));
                sender.sendMessage(messageManager.get("help.commands.reload"));
                sender.sendMessage(messageManager.get("help.commands.import"));
                sender.sendMessage(messageManager.get("help.commands.reset-database"));
                sender.sendMessage("");

                // The time section takes its format and unit explanations from the help.time keys
                // rather than help.commands.
                sender.sendMessage(messageManager.parseComponent(messageManager.get("help.sections.time")));
                sender.sendMessage(messageManager.get("help.time.formats"));
                sender.sendMessage(messageManager.get("help.time.units"));
                sender.sendMessage("");

                // The permissions section comes last and is not followed by a blank line.
                sender.sendMessage(messageManager.parseComponent(messageManager.get("help.sections.permissions")));
                sender.sendMessage(messageManager.get("help.permissions.admin"));
                sender.sendMessage(messageManager.get("help.permissions.ban"));
                sender.sendMessage(messageManager.get("help.permissions.mute"));
                sender.sendMessage(messageManager.get("help.permissions.kick"));
                sender.sendMessage(messageManager.get("help.permissions.notify"));
                sender.sendMessage(messageManager.get("help.permissions.help"));
                // Always true, so Bukkit never appends the command's registered usage message.
                return true;
        }
}
