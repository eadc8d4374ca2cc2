// Stand-in for the modpack release server (host, not the maker's): signs one folder's jars as one release with a key it makes for itself, and serves it on 127.0.0.1.
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * {@code java host.ReleaseServer <release folder> <port> <own folder>}: lists every jar of the release folder (its mod
 * id is its file name up to the first '-'; the release's version is the utopia jar's, from its mods.toml), signs that
 * list with a new Ed25519 key, and writes to its own folder the signed manifest ({@code pack-update/current.pack}, the
 * copy a game server runs) and {@code utopia-pack.properties}, which trusts that key and names this server as the
 * origin. It serves the manifest, each jar at {@code /pack-update/files/<sha256>.jar} and the release folder's
 * {@code changelog.json} at {@code /api/changelog}, each read when asked for; port 0 takes a free one.
 */
public final class ReleaseServer {
    private static final Pattern VERSION = Pattern.compile("(?m)^version\\s*=\\s*\"([^\"]+)\"");

    private ReleaseServer() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java host.ReleaseServer <release folder> <port> <own folder>");
            System.exit(2);
        }
        HttpServer http = start(Path.of(args[0]), Integer.parseInt(args[1]), Path.of(args[2]));
        System.out.println("release on http://127.0.0.1:" + http.getAddress().getPort() + "; key and manifest in " + args[2]);
    }

    public static HttpServer start(Path release, int port, Path own) throws Exception {
        Map<String, Path> routes = new HashMap<>();
        StringBuilder entries = new StringBuilder();
        String version = null;
        List<Path> jars;
        try (Stream<Path> files = Files.list(release)) {
            jars = files.filter(p -> p.getFileName().toString().endsWith(".jar")).sorted().toList();
        }
        for (Path jar : jars) {
            String name = jar.getFileName().toString();
            String id = name.substring(0, name.contains("-") ? name.indexOf('-') : name.length() - 4).toLowerCase(Locale.ROOT);
            byte[] bytes = Files.readAllBytes(jar);
            String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            routes.put("/pack-update/files/" + sha + ".jar", jar);
            entries.append(id).append('\t').append(name).append('\t').append(sha).append('\t').append(bytes.length).append('\n');
            if (id.equals("utopia")) version = version(jar);
        }
        if (version == null) throw new IOException("no utopia jar with a mods.toml version in " + release);

        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        String payload = "utopia-pack-1\t" + Instant.now().getEpochSecond() + "\t" + version + "\n" + entries;
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        signer.update(payload.getBytes(StandardCharsets.US_ASCII));
        Path manifest = Files.createDirectories(own.resolve("pack-update")).resolve("current.pack");
        Files.writeString(manifest, Base64.getEncoder().encodeToString(signer.sign()) + "\n" + payload, StandardCharsets.US_ASCII);
        routes.put("/pack-update/current.pack", manifest);
        routes.put("/api/changelog", release.resolve("changelog.json"));

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> {
            Path file = routes.get(ex.getRequestURI().getPath());
            byte[] body = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        http.start();
        Properties config = new Properties();
        config.setProperty("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        config.setProperty("origin", "http://127.0.0.1:" + http.getAddress().getPort());
        try (Writer out = Files.newBufferedWriter(own.resolve("utopia-pack.properties"))) {
            config.store(out, "This release server's own key, made at its start");
        }
        return http;
    }

    /** The version in the jar's META-INF/mods.toml, or null. */
    private static String version(Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            var entry = zip.getEntry("META-INF/mods.toml");
            if (entry == null) return null;
            Matcher m = VERSION.matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            return m.find() ? m.group(1) : null;
        }
    }
}
