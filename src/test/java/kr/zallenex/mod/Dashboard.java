package kr.zallenex.mod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/** A dashboard user for tests: turns the world's dashboard on at a free port, then calls /api/* on 127.0.0.1 keeping its cookie. */
final class Dashboard {
    private final int port;
    /**
     * Each user has its own HttpClient. Cookies are kept in the cookie field and sent by hand, not
     * by a cookie handler.
     */
    private final HttpClient http = HttpClient.newHttpClient();
    /** The CSRF token of the last login; sent as X-CSRF with every POST. */
    String csrf = "";
    /** The session cookie the dashboard last set ({@code name=value}); sent with every request. */
    private String cookie = "";

    private Dashboard(int port) {
        this.port = port;
    }

    /** Writes the world's server config with the dashboard on (127.0.0.1, a free port) and {@code moreToml} after it. */
    static Dashboard on(Path world, String moreToml) throws IOException {
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed again so the
        // dashboard can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path cfg = world.resolve("serverconfig").resolve("utopia-server.toml");
        Files.createDirectories(cfg.getParent());
        // The whole config is overwritten. Because ConsoleRun keeps an existing config, calling
        // this before ConsoleRun.run keeps the dashboard on.
        Files.writeString(cfg, "[dashboard]\nenabled = true\nbind = \"127.0.0.1\"\nport = " + port + "\n" + moreToml);
        return new Dashboard(port);
    }

    /** Another user agent (no cookie yet) on the same dashboard. */
    Dashboard other() {
        // The new user shares the port, but starts with no cookie and an empty CSRF token.
        return new Dashboard(port);
    }

    HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).GET());
    }

    HttpResponse<String> post(String path, String json, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json").header("X-CSRF", csrf);
        // Extra headers are given as name and value in turn, as HttpRequest.Builder.headers takes
        // them.
        if (headers.length > 0) b.headers(headers);
        return send(b);
    }

    /** Logs in and keeps the CSRF token; returns the response. */
    HttpResponse<String> login(String user, String password, String... headers) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("username", user);
        body.addProperty("password", password);
        HttpResponse<String> r = post("/api/login", body.toString(), headers);
        // Only a 200 reply replaces the token; a failed login keeps the previous one.
        if (r.statusCode() == 200) csrf = json(r).get("csrf").getAsString();
        return r;
    }

    static JsonObject json(HttpResponse<String> r) {
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + port + path);
    }

    private HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
        // A cookie is sent only once one has been set.
        if (!cookie.isEmpty()) b.header("Cookie", cookie);
        HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        // Only the first Set-Cookie is kept, cut at its first ';': "sid=abc; Path=/; HttpOnly"
        // becomes "sid=abc".
        r.headers().firstValue("Set-Cookie").ifPresent(c -> cookie = c.substring(0, c.indexOf(';')));
        return r;
    }
}
