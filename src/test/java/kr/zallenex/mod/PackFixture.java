package kr.zallenex.mod;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

import kr.zallenex.mod.update.PackRelease;

/**
 * The release pipeline's part in a test: the build's pack config (utopia-pack.properties: signing key, origin) trusts a
 * key made here, manifests are signed with it, and a release server on 127.0.0.1 serves what the client fetches.
 */
final class PackFixture implements AutoCloseable {
    /** The mod's version (mods.toml), which a release names. */
    static final String VERSION = "1.0.0";

    private final KeyPair keys;
    private final Properties config;
    private HttpServer http;

    PackFixture() throws Exception {
        keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Field f = PackRelease.class.getDeclaredField("CONFIG");
        f.setAccessible(true);
        config = (Properties) f.get(null);
        config.setProperty("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
    }

    /** A signed release of this version holding the one utopia jar. */
    byte[] release(long sequence, String jarName, byte[] jar) throws Exception {
        String payload = "utopia-pack-1\t" + sequence + "\t" + VERSION + "\nutopia\t" + jarName + "\t" + sha256(jar) + "\t" + jar.length + "\n";
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(keys.getPrivate());
        s.update(payload.getBytes(StandardCharsets.US_ASCII));
        return (Base64.getEncoder().encodeToString(s.sign()) + "\n" + payload).getBytes(StandardCharsets.US_ASCII);
    }

    /** Serves the routes (path → body, else 404) on 127.0.0.1 and makes that the build's origin. */
    void serve(Map<String, byte[]> routes) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            byte[] body = routes.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        http.start();
        config.setProperty("origin", "http://127.0.0.1:" + http.getAddress().getPort());
    }

    static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** Back to a build without a release path. */
    @Override
    public void close() {
        config.remove("publicKey");
        config.remove("origin");
        if (http != null) http.stop(0);
    }
}
