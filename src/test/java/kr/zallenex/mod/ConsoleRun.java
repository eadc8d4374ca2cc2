package kr.zallenex.mod;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import host.Launcher;

/** Drives the console launcher in this JVM: starts the server on a world, runs the lines, stops, returns what it printed. */
final class ConsoleRun {
    private ConsoleRun() {
    }

    static String run(Path world, String... lines) throws IOException {
        // The web dashboard stays off so that runs never contend for its port.
        Path cfg = world.resolve("serverconfig").resolve("utopia-server.toml");
        if (!Files.exists(cfg)) {
            Files.createDirectories(cfg.getParent());
            Files.writeString(cfg, "[dashboard]\nenabled = false\n");
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            Launcher.run(world, new BufferedReader(new StringReader(String.join("\n", lines))), true);
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString(StandardCharsets.UTF_8);
        out.print(printed);
        return printed;
    }
}
