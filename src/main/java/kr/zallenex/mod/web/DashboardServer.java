/*
 * Runs an embedded JDK HTTP server on the configured bind address and port while the game server
 * is up. It answers only paths under /api/ and passes each request to Api.route as a Req. handle
 * applies security headers, parses a JSON body for POSTs, resolves the client IP and looks up the
 * session from its cookie. It enforces login and the CSRF header before dispatch, and turns Fail
 * and parse errors into JSON error replies. The static server, worker pool and sweeper are created
 * in onStarted and torn down by stop, which also clears the TPS samples.
 */
package kr.zallenex.mod.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * UTOPIA 웹 운영 대시보드 — 같은 JVM에 띄우는 작은 HTTP 서버로, 서버 운영을 웹 GUI로 할 수 있게 한다.
 *
 * <p>{@code X-Forwarded-For}는 루프백 피어의 요청에서만 처리됩니다.
 * 로그인 전용 경로 외에는 세션이 필요하고, 모든 POST는 세션에 묶인 CSRF 토큰 헤더가 필요하다.
 * 모든 응답에 CSP/캐시 금지/XFO/nosniff.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DashboardServer {

    /** HTML 이스케이프 없이, null 필드도 직렬화한다. */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    /** 요청 본문 상한(64 KB). */
    private static final int MAX_BODY = 64 * 1024;

    /** 로그인 전에도 열려 있는 경로. */
    private static final Set<String> NO_LOGIN = Set.of("POST /api/login", "GET /api/me");

    /** X-Forwarded-For 값으로 받아들이는 IP 주소 형식. */
    private static final Pattern FORWARDED_IP = Pattern.compile("[0-9A-Fa-f:.]{2,45}");

    /**
     * These three fields are null while the dashboard is off; onStarted sets them together and
     * stop clears them together.
     */
    private static HttpServer http;
    private static ExecutorService pool;
    private static ScheduledExecutorService sweeper;

    /** 인증 상태 — 다른 웹 핸들러에서도 쓰도록 패키지 노출. */
    static final WebAuth AUTH = new WebAuth();

    private DashboardServer() {
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        // Returns without starting anything when the server check fails or the dashboard is
        // disabled in config, so the static fields stay null.
        if (!e.getServer().m_6982_() || !UtopiaConfig.SERVER.dashboardEnabled.get()) {
            return;
        }
        String bind = UtopiaConfig.SERVER.dashboardBind.get();
        int port = UtopiaConfig.SERVER.dashboardPort.get();
        try {
            // 32 is the accept backlog for pending connections.
            http = HttpServer.create(new InetSocketAddress(bind, port), 32);
            // Six daemon workers handle requests concurrently, so a blocked request holds only one
            // thread, and none of these threads keeps the JVM alive.
            pool = Executors.newFixedThreadPool(6, r -> {
                Thread t = new Thread(r, "Utopia-Dashboard");
                t.setDaemon(true);
                return t;
            });
            http.setExecutor(pool);
            http.createContext("/", DashboardServer::handle);
            http.start();
            sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Utopia-Dashboard-Sweep");
                t.setDaemon(true);
                return t;
            });
            // Expired sessions are swept every five minutes, with the first run five minutes after
            // start.
            sweeper.scheduleAtFixedRate(() -> AUTH.sweep(System.currentTimeMillis()), 5, 5, TimeUnit.MINUTES);
            // TPS 표본 — 1초마다 기록한다.
            MinecraftServer server = e.getServer();
            // TPS sampling shares the single sweeper thread, so a slow sweep delays the next
            // sample.
            sweeper.scheduleAtFixedRate(() -> TpsMonitor.sample(server), 1, 1, TimeUnit.SECONDS);
            Utopia.LOG.info("[Utopia] 웹 대시보드 켜짐: http://{}:{}/", bind, port);
        } catch (IOException | RuntimeException ex) {
            Utopia.LOG.error("[Utopia] 웹 대시보드를 켜지 못함 ({}:{}) — 포트가 이미 쓰이는지 확인하세요", bind, port, ex);
            // Because stop checks each field for null, it also works when only the HTTP server was
            // created before the failure.
            stop(); // 부분 기동 정리
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent e) {
        stop();
    }

    /**
     * This can run more than once: each field is nulled after shutdown, so a second call finds
     * nothing to stop, and stop(0) closes the listener without waiting for exchanges in progress.
     */
    private static void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
        if (sweeper != null) {
            sweeper.shutdownNow();
            sweeper = null;
        }
        TpsMonitor.clear();
    }

    // ── 요청 모델 ──

    /** 요청 한 건(인증된 경우 session 채움) — Api의 핸들러가 읽는 도우미를 둔다. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        /**
         * Client address after the X-Forwarded-For rule in clientIp; audit appends it to every
         * record.
         */
        final String ip;
        final Map<String, String> query;
        final JsonObject body; // POST JSON 본문(없으면 null, 객체가 아니면 빈 객체)
        WebAuth.Session session; // 인증된 요청만
        String setCookie; // 발급/제거할 세션 쿠키(응답에 실음)

        Req(HttpExchange ex, String method, String path, Map<String, String> query, JsonObject body, String ip) {
            this.ex = ex;
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.ip = ip;
        }

        /**
         * Missing keys read as an empty string and whitespace is stripped, so q never returns
         * null.
         */
        String q(String k) {
            return query.getOrDefault(k, "").strip();
        }

        /**
         * Commas are dropped before parsing, so "1,000" gives 1000, while an empty or non-numeric
         * value gives def.
         */
        long qLong(String k, long def) {
            try {
                String v = q(k).replace(",", "");
                return v.isEmpty() ? def : Long.parseLong(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /**
         * Clamping happens on the long before the cast, so "9999999999" with max 100 yields 100
         * instead of a wrapped int.
         */
        int qInt(String k, int def, int min, int max) {
            return (int) Math.max(min, Math.min(max, qLong(k, def)));
        }

        /**
         * A missing field or a JSON null reads as an empty string, as with q.
         */
        String b(String k) {
            JsonElement e = body == null ? null : body.get(k);
            return e == null || e.isJsonNull() ? "" : e.getAsString().strip();
        }

        /**
         * Same comma and fallback rules as qLong, applied to the body field.
         */
        long bLong(String k, long def) {
            try {
                String v = b(k).replace(",", "");
                return v.isEmpty() ? def : Long.parseLong(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** 감사 행의 행위자 — 세션 유저(없으면 "?"). */
        String actor() {
            return "web:" + (session == null ? "?" : session.user());
        }
    }

    /** 응답이 JSON이 아닌 경우 — 핸들러가 반환하면 그대로 보낸다. */
    record Raw(int status, String contentType, byte[] body, String filename) {
    }

    /** 처리된 오류(상태 코드 + 사용자 메시지). */
    static final class Fail extends RuntimeException {
        /**
         * HTTP status sent with the message as the JSON error field.
         */
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // ── 디스패치 ──

    private static Map<String, String> parseQuery(String raw) {
        // "a=1&b" becomes {a=1, b=""}; a repeated key keeps its last value because later puts
        // overwrite it.
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? part : part.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8);
            m.put(k, v);
        }
        return m;
    }

    private static String cookie(HttpExchange ex, String name) {
        // Matching on the name plus '=' stops a cookie whose name merely starts with the wanted
        // name from being taken; the first match across all Cookie headers wins, and null means
        // none.
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : h.split(";")) {
                String p = part.strip();
                if (p.startsWith(name + "=")) {
                    return p.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // The size check runs before each chunk is written, so a body of exactly 64 KB passes, and
        // one more byte throws Fail 413 before that chunk is stored.
        while ((n = in.read(buf)) > 0) {
            if (out.size() + n > MAX_BODY) {
                throw new Fail(413, "요청이 너무 큽니다");
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** 요청 처리 후 교환을 반드시 닫는다. */
    private static void handle(HttpExchange ex) {
        // 응답 전송 단계(500 폴백 포함)가 실패해도 소켓이 반드시 닫힌다.
        try {
            // One timestamp per request is passed down for the session lookup.
            handle(ex, System.currentTimeMillis());
        } finally {
            ex.close();
        }
    }

    private static void handle(HttpExchange ex, long now) {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath();
            // Headers are set first so the 404 and every error reply below also carry them.
            security(ex);
            if (!path.startsWith("/api/")) {
                send(ex, 404, "text/plain; charset=utf-8", "없는 주소입니다".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject body = null;
            if (method.equals("POST")) {
                byte[] raw = readBody(ex.getRequestBody());
                if (raw.length > 0) {
                    JsonElement el = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                    // An empty POST body leaves body null; valid JSON that is not an object, such
                    // as [1], becomes an empty object so handlers can call get on it.
                    body = el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
                }
            }
            String ip = clientIp(ex);
            Req r = new Req(ex, method, path, parseQuery(ex.getRequestURI().getRawQuery()), body, ip);
            // Routes are keyed as method plus path, e.g. "POST /api/login", which is how NO_LOGIN
            // and Api.route match them.
            String route = method + " " + path;

            // The session is resolved even for open routes, so handlers on routes such as GET
            // /api/me still see r.session when a valid cookie is sent.
            Optional<WebAuth.Session> s = AUTH.get(cookie(ex, WebAuth.COOKIE), now);
            r.session = s.orElse(null);
            if (!NO_LOGIN.contains(route)) {
                if (r.session == null) {
                    throw new Fail(401, "로그인이 필요합니다");
                }
                if (method.equals("POST")) {
                    String csrf = ex.getRequestHeaders().getFirst("X-CSRF");
                    // MessageDigest.isEqual compares the header with the session token in time
                    // that does not depend on where they first differ.
                    if (csrf == null || !MessageDigest.isEqual(
                            csrf.getBytes(StandardCharsets.UTF_8),
                            r.session.csrf().getBytes(StandardCharsets.UTF_8))) {
                        throw new Fail(403, "요청 토큰이 맞지 않습니다. 새로고침해 주세요");
                    }
                }
            }

            Object result = Api.route(route, r);

            // Cookie and download headers must be added before send, because sendResponseHeaders
            // fixes the headers.
            if (r.setCookie != null) {
                ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
            }
            // Raw results go out as they are, with their own status and type; any other result is
            // serialized to JSON with status 200.
            if (result instanceof Raw raw) {
                if (raw.filename() != null) {
                    ex.getResponseHeaders().set("Content-Disposition",
                            "attachment; filename=\"" + raw.filename() + "\"");
                }
                send(ex, raw.status(), raw.contentType(), raw.body());
            } else {
                json(ex, 200, result);
            }
        } catch (Fail f) {
            jsonSafe(ex, f.status, Map.of("error", f.getMessage()));
        } catch (JsonParseException | IllegalStateException e) {
            jsonSafe(ex, 400, Map.of("error", "요청 형식이 올바르지 않습니다"));
        } catch (Throwable t) {
            Utopia.LOG.error("[Utopia] 대시보드 요청 처리 실패: {}", ex.getRequestURI(), t);
            // Only the exception class name reaches the client; the full stack trace goes to the
            // server log.
            jsonSafe(ex, 500, Map.of("error", "서버 오류: " + t.getClass().getSimpleName()));
        }
    }

    /** 실제 클라이언트 IP — 루프백 피어가 보낸 X-Forwarded-For만 쓴다. */
    private static String clientIp(HttpExchange ex) {
        InetAddress remote = ex.getRemoteAddress().getAddress();
        String forwarded = ex.getRequestHeaders().getFirst("X-Forwarded-For");
        // 루프백이 아닌 피어의 헤더는 위조일 수 있으므로 무시하고 피어 주소를 쓴다.
        if (remote.isLoopbackAddress() && forwarded != null && FORWARDED_IP.matcher(forwarded).matches()) {
            return forwarded;
        }
        return remote.getHostAddress();
    }

    /** 모든 응답에 붙는 보안 헤더 — 캐시 금지/XFO/nosniff/CSP. */
    private static void security(HttpExchange ex) {
        Headers h = ex.getResponseHeaders();
        h.set("X-Frame-Options", "DENY");
        h.set("X-Content-Type-Options", "nosniff");
        h.set("Referrer-Policy", "no-referrer");
        // The policy allows only same-origin resources, data: images and inline styles, and
        // forbids framing.
        h.set("Content-Security-Policy", "default-src 'self'; img-src 'self' data:; "
                + "style-src 'self' 'unsafe-inline'; frame-ancestors 'none'");
        h.set("Cache-Control", "no-store");
    }

    private static void json(HttpExchange ex, int status, Object o) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    /** 오류 경로 전용 JSON — 전송 실패가 또 다른 예외로 번지지 않게 삼킨다. */
    private static void jsonSafe(HttpExchange ex, int status, Object o) {
        try {
            json(ex, status, o);
        } catch (IOException ignored) {
            // 전송 단계가 이미 실패했다면 더 해 볼 것이 없다 — 소켓은 handle의 finally가 닫는다.
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange there is no body, so an empty array sends headers only
        // and the stream is never opened.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** 감사 기록(행위자 = 세션 유저, 요청 IP 포함). */
    static void audit(Req r, String action, String target, String detail) {
        long now = System.currentTimeMillis();
        String who = r.actor();
        // The time and actor are captured before queuing; the stored text is "detail ip=...", or
        // just "ip=..." when detail is null.
        UtopiaServer.get().db().submit(c -> {
            AuditLog.record(c, now, null, who, action, target,
                    (detail == null ? "" : detail + " ") + "ip=" + r.ip);
            return null;
        });
    }
}
