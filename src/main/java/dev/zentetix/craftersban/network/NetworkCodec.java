/*
 * Converts NetworkPayload objects to UTF-8 JSON bytes and back with one shared Gson instance;
 * decoding returns null instead of throwing when anything fails.
 */
package dev.zentetix.craftersban.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;

public final class NetworkCodec {

    /**
     * HTML escaping is off, so characters such as < and & in messages stay literal in the JSON.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private NetworkCodec() {
    }

    public static byte[] toBytes(NetworkPayload payload) {
        return GSON.toJson(payload).getBytes(StandardCharsets.UTF_8);
    }

    public static NetworkPayload fromBytes(byte[] bytes) {
        try {
            String json = new String(bytes, StandardCharsets.UTF_8);
            return GSON.fromJson(json, NetworkPayload.class);
        } catch (Exception ignored) {
            return null;
        }
    }
}
