// The Paper start: a StandInServer that loads the one jar in <server dir>/plugins, enables it and takes lines from standard input.
package stubs.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.java.JavaPlugin;

public final class PaperStart {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: PaperStart <server dir>");
            System.exit(2);
        }
        File[] jars = new File(args[0], "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        // Only one plugin jar is accepted, while Paper loads every plugin jar in the folder.
        if (jars == null || jars.length != 1) {
            System.err.println("Put exactly one plugin jar in " + new File(args[0], "plugins"));
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args[0]));
        JavaPlugin plugin = server.loadJar(jars[0]);
        server.enable(plugin);
        flush(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            server.line(line);
            flush(server);
        }
        server.shutdown();
        flush(server);
    }

    private static void flush(StandInServer server) {
        for (String out : server.takeOutput()) System.out.println(out);
        System.out.flush();
    }
}
