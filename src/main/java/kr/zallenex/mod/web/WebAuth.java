/*
 * Keeps dashboard login sessions in memory and counts failed logins so that either one IP or every
 * client can be locked out for a while. blockedUntil reports an active lock, while fail and
 * succeed record the outcome of each login attempt, and create issues a new session. A session
 * expires when it passes an absolute age or an idle time, both read from the server config; this
 * is checked on each get and in sweep. The failure maps and the global failure queue are guarded
 * by the instance lock, while sessions live in a concurrent map outside it.
 */
package kr.zallenex.mod.web;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kr.zallenex.mod.config.UtopiaConfig;

/** 세션 저장소 + 무차별 대입 방지. */
final class WebAuth {
    static final String COOKIE = "utopia_session";

    private static final SecureRandom RANDOM = new SecureRandom();

    // 실패 한도는 IP 별, 전역 양쪽에 건다.
    private static final long IP_WINDOW = 10 * 60_000;
    private static final long IP_LOCK = 15 * 60_000;
    private static final int IP_MAX = 5;
    private static final long ALL_WINDOW = 60 * 60_000;
    private static final long ALL_LOCK = 30 * 60_000;
    private static final int ALL_MAX = 30;

    static record Session(String token, String user, String csrf, long created, long lastSeen, String ip) {}

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Deque<Long>> failures = new ConcurrentHashMap<>();
    private final Map<String, Long> lockedUntil = new ConcurrentHashMap<>();
    private final Deque<Long> allFailures = new ArrayDeque<>();
    private volatile long allLockedUntil;

    /**
     * 32 random bytes in URL-safe Base64 without padding give a 43-character string, used for both
     * the session token and the CSRF value.
     */
    static String token() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * The global lock takes precedence over the per-IP lock, and 0 means no lock is active.
     */
    synchronized long blockedUntil(String ip, long now) {
        if (allLockedUntil > now) return allLockedUntil;
        Long l = lockedUntil.get(ip);
        return l != null && l > now ? l : 0;
    }

    /** @return {ipLocked, allLocked} — 이번 실패로 IP 잠금, 전역 잠금이 새로 걸렸는지. */
    synchronized boolean[] fail(String ip, long now) {
        Deque<Long> d = failures.computeIfAbsent(ip, k -> new ArrayDeque<>());
        d.addLast(now);
        while (!d.isEmpty() && now - d.peekFirst() > IP_WINDOW) d.pollFirst();
        // After timestamps older than IP_WINDOW are pruned, the fifth failure from one IP within
        // 10 minutes sets a 15-minute lock and empties that IP's history, so counting starts again
        // from zero.
        boolean ipLocked = false;
        if (d.size() >= IP_MAX) {
            lockedUntil.put(ip, now + IP_LOCK);
            d.clear();
            ipLocked = true;
        }
        allFailures.addLast(now);
        while (!allFailures.isEmpty() && now - allFailures.peekFirst() > ALL_WINDOW) allFailures.pollFirst();
        boolean allLocked = false;
        // A new global lock is set only when none is active, so failures during a lock keep piling
        // up without extending it; 30 failures within an hour lock everyone out for 30 minutes.
        if (allFailures.size() >= ALL_MAX && allLockedUntil <= now) {
            allLockedUntil = now + ALL_LOCK;
            allFailures.clear();
            allLocked = true;
        }
        return new boolean[]{ipLocked, allLocked};
    }

    synchronized void succeed(String ip) {
        failures.remove(ip);
        lockedUntil.remove(ip);
    }

    Session create(String user, String ip, long now) {
        Session s = new Session(token(), user, token(), now, now, ip);
        sessions.put(s.token(), s);
        return s;
    }

    Optional<Session> get(String token, long now) {
        if (token == null) return Optional.empty();
        Session s = sessions.get(token);
        if (s == null) return Optional.empty();
        // Config values are converted to milliseconds; for example, a setting of 2 hours gives
        // 7,200,000 ms.
        long max = UtopiaConfig.SERVER.dashboardSessionHours.get() * 3_600_000L;
        long idle = UtopiaConfig.SERVER.dashboardIdleMinutes.get() * 60_000L;
        if (now - s.created() > max || now - s.lastSeen() > idle) {
            sessions.remove(token);
            return Optional.empty();
        }
        // Session records are immutable, so lastSeen is refreshed by storing a copy that keeps the
        // same token and CSRF value.
        Session fresh = new Session(s.token(), s.user(), s.csrf(), s.created(), now, s.ip());
        sessions.put(token, fresh);
        return Optional.of(fresh);
    }

    void remove(String token) {
        if (token != null) sessions.remove(token);
    }

    void sweep(long now) {
        long max = UtopiaConfig.SERVER.dashboardSessionHours.get() * 3_600_000L;
        long idle = UtopiaConfig.SERVER.dashboardIdleMinutes.get() * 60_000L;
        sessions.values().removeIf(s -> now - s.created() > max || now - s.lastSeen() > idle);
        // Sessions are pruned outside the lock because their map is concurrent, but failure data
        // is pruned under it so this cannot interleave with fail.
        synchronized (this) {
            lockedUntil.values().removeIf(t -> t <= now);
            Iterator<Map.Entry<String, Deque<Long>>> it = failures.entrySet().iterator();
            while (it.hasNext()) {
                Deque<Long> d = it.next().getValue();
                while (!d.isEmpty() && now - d.peekFirst() > IP_WINDOW) d.pollFirst();
                if (d.isEmpty()) it.remove();
            }
        }
    }
}
