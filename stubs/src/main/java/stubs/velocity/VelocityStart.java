// Stand-in for starting a Velocity proxy: java stubs.velocity.VelocityStart <proxy dir> <server> [<server>...]
// Loads each jar of <proxy dir>/plugins that holds a velocity-plugin.json, creates its main class through Guice
// (ProxyServer, Logger, @DataDirectory Path = <proxy dir>/plugins/<id>), fires ProxyInitializeEvent, then reads
// lines from standard input:
//   message <server> <json>                      that server sends a craftersban:network message
//   client <name> <json>                         that player's own client sends a craftersban:network message
//   connect <name> <uuid> <address> <server>     the player connects to that server
//   disconnect <name>                            the player leaves
//   wait <seconds>                               time passes: the scheduled tasks run
// and prints [server <name>] <payload>, [connected <name>] <server>, [disconnect <name>] <text>.
// At the end of input the remaining tasks run and ProxyShutdownEvent is fired.
package stubs.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VelocityStart {

    private VelocityStart() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: VelocityStart <proxy dir> <server> [<server>...]");
            System.exit(2);
        }
        File pluginsFolder = new File(args[0], "plugins");
        VelocityProxy proxy = new VelocityProxy(Arrays.asList(args).subList(1, args.length));
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            load(proxy, jar, pluginsFolder.toPath());
        }
        proxy.fire(new ProxyInitializeEvent());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split(" ", 5);
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "message" -> proxy.message(words[1], "craftersban:network", line.trim().split(" ", 3)[2]);
                    case "client" -> proxy.clientMessage(words[1], "craftersban:network", line.trim().split(" ", 3)[2]);
                    case "connect" -> proxy.connect(words[1], UUID.fromString(words[2]), words[3], words[4]);
                    case "disconnect" -> proxy.disconnect(words[1]);
                    case "wait" -> {
                        Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                        proxy.runTasks();
                    }
                    default -> System.err.println("Unknown line: " + line);
                }
            } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException exception) {
                System.err.println("Bad line: " + line);
            }
        }
        proxy.runTasks();
        proxy.fire(new ProxyShutdownEvent());
    }

    private static void load(VelocityProxy proxy, File jar, Path pluginsFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, VelocityStart.class.getClassLoader());
        URL description = loader.findResource("velocity-plugin.json");
        if (description == null) {
            return;
        }
        JsonObject json;
        try (Reader reader = new InputStreamReader(description.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = json.get("id").getAsString();
        Class<?> main = loader.loadClass(json.get("main").getAsString());
        Logger logger = LoggerFactory.getLogger(id);
        Path dataDirectory = pluginsFolder.resolve(id);
        proxy.addPlugin(Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(proxy);
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(main));
    }
}
