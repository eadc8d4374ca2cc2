/*
 * Checks the dashboard's HTTP side. The first test sets an account through an op command, then
 * tries an unauthenticated call, an unknown path, an oversized body and a wrong password before a
 * correct login. It checks the cookie and headers, and shows that POSTs need the CSRF token. The
 * second test fails logins from one forwarded address until it locks, and shows that a second
 * client from another address can still log in.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 64: the dashboard serves /api/* on its port; login gives a session cookie and a CSRF token that POSTs must carry. */
class Job64DashboardLoginTest {
    @TempDir
    Path dir;

    @Test
    void loginSessionAndCsrf() throws Exception {
        Path world = dir.resolve("world");
        Dashboard web = Dashboard.on(world, "");
        // Everything after the user name is the password, so "s3cret pw" with its space is one
        // password.
        String out = ConsoleRun.run(world, "join boss op", "boss /관리 설정 대시보드 admin s3cret pw",
                (ConsoleRun.Aside) () -> {
                    assertEquals(401, web.get("/api/summary").statusCode(), "no session, no summary");
                    assertEquals(404, web.get("/index.html").statusCode());
                    // A 65,536-character username makes the body too large, and the request is
                    // answered 413.
                    assertEquals(413, web.post("/api/login", "{\"username\":\"" + "a".repeat(65_536) + "\"}").statusCode());
                    HttpResponse<String> bad = web.login("admin", "wrong");
                    assertEquals(401, bad.statusCode());
                    assertTrue(bad.body().contains("아이디 또는 비밀번호가 틀렸습니다"), bad.body());

                    HttpResponse<String> ok = web.login("admin", "s3cret pw");
                    assertEquals(200, ok.statusCode(), ok.body());
                    String cookie = ok.headers().firstValue("Set-Cookie").orElse("");
                    assertTrue(cookie.startsWith("utopia_session=") && cookie.contains("HttpOnly")
                            && cookie.contains("SameSite=Strict") && cookie.contains("Max-Age=43200"), cookie);
                    assertEquals("DENY", ok.headers().firstValue("X-Frame-Options").orElse(""));
                    assertEquals("admin", Dashboard.json(web.get("/api/me")).get("user").getAsString());
                    assertEquals(200, web.get("/api/summary").statusCode());

                    // Replacing the client's stored token makes the next POST carry a wrong one;
                    // the real token is restored afterwards for a proper logout.
                    String csrf = web.csrf;
                    web.csrf = "forged";
                    assertEquals(403, web.post("/api/logout", "{}").statusCode(), "a POST without the token is refused");
                    web.csrf = csrf;
                    assertEquals(200, web.post("/api/logout", "{}").statusCode());
                    assertEquals(401, web.get("/api/summary").statusCode(), "logged out");
                });
        assertTrue(out.contains("웹 대시보드 켜짐: http://127.0.0.1:"), out);
    }

    @Test
    void fiveFailuresLockOnlyThatAddress() throws Exception {
        Path world = dir.resolve("world");
        Dashboard web = Dashboard.on(world, "");
        // A separate client, from web.other(), logs in from the second address.
        Dashboard other = web.other();
        ConsoleRun.run(world, "console /관리 설정 대시보드 admin pw", (ConsoleRun.Aside) () -> {
            // Four wrong passwords from one forwarded address each get 401; the fifth answer names
            // a 15-minute lock.
            for (int i = 0; i < 4; i++) assertEquals(401, web.login("admin", "no", "X-Forwarded-For", "10.0.0.5").statusCode());
            assertTrue(web.login("admin", "no", "X-Forwarded-For", "10.0.0.5").body().contains("15분 동안"), "the fifth locks");
            HttpResponse<String> locked = web.login("admin", "pw", "X-Forwarded-For", "10.0.0.5");
            assertEquals(429, locked.statusCode(), "even the right password waits out the lock");
            assertEquals(200, other.login("admin", "pw", "X-Forwarded-For", "10.0.0.6").statusCode(), "another address is free");
            String fails = other.get("/api/audit?action=web.login_fail").body();
            // The login-failure audit records the address and marks the lock.
            assertTrue(fails.contains("ip=10.0.0.5 ip_locked"), fails);
        });
    }
}
