/*
 * Drives the host launcher against a test world and hands back its console output. run swaps
 * System.out for a buffer and feeds the launcher a scripted reader of lines, probes and asides.
 * Afterwards it restores System.out, echoes the capture, and raises any step failure as an
 * AssertionError. launch does the same in a child JVM, using a file of lines. reply cuts one
 * command's answer out of the transcript. Both entry points first make sure the world has a config
 * with the dashboard off, unless a config already exists.
 */
package kr.zallenex.mod;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import host.Launcher;

/** Drives the console launcher in this JVM: starts the server on a world, runs the lines, stops, returns what it printed. */
final class ConsoleRun {
    private ConsoleRun() {
    }

    static String run(Path world, String... lines) throws IOException {
        // The cast to Object[] selects the Object... overload; without it, a String[] would bind
        // back to this method.
        return run(world, (Object[]) lines);
    }

    /** What was printed after the echo of {@code line} (its first run), up to the next echoed line. */
    static String reply(String out, String line) {
        // Only the first echo of line is found, so a command repeated later in the script answers
        // from its first run.
        int at = out.indexOf("> " + line + "\n");
        if (at < 0) return "";
        // This skips "> ", the line and its "\n". For "> a\nx\n> b\n" with line "a", at becomes 4.
        at += line.length() + 3;
        // The search starts at at−1 so that an empty reply finds the echo's own newline and yields
        // "". In the example it finds 5, so the reply is "x\n".
        int end = out.indexOf("\n> ", at - 1);
        return end < 0 ? out.substring(at) : out.substring(at, end + 1);
    }

    /** Work done on its own thread while the launcher runs, e.g. calls to the web dashboard. */
    interface Aside {
        void run() throws Exception;
    }

    /** Work done on the launcher's thread between two lines, once the lines before it have settled: e.g. reading client state. */
    interface Probe {
        void run() throws Exception;
    }

    /**
     * As {@link #run(Path, String...)}; a {@link Probe} among the lines runs in place; an {@link Aside} among the lines runs on its own thread while the server
     * keeps ticking (one {@code tick} line at a time, as a host's main loop would) until it ends; its failure is
     * thrown after the stop.
     */
    static String run(Path world, Object... steps) throws IOException {
        dashboardOff(world);
        Steps script = new Steps(steps);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The buffer is wrapped with auto-flush in UTF-8, so everything the launcher prints lands
        // in buf as it is written.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            Launcher.run(world, script, true);
        } finally {
            // Restoring in finally keeps later tests printing to the real console even when the
            // launcher throws.
            System.setOut(out);
        }
        String printed = buf.toString(StandardCharsets.UTF_8);
        // The capture is echoed to the real stdout, so the test log still shows the whole run.
        out.print(printed);
        // A failed probe, aside or aside timeout is raised only after the server has stopped and
        // stdout has been restored.
        if (script.failure != null) throw new AssertionError("aside failed", script.failure);
        return printed;
    }

    /**
     * Runs the launcher in a JVM of its own, as the README's start command does: the given entries come first on its
     * class path, then this one's without the mod's classes folder (the mod is then loaded from a jar among the entries).
     */
    static String launch(Path world, List<Path> first, String... lines) throws Exception {
        dashboardOff(world);
        // classes is the location Utopia was loaded from, which is the mod's compiled classes
        // folder in this JVM.
        Path classes = Path.of(Utopia.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> cp = new ArrayList<>();
        for (Path p : first) cp.add(p.toString());
        // The class path that Surefire publishes for tests is preferred; this JVM's own
        // java.class.path is the fallback.
        for (String e : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
            if (!Path.of(e).equals(classes)) cp.add(e);
        // The lines are written one per line into lines.txt next to the world directory.
        Path script = Files.write(world.resolveSibling("lines.txt"), List.of(lines));
        // The child uses the same java as this JVM, and its stderr is merged into stdout, so one
        // stream holds everything it prints.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                String.join(File.pathSeparator, cp), "host.Launcher", world.toString(), script.toString()).redirectErrorStream(true).start();
        // All output is read before waitFor; this blocks until the child closes its output and
        // keeps it from stalling on a full pipe.
        String printed = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        System.out.print(printed);
        return printed;
    }

    /** The web dashboard stays off so that runs never contend for its port. */
    private static void dashboardOff(Path world) throws IOException {
        // An existing config, such as one written by config or Dashboard.on, is left as it is.
        if (!Files.exists(world.resolve("serverconfig").resolve("utopia-server.toml"))) config(world, "");
    }

    /** Writes the world's server config: the dashboard off, then the given settings. */
    static void config(Path world, String toml) throws IOException {
        Path cfg = Files.createDirectories(world.resolve("serverconfig")).resolve("utopia-server.toml");
        // Any settings given are appended after the dashboard section.
        Files.writeString(cfg, "[dashboard]\nenabled = false\n" + toml);
    }

    /** Hands the launcher the lines, and {@code tick} while an aside runs. */
    private static final class Steps extends BufferedReader {
        /**
         * next steps through the scripted lines, Probes and Asides in order.
         */
        private final Iterator<Object> next;
        /**
         * aside is the Aside now running; it is null when none is running.
         */
        private CompletableFuture<Void> aside;
        /**
         * deadline is the System.nanoTime value at which the running aside counts as timed out.
         */
        private long deadline;
        /**
         * failure is set just before readLine returns null, which ends the script; run rethrows
         * it.
         */
        Throwable failure;

        Steps(Object[] steps) {
            // Only readLine is overridden, so the empty StringReader behind the BufferedReader is
            // never read.
            super(new StringReader(""));
            next = List.of(steps).iterator();
        }

        @Override
        public String readLine() {
            if (aside != null) {
                try {
                    // Each call waits at most 20 ms for the aside before giving the server another
                    // tick.
                    aside.get(20, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    if (System.nanoTime() < deadline) return "tick";
                    failure = e;
                    return null;
                } catch (InterruptedException | ExecutionException e) {
                    // getCause yields the exception the aside threw, rather than the
                    // ExecutionException wrapping it.
                    failure = e.getCause() == null ? e : e.getCause();
                    return null;
                }
                // Once the aside has finished, the same call goes on to the next step.
                aside = null;
            }
            // Returning null ends the launcher's input, as at the end of a stream.
            if (!next.hasNext()) return null;
            Object s = next.next();
            if (s instanceof String line) return line;
            if (s instanceof Probe probe) {
                try {
                    // The probe runs right here, on the thread that called readLine, after the
                    // previous line has been handled and before the launcher sees the next one.
                    probe.run();
                } catch (Exception | AssertionError e) {
                    failure = e;
                    return null;
                }
                return "# probe";
            }
            // Any step that is neither a String nor a Probe is run as an Aside on a daemon thread
            // of its own.
            aside = CompletableFuture.runAsync(() -> {
                try {
                    ((Aside) s).run();
                } catch (Exception e) {
                    // Runnable cannot throw checked exceptions, so they are wrapped here and
                    // unwrapped again in readLine.
                    throw new CompletionException(e);
                }
            }, r -> {
                Thread t = new Thread(r, "ConsoleRun-aside");
                t.setDaemon(true); // an aside still running when the server halts ends with the JVM
                t.start();
            });
            // Each aside gets 60 seconds, i.e. 60,000,000,000 ns, counted from its start.
            deadline = System.nanoTime() + 60_000_000_000L;
            // The first tick is returned at once, so the server keeps running while the aside
            // starts.
            return "tick";
        }
    }
}
