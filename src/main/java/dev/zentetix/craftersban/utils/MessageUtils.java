/*
 * Converts legacy color codes through Adventure components: colorize turns '&' codes into '§'
 * codes, and strip removes both kinds to leave plain text.
 */
package dev.zentetix.craftersban.utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class MessageUtils {

    public static String colorize(String message) {
        if (message == null) return "";
        Component c = LegacyComponentSerializer.legacyAmpersand().deserialize(message);
        return LegacyComponentSerializer.legacySection().serialize(c);
    }

    public static String strip(String message) {
        if (message == null) return "";
        // Every '&' becomes '§' first, so ampersand codes are parsed and dropped along with
        // section codes.
        Component c = LegacyComponentSerializer.legacySection().deserialize(message.replace("&", "§"));
        return PlainTextComponentSerializer.plainText().serialize(c);
    }
}
