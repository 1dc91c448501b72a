// Stand-in for Mojang's profile service: answers the profile-by-name look-up on 127.0.0.1 from a file of `name uuid` lines.
package stubs.mojang;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * GET &lt;any path&gt;/&lt;name&gt; gives 200 with {"id":"&lt;32 hex&gt;","name":"&lt;name as in the file&gt;"}
 * when the file has that name (case ignored), 204 otherwise. The file is read on every request.
 */
public final class ProfileServiceStart {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Profile service on http://127.0.0.1:" + server.getAddress().getPort() + "/users/profiles/minecraft/");
    }

    /** Port 0 picks a free port; the caller stops the returned server. */
    public static HttpServer start(int port, File file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            String name = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
            JsonObject found = null;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2 && parts[0].equalsIgnoreCase(name)) {
                    found = new JsonObject();
                    found.addProperty("id", parts[1].replace("-", "").toLowerCase());
                    found.addProperty("name", parts[0]);
                    break;
                }
            }
            if (found == null) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                byte[] body = found.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
