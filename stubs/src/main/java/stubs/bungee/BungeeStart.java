// Stand-in for starting a BungeeCord proxy: java stubs.bungee.BungeeStart <proxy dir> <server> [<server>...]
// The API's own PluginManager loads the jars of <proxy dir>/plugins through their bungee.yml and enables them
// (data folder <proxy dir>/plugins/<name>); then lines are read from standard input:
//   message <server> <json>                      that server sends a craftersban:network message
//   client <name> <json>                         that player's own client sends a craftersban:network message
//   connect <name> <uuid> <address> <server>     the player connects to that server
//   disconnect <name>                            the player leaves
//   wait <seconds>                               time passes: the scheduled tasks run
// and [server <name>] <payload>, [connected <name>] <server>, [disconnect <name>] <text> are printed.
// At the end of input the remaining tasks run and the plug-ins are disabled.
package stubs.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import net.md_5.bungee.api.plugin.PluginManager;

public final class BungeeStart {

    private BungeeStart() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: BungeeStart <proxy dir> <server> [<server>...]");
            System.exit(2);
        }
        File pluginsFolder = new File(args[0], "plugins");
        pluginsFolder.mkdirs();
        BungeeProxy proxy = new BungeeProxy(pluginsFolder, Arrays.asList(args).subList(1, args.length));
        PluginManager pluginManager = proxy.getPluginManager();
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();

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
        proxy.stop();
    }
}
