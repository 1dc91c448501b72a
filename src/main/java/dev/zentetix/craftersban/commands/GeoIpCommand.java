/*
 * Looks up geolocation details for a player's IP address and reports them to the command sender.
 * When the player is online with a known address, the IP is read from the live connection.
 * Otherwise the UUID is resolved through stored data or the UUID fetcher, and the last IP stored
 * for that UUID is used. The GeoIpManager lookup runs in an asynchronous scheduler task, and the
 * result is passed back to the main thread with runTask before any message is built or sent.
 */
package dev.zentetix.craftersban.commands;

import dev.zentetix.craftersban.CraftersBan;
import dev.zentetix.craftersban.database.DatabaseManager;
import dev.zentetix.craftersban.database.PlayerData;
import dev.zentetix.craftersban.managers.GeoIpManager;
import dev.zentetix.craftersban.managers.MessageManager;
import dev.zentetix.craftersban.models.GeoData;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class GeoIpCommand implements CommandExecutor {

    private final CraftersBan plugin;
    private final MessageManager messageManager;
    private final DatabaseManager databaseManager;
    private final GeoIpManager geoIpManager;

    public GeoIpCommand(CraftersBan plugin) {
        this.plugin = plugin;
        this.messageManager = plugin.getMessageManager();
        this.databaseManager = plugin.getDatabaseManager();
        this.geoIpManager = plugin.getGeoIpManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Validar argumentos
        if (args.length < 1) {
            sender.sendMessage(messageManager.get("errors.usage-geoip"));
            return true;
        }

        // Verificar permiso
        if (!sender.hasPermission("craftersban.geoip")) {
            sender.sendMessage(messageManager.get("errors.no-permission"));
            return true;
        }

        // Verificar que GeoIP está habilitado
        if (!geoIpManager.isEnabled()) {
            sender.sendMessage(messageManager.get("errors.geoip-disabled"));
            return true;
        }

        String targetName = args[0];

        // Obtener IP del jugador
        String ip;
        Player online = Bukkit.getPlayerExact(targetName);

        // An online player whose getAddress() returns null takes the offline path and is looked up
        // by stored IP.
        if (online != null && online.getAddress() != null) {
            // Jugador online: obtener IP directamente
            ip = online.getAddress().getAddress().getHostAddress();
        } else {
            // Jugador offline: buscar en la base de datos
            PlayerData data = databaseManager.getPlayerData(targetName);
            if (data == null) {
                data = plugin.getUuidFetcher().fetch(targetName);
            }

            if (data == null) {
                sender.sendMessage(messageManager.get("errors.player-not-found", "{player}", targetName));
                return true;
            }

            // The stored IP is looked up by UUID, so a player found only through the fetcher still
            // needs an IP record here.
            ip = databaseManager.getLastKnownIp(data.getUuid());

            if (ip == null) {
                sender.sendMessage(messageManager.get("errors.ip-not-found", "{player}", targetName));
                return true;
            }
        }

        // The lambdas below need effectively final variables, and ip is assigned in two branches,
        // so it is copied first.
        final String finalIp = ip;
        // For an offline target the typed name is shown as it was entered, not the name held in
        // the stored record.
        final String finalTargetName = online != null ? online.getName() : targetName;

        // Lookup asíncrono para no bloquear el hilo principal
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            GeoData geo = geoIpManager.lookup(finalIp);

            // Volver al hilo principal para enviar mensajes
            Bukkit.getScheduler().runTask(plugin, () -> {
                // A null result from the lookup produces only the not-found line, with no header
                // or footer.
                if (geo == null) {
                    sender.sendMessage(messageManager.get("geoip.not-found", "{ip}", finalIp));
                    return;
                }

                // Mostrar información
                sender.sendMessage(messageManager.get("geoip.header", "{player}", finalTargetName, "{ip}", finalIp));

                // País con código
                sender.sendMessage(messageManager.get("geoip.country", "{country}", geo.getCountryName(),
                        "{country_code}", geo.getCountryCode()));

                // The country line is always sent; city, timezone, ASN and organisation lines are
                // sent only when the value is present and non-empty.
                if (geo.getCity() != null && !geo.getCity().isEmpty())
                    sender.sendMessage(messageManager.get("geoip.city", "{city}", geo.getCity()));

                if (geo.getTimezone() != null && !geo.getTimezone().isEmpty())
                    sender.sendMessage(messageManager.get("geoip.timezone", "{timezone}", geo.getTimezone()));

                // ASN/Org (si está disponible)
                if (geo.getAsn() != null && !geo.getAsn().isEmpty() ||
                        (geo.getOrganization() != null && !geo.getOrganization().isEmpty())) {
                    if (geo.getAsn() != null && !geo.getAsn().isEmpty())
                        sender.sendMessage(messageManager.get("geoip.asn", "{asn}", geo.getAsn()));
                    if (geo.getOrganization() != null && !geo.getOrganization().isEmpty())
                        sender.sendMessage(messageManager.get("geoip.organization", "{organization}", geo.getOrganization()));
                }

                sender.sendMessage(messageManager.get("geoip.footer", "{player}", finalTargetName));
            });
        });

        return true;
    }
}
