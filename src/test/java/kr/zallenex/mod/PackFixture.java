/*
 * Starts the release server on a free port over a release folder. It loads the server's
 * utopia-pack.properties into PackRelease's static CONFIG through reflection, so pack code in this
 * JVM uses that key and origin. manifest() reads the signed current.pack the server serves, and
 * modJar() packs the compiled mod classes into a jar. close() removes the two keys and stops the
 * server, so the fixture belongs in try-with-resources.
 */
package kr.zallenex.mod;

import com.sun.net.httpserver.HttpServer;

import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import host.ReleaseServer;
import kr.zallenex.mod.update.PackRelease;

/**
 * The release server (host.ReleaseServer) on a release folder, and the build's pack config in this JVM trusting it,
 * as utopia-pack.properties from the server's own folder first on the class path gives it.
 */
final class PackFixture implements AutoCloseable {
    /** The server's own folder: utopia-pack.properties and the signed pack-update/current.pack. */
    final Path own;
    private final HttpServer http;
    private final Properties config;

    PackFixture(Path release, Path own) throws Exception {
        this.own = own;
        // Port 0 lets the system pick a free port.
        http = ReleaseServer.start(release, 0, own);
        // CONFIG is private and static, so it is reached by reflection, and changing it affects
        // every PackRelease use in the JVM until close.
        Field f = PackRelease.class.getDeclaredField("CONFIG");
        f.setAccessible(true);
        config = (Properties) f.get(null);
        try (Reader in = Files.newBufferedReader(own.resolve("utopia-pack.properties"))) {
            // load adds to or replaces keys in the existing Properties; it does not clear it
            // first.
            config.load(in);
        }
    }

    /** The signed manifest the server serves. */
    byte[] manifest() throws Exception {
        return Files.readAllBytes(own.resolve("pack-update/current.pack"));
    }

    /** The mod's jar, made from its classes folder. */
    static byte[] modJar(Path file) throws Exception {
        // Utopia's code source is expected to be the classes directory, so walking it finds the
        // class files.
        Path classes = Path.of(Utopia.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file)); Stream<Path> files = Files.walk(classes)) {
            // The cast lets a for-each loop run over the stream's iterator, so the IOException
            // from Files.copy can propagate out of the method.
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Zip entry names use forward slashes, so Windows separators are replaced.
                out.putNextEntry(new ZipEntry(classes.relativize(p).toString().replace('\\', '/')));
                Files.copy(p, out);
            }
        }
        // The file is read back only after both resources close, so the jar has been fully
        // written.
        return Files.readAllBytes(file);
    }

    /** Back to a build without a release path. */
    @Override
    public void close() {
        // Only these two keys are removed; any other keys loaded from the file stay in CONFIG.
        config.remove("publicKey");
        config.remove("origin");
        http.stop(0);
    }
}
