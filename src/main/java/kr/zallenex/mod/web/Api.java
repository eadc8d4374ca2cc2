/*
 * Maps dashboard route keys such as "GET /api/summary" to static handlers that read query and body
 * values from DashboardServer.Req, check them, and return ordered maps built with map(), or a
 * DashboardServer.Raw for the CSV download. Errors are thrown as DashboardServer.Fail with an HTTP
 * status. Database work goes through db(), which submits a DbTask to the running server's database
 * executor. Work on players and levels goes through onServer(), which runs on the MinecraftServer
 * executor. Both block in await() for at most 20 seconds. The days and unit query values become
 * millisecond or world-tick window starts through days, periodMs, since and sinceTick, and items()
 * keeps a 15-second result in two static volatile fields shared by all requests.
 */
package kr.zallenex.mod.web;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.bank.Bank;
import kr.zallenex.core.bank.BankRates;
import kr.zallenex.core.bug.BugKind;
import kr.zallenex.core.bug.BugReport;
import kr.zallenex.core.bug.BugReports;
import kr.zallenex.core.db.DbTask;
import kr.zallenex.core.db.Tx;
import kr.zallenex.core.land.ChunkKey;
import kr.zallenex.core.land.ClaimInfo;
import kr.zallenex.core.land.Claims;
import kr.zallenex.core.land.LandPricing;
import kr.zallenex.core.land.LandResult;
import kr.zallenex.core.land.LandService;
import kr.zallenex.core.land.OwnerType;
import kr.zallenex.core.market.Market;
import kr.zallenex.core.market.MarketItem;
import kr.zallenex.core.market.PriceIndex;
import kr.zallenex.core.market.PricePoint;
import kr.zallenex.core.market.PublishedMarket;
import kr.zallenex.core.market.PurchaseIndex;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.MoneyReset;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.core.time.WorldTime;
import kr.zallenex.core.web.Anomalies;
import kr.zallenex.core.web.ChatLog;
import kr.zallenex.core.web.DashboardUsers;
import kr.zallenex.core.web.Queries;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.admin.AdminMoney;
import kr.zallenex.mod.admin.EconomySettings;
import kr.zallenex.mod.admin.SettingsHelp;
import kr.zallenex.mod.admin.SettingsLayout;
import kr.zallenex.mod.bank.BankActions;
import kr.zallenex.mod.bug.BugService;
import kr.zallenex.mod.chunky.ChunkyJobs;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.display.AnnounceService;
import kr.zallenex.mod.economy.EconomyEvents;
import kr.zallenex.mod.economy.EconomyService;
import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.economy.TransferOutcome;
import kr.zallenex.mod.land.LandCache;
import kr.zallenex.mod.land.LandPolicy;
import kr.zallenex.mod.market.MarketCharts;
import kr.zallenex.mod.market.MarketDefaults;
import kr.zallenex.mod.market.MarketJobs;
import kr.zallenex.mod.market.MarketSync;
import kr.zallenex.mod.perm.AdminSync;
import kr.zallenex.mod.server.RestartService;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.server.WorldClock;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

/**
 * 대시보드 API 라우트.
 */
final class Api {

    /** 게임 기준 하루(밀리초). */
    private static final long GAME_DAY_MS = 1_200_000L;
    /** 현실 기준 하루(밀리초). */
    private static final long REAL_DAY_MS = 86_400_000L;
    /** 서버 틱 1틱(밀리초). */
    private static final long MS_PER_TICK = 50L;
    /** 그래프·추이 표에 보낼 최대 점 개수. */
    private static final int MAX_POINTS = 600;
    /** 청크 좌표 상한. */
    private static final long LAND_MAX_CHUNK = 1_875_000L;
    /** 시세 차트의 캔들 칸 수. */
    private static final int CANDLES = 48;
    /** 가격 선에 보낼 최대 점 개수. */
    private static final int PRICE_POINTS = 600;

    /**
     * The class holds only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private Api() {}

    /**
     * The key is the HTTP method, one space, then the path. A known path reached with the wrong
     * method falls to the default branch and gets the same 404 as an unknown path. Each branch
     * returns the handler's result unchanged, and a handler's DashboardServer.Fail passes straight
     * through to the caller.
     */
    static Object route(String route, DashboardServer.Req r) throws Exception {
        return switch (route) {
            case "POST /api/login" -> login(r);
            case "POST /api/logout" -> logout(r);
            case "GET /api/me" -> me(r);
            case "GET /api/summary" -> summary();
            case "GET /api/live" -> live(r);
            case "GET /api/tps" -> tps(r);
            case "GET /api/series" -> series(r);
            case "GET /api/clock" -> clock();
            case "GET /api/money-trend" -> moneyTrend(r);
            case "GET /api/settings" -> settings();
            case "POST /api/settings" -> setSetting(r);
            case "POST /api/money" -> money(r);
            case "GET /api/ledger" -> ledger(r);
            case "GET /api/ledger.csv" -> ledgerCsv(r);
            case "GET /api/reasons" -> reasons(r);
            case "GET /api/players" -> players();
            case "GET /api/player" -> player(r);
            case "GET /api/land" -> land();
            case "GET /api/land/parcel" -> landParcel(r);
            case "POST /api/land/move" -> landMove(r);
            case "GET /api/anomalies" -> anomalies(r);
            case "POST /api/anomalies/review" -> review(r);
            case "GET /api/items" -> items(r);
            case "GET /api/item" -> item(r);
            case "POST /api/item" -> adjustItem(r);
            case "GET /api/chat" -> chat(r);
            case "POST /api/chat/send" -> chatSend(r);
            case "GET /api/audit" -> audit(r);
            case "GET /api/chunky" -> chunky(r);
            case "GET /api/bugs" -> bugs(r);
            case "POST /api/bugs/review" -> reviewBug(r);
            case "POST /api/announce" -> announce(r);
            case "GET /api/restart" -> restartStatus();
            case "POST /api/restart" -> restart(r);
            default -> throw new DashboardServer.Fail(404, "없는 기능입니다");
        };
    }

    /** 실행 중인 서버. 켜지는 중이거나 꺼지는 중이면 503으로 응답해요. */
    private static UtopiaServer u() {
        // db(), onServer() and actor() all reach the server through here, so any handler that
        // needs the database or the game fails fast with 503 while no server is running.
        return UtopiaServer.running().orElseThrow(
                () -> new DashboardServer.Fail(503, "서버가 켜지는 중이거나 꺼지는 중입니다"));
    }

    /**
     * The task receives the database Connection as its argument. The request thread blocks until
     * the executor finishes it or until await gives up after 20 seconds.
     */
    private static <T> T db(DbTask<T> task) throws Exception {
        return await(u().db().submit(task));
    }

    /** 결과를 받는 데 20초까지만 기다립니다. */
    private static <T> T await(CompletableFuture<T> f) throws Exception {
        // The timeout does not cancel the future, so a slow task can still finish after the caller
        // has already received 504.
        try {
            return f.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // A DashboardServer.Fail thrown inside a database task arrives as the cause of the
            // ExecutionException and is rethrown as itself, so its status (for example 404 from
            // landParcel) reaches the client. A cause that is an Error, not an Exception, stays
            // wrapped.
            throw e.getCause() instanceof Exception ex ? ex : e;
        } catch (TimeoutException e) {
            throw new DashboardServer.Fail(504, "처리가 너무 오래 걸립니다");
        }
    }

    /** 서버 작업은 서버 스레드로. 블록·플레이어에 손대는 일을 임의 스레드에서 바로 하면 어긋나요. */
    private static <T> T onServer(Callable<T> task) throws Exception {
        // The MinecraftServer serves as the Executor, so the supplier runs on the server thread
        // and the request thread waits for it through await.
        MinecraftServer s = u().server();
        return await(CompletableFuture.supplyAsync(() -> {
            try {
                // Every exception from the task is wrapped in a RuntimeException here, unchecked
                // ones and DashboardServer.Fail included. await therefore rethrows that wrapper
                // rather than the original exception.
                return task.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, s));
    }

    /** 이 요청을 보낸 관리자 이름으로 만든 권한 4의 명령 출처. */
    private static CommandSourceStack actor(DashboardServer.Req r) {
        // Money handlers pass the result to EconomyService and AdminMoney as the acting source.
        // Its name and display component are both the request's actor name, and the level argument
        // is taken from the running server.
        MinecraftServer s = u().server();
        String name = r.actor();
        return new CommandSourceStack(CommandSource.f_80164_, Vec3.f_82478_, Vec2.f_82462_,
                s.m_129783_(), 4, name, Component.m_237113_(name), s, null);
    }

    /**
     * Keys and values alternate, and LinkedHashMap keeps insertion order. A trailing key without a
     * value is dropped, so map("ok", true, "x") gives {ok=true}. Keys go through String.valueOf,
     * and null values are kept as null entries. A repeated key keeps its first position but takes
     * the later value.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    /**
     * A malformed string, including an empty query value, makes UUID.fromString throw, and this
     * becomes a 400 with the "player not found" message.
     */
    private static UUID uuid(String s) {
        try { return UUID.fromString(s); }
        catch (IllegalArgumentException e) { throw new DashboardServer.Fail(400, "플레이어를 찾지 못했습니다"); }
    }

    /** 조회 창 길이(일). 0은 "처음부터 전부". */
    private static double days(DashboardServer.Req r, double defDays) {
        String raw = r.q("days");
        // A missing days parameter returns the caller's default, for example 7 for series and 14
        // for player.
        if (raw.isEmpty()) return defDays;
        try {
            // Values such as "1e3" also parse. Negative input clamps to 0, which callers read as
            // "whole history", so days=-3 means everything and days=250000 becomes 100000.
            double d = Double.parseDouble(raw);
            // NaN과 무한대는 기본값으로, 나머지는 0 ~ 100000일로 묶어요.
            return Double.isFinite(d) ? Math.max(0, Math.min(100000.0, d)) : defDays;
        } catch (NumberFormatException e) {
            return defDays;
        }
    }

    /** 기간 단위. unit=game이면 게임 날, 아니면 현실 날. */
    private static boolean gameDays(DashboardServer.Req r) {
        // Only the exact value "game" selects game days. A missing unit or any other text uses
        // real days.
        return "game".equals(r.q("unit"));
    }

    /** 창 길이(밀리초). 0이면 전체. */
    private static long periodMs(DashboardServer.Req r, double defDays) {
        // For example, days=0.5 gives 600,000 ms with unit=game and 43,200,000 ms otherwise. The
        // cast truncates, and the largest value, 100000 real days (8.64e12 ms), fits in a long.
        double d = days(r, defDays);
        if (d == 0) return 0;
        return (long) (d * (gameDays(r) ? GAME_DAY_MS : REAL_DAY_MS));
    }

    /**
     * Returns the first world tick of the query window, used to filter tick-indexed series.
     */
    private static long sinceTick(DashboardServer.Req r, double defDays) throws Exception {
        double days = days(r, defDays);
        // Long.MIN_VALUE is returned for "whole history", so a lower-bound comparison against it
        // matches every tick.
        if (days == 0) return Long.MIN_VALUE;
        if (gameDays(r)) {
            // Game days are counted straight back from the current world tick, with the day count
            // converted to ticks by WorldTime.TICKS_PER_DAY and rounded.
            return WorldClock.now(u().server()) - Math.round(days * WorldTime.TICKS_PER_DAY);
        }
        // Real days first look up the tick recorded nearest the window's wall-clock start. This
        // makes a database round trip, so callers compute it before opening their own db task.
        long sinceMs = System.currentTimeMillis() - periodMs(r, defDays);
        long tick = db(c -> Queries.tickAtRealTime(c, sinceMs));
        // 기록된 시각이 없으면 지금 틱에서 거꾸로 셉니다.
        if (tick == -1) tick = WorldClock.now(u().server()) - (System.currentTimeMillis() - sinceMs) / MS_PER_TICK;
        return tick;
    }

    /** 응답에 실을 점 개수를 {@link #MAX_POINTS}로 묶어요. 첫 점과 끝 점은 건너뛰지 않아서 범위가 줄지 않습니다. */
    static <T> List<T> thin(List<T> l) {
        // A list of up to 600 elements is returned as the same instance. A longer list is copied
        // by sampling.
        if (l.size() <= MAX_POINTS) return l;
        List<T> out = new ArrayList<>(MAX_POINTS);
        // Sample i takes index i*(size-1)/599, computed in long so the product cannot overflow
        // int. With 1,000 points, i=0 gives 0, i=1 gives 1 and i=599 gives 999. Because the step
        // is above 1, no index repeats.
        for (int i = 0; i < MAX_POINTS; i++) out.add(l.get((int) ((long) i * (l.size() - 1) / (MAX_POINTS - 1))));
        return out;
    }

    private static long since(DashboardServer.Req r, double defDays) {
        long span = periodMs(r, defDays);
        // 0 means no lower bound. Otherwise the result is the epoch millisecond where the window
        // starts. ledger, reasons and anomalies use it.
        return span == 0 ? 0 : System.currentTimeMillis() - span;
    }

    // ---- 인증 ----

    private static Object login(DashboardServer.Req r) throws Exception {
        long now = System.currentTimeMillis();
        // A positive value is the epoch millisecond when this address's lock ends, and it is
        // checked before any credential is read.
        long blocked = DashboardServer.AUTH.blockedUntil(r.ip, now);
        if (blocked > 0) {
            // The remaining wait is shown in whole minutes rounded down, but never less than 1. A
            // lock ending in 90 seconds shows 1 minute.
            throw new DashboardServer.Fail(429,
                    "로그인 시도가 너무 많습니다. " + Math.max(1, (blocked - now) / 60_000) + "분 뒤에 다시 시도하세요");
        }

        String user = r.b("username");
        // The password is read directly from the request body, not through r.b, and a missing or
        // absent body gives an empty string.
        String pw = r.body == null || r.body.get("password") == null ? "" : r.body.get("password").getAsString();

        // Verification runs on the database executor like any other DbTask.
        boolean ok = db(c -> DashboardUsers.verify(c, user, pw));
        if (!ok) {
            // 응답은 아이디와 비밀번호 중 무엇이 틀렸는지 구분하지 않아요.
            boolean[] locked = DashboardServer.AUTH.fail(r.ip, now);
            // Submitted usernames are cut to 32 characters before they go into the audit row.
            String safeUser = user.length() > 32 ? user.substring(0, 32) : user;
            // The failed attempt is audited before the 401 is thrown, so every rejected login
            // leaves an audit row with the client address.
            db(c -> { AuditLog.record(c, now, null, "web", "web.login_fail", safeUser,
                    "ip=" + r.ip + (locked[0] ? " ip_locked" : "")); return null; });
            if (locked[1]) {
                // 전체 로그인이 막히면 로그와 접속 중인 OP에게 알립니다.
                Utopia.LOG.warn("[Utopia] 대시보드 로그인 실패가 너무 많아 30분 동안 모든 로그인을 막습니다 (마지막 IP {})", r.ip);
                // The operator notice is queued on the server executor with runAsync and is not
                // awaited, so the 401 response does not wait for the chat messages.
                CompletableFuture.runAsync(() -> u().server().m_6846_().m_11314_().stream()
                        .filter(AdminSync::isOp)
                        .forEach(p -> p.m_213846_(Component.m_237113_("[Utopia] 웹 대시보드 로그인 실패가 많아 30분 동안 로그인을 막았습니다"))), u().server());
            }
            throw new DashboardServer.Fail(401, locked[0]
                    ? "아이디 또는 비밀번호가 틀렸습니다. 15분 동안 이 주소의 로그인을 막습니다"
                    : "아이디 또는 비밀번호가 틀렸습니다");
        }
        // Success is reported to AUTH for this address before the session is created.
        DashboardServer.AUTH.succeed(r.ip);
        WebAuth.Session s = DashboardServer.AUTH.create(user, r.ip, now);
        r.session = s;
        // The cookie lifetime is the configured session hours times 3600. For 12 hours that is
        // Max-Age=43200. HttpOnly hides the token from page scripts, so the CSRF value is returned
        // in the response body instead.
        r.setCookie = WebAuth.COOKIE + "=" + s.token() + "; Path=/; HttpOnly; SameSite=Strict; Max-Age="
                + UtopiaConfig.SERVER.dashboardSessionHours.get() * 3600;
        // r.session has already been set to the new session when this audit call is made.
        DashboardServer.audit(r, "web.login", user, null);
        return map("user", user, "csrf", s.csrf());
    }

    private static Object logout(DashboardServer.Req r) {
        // The request must carry a session, because r.session is read without a null check. The
        // token is dropped from AUTH, and the cookie is overwritten with an empty value and
        // Max-Age=0.
        DashboardServer.AUTH.remove(r.session.token());
        r.setCookie = WebAuth.COOKIE + "=; Path=/; HttpOnly; SameSite=Strict; Max-Age=0";
        return map("ok", true);
    }

    private static Object me(DashboardServer.Req r) {
        // Without a session the response is {user: null}, so a page can check whether its cookie
        // is still valid without getting an error status.
        return r.session == null ? map("user", null)
                : map("user", r.session.user(), "csrf", r.session.csrf());
    }

    // ---- 개요 ----

    private static Object summary() throws Exception {
        // Data comes from three places: the online list from the server thread, the world tick,
        // and one database task for everything else. The server-thread step finishes before the
        // database task is submitted.
        UtopiaServer srv = u();
        BankRates.Policy policy = BankActions.ratePolicy();
        // The online list is built on the server thread because it walks the live player list.
        List<Map<String, Object>> online = onServer(() -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (ServerPlayer p : srv.server().m_6846_().m_11314_()) {
                l.add(map("uuid", p.m_20148_().toString(), "name", p.m_36316_().getName()));
            }
            return l;
        });
        long worldTick = WorldClock.now(srv.server());
        // One database task computes all figures, so they come from one trip to the database
        // executor.
        Map<String, Object> m = db(c -> {
            BankRates rates = BankRates.current(c, policy);
            long now = System.currentTimeMillis();
            PurchaseIndex.Status purchase = PurchaseIndex.status(c, now, MarketJobs.purchasePolicy(),
                    MarketJobs.purchaseBasket());
            // "issued" flips the sign of the mint account's balance, so a mint balance of -5,000
            // is reported as 5,000 issued. "flows" covers the last real 24 hours.
            return map(
                    "treasury", Accounts.balance(c, Accounts.system(c, AccountType.TREASURY)),
                    "issued", -Accounts.balance(c, Accounts.system(c, AccountType.MINT)),
                    "circulating", PriceIndex.circulating(c),
                    "indexBps", PriceIndex.current(c),
                    "purchase", purchase,
                    "nextPublicationAt", PublishedMarket.nextPublicationAt(c, now, MarketJobs.publicationPolicy()),
                    "indexTargetBps", PriceIndex.target(c),
                    "indexSellBps", PriceIndex.currentSell(c),
                    "indexActive", PriceIndex.stats(c).active(),
                    "indexPerCapita", PriceIndex.stats(c).perCapita(),
                    "referenceBps", rates.referenceBps(),
                    "termDailyPercent", BankActions.termDailyPercent(rates.referenceBps()),
                    "loanBps", rates.loanBps(),
                    "transferFeeBps", rates.transferFeeBps(),
                    "registered", Queries.one(c, "SELECT COUNT(*) FROM players"),
                    "openBugs", BugReports.countOpen(c, BugKind.BUG),
                    "openIdeas", BugReports.countOpen(c, BugKind.IDEA),
                    "loans", Queries.one(c, "SELECT COALESCE(SUM(balance),0) FROM bank_loans"),
                    "arrears", Queries.one(c, "SELECT COALESCE(SUM(amount),0) FROM land_tax_arrears"),
                    "parcels", Queries.one(c, "SELECT COUNT(*) FROM claims WHERE owner_type <> 'SERVER'"),
                    "pendingParcels", Queries.one(c, "SELECT COUNT(*) FROM claims WHERE y_pending = 1"),
                    "integrity", Ledger.integritySum(c),
                    "ledgerId", Queries.one(c, "SELECT COALESCE(MAX(id),0) FROM ledger"),
                    "chatId", Queries.one(c, "SELECT COALESCE(MAX(id),0) FROM chat_log"),
                    "auditId", Queries.one(c, "SELECT COALESCE(MAX(id),0) FROM audit_log"),
                    "flows", Queries.ledgerByReason(c, System.currentTimeMillis() - REAL_DAY_MS));
        });
        // Values that need the server or the clock are added to the mutable map after the database
        // task returns.
        m.put("online", online);
        m.put("worldDay", WorldTime.day(worldTick));
        // If no mod container with id "utopia" is loaded, the version is "?".
        m.put("version", ModList.get().getModContainerById("utopia")
                .map(x -> x.getModInfo().getVersion().toString()).orElse("?"));
        m.put("now", System.currentTimeMillis());
        return m;
    }

    // ---- 라이브 ----

    private static Object live(DashboardServer.Req r) throws Exception {
        // The three cursors are the highest ledger, chat and audit ids the page has seen, matching
        // the ledgerId, chatId and auditId fields that summary and live return. A missing or zero
        // cursor skips that list and sends an empty one.
        long ledgerAfter = r.qLong("ledger", 0);
        long chatAfter = r.qLong("chat", 0);
        long auditAfter = r.qLong("audit", 0);

        // Each list returns at most 100 rows after its cursor. The new max ids are sent back so
        // the next poll can start from them.
        Map<String, Object> m = db(c -> map(
                "ledger", ledgerAfter > 0 ? labelReasons(Queries.ledger(c,
                        new Queries.LedgerFilter("", "", 0, 0, 0, 0), ledgerAfter, 100, 0)) : List.of(),
                "chat", chatAfter > 0 ? ChatLog.search(c, null, null, chatAfter, 100, 0) : List.of(),
                "audit", auditAfter > 0 ? Queries.audit(c, "", "", "", auditAfter, 100, 0) : List.of(),
                "treasury", Accounts.balance(c, Accounts.system(c, AccountType.TREASURY)),
                "circulating", PriceIndex.circulating(c),
                "indexBps", PriceIndex.current(c),
                "purchase", PurchaseIndex.status(c, System.currentTimeMillis(),
                        MarketJobs.purchasePolicy(), MarketJobs.purchaseBasket()),
                "nextPublicationAt", PublishedMarket.nextPublicationAt(c, System.currentTimeMillis(),
                        MarketJobs.publicationPolicy()),
                "rates", currentDashboardRates(c),
                "ledgerId", Queries.one(c, "SELECT COALESCE(MAX(id),0) FROM ledger"),
                "chatId", Queries.one(c, "SELECT COALESCE(MAX(id),0) FROM chat_log"),
                "auditId", Queries.one(c, "SELECT COALESCE(MAX(id),0) FROM audit_log")));
        UtopiaServer srv = u();
        // This value is read on the server thread because it comes from the live player list.
        m.put("online", onServer(() -> srv.server().m_6846_().m_11309_()));
        m.put("now", System.currentTimeMillis());
        return m;
    }

    /** TPS 표본. 화면이 넘겨준 커서 뒤의 것만 보내요. */
    private static Object tps(DashboardServer.Req r) {
        // Reading samples needs no database or server-thread hop. Each sample is sent as a compact
        // [at, tps, mspt] triple to keep the response small.
        List<List<Object>> rows = new ArrayList<>();
        for (TpsMonitor.Sample s : TpsMonitor.after(r.qLong("after", 0)))
            rows.add(List.of(s.at(), s.tps(), s.mspt()));
        return map("now", System.currentTimeMillis(), "samples", rows);
    }

    /** 지금 적용되는 금리 묶음. */
    private static Map<String, Object> currentDashboardRates(Connection c) throws Exception {
        // Gives the same four rate fields as summary, and live sends them as one nested object.
        BankRates rates = BankRates.current(c, BankActions.ratePolicy());
        return map(
                "referenceBps", rates.referenceBps(),
                "termDailyPercent", BankActions.termDailyPercent(rates.referenceBps()),
                "loanBps", rates.loanBps(),
                "transferFeeBps", rates.transferFeeBps());
    }

    /** 관리자용 원장 행에 한글 사유를 붙여요. */
    private static List<Map<String, Object>> labelReasons(List<Map<String, Object>> rows) {
        // The rows are changed in place and the same list is returned, so the maps from the query
        // must be mutable.
        for (Map<String, Object> m : rows)
            m.put("reason_name", Lang.reason(String.valueOf(m.get("reason"))));
        return rows;
    }

    private static Object clock() throws Exception {
        // At most 2000 recorded tick/time pairs are sent, together with the current tick and epoch
        // ms, so the page can convert between world ticks and wall time.
        return db(c -> map("points", Queries.tickClock(c, 2000),
                "nowTick", WorldClock.now(u().server()), "nowMs", System.currentTimeMillis()));
    }

    /** 경제 & 플레이어 그래프. */
    private static Object series(DashboardServer.Req r) throws Exception {
        // sinceTick runs before the database task because it may submit its own database task.
        long tick = sinceTick(r, 7);
        String player = r.q("player");
        return db(c -> {
            List<Map<String, Object>> econ = Queries.econSeriesSinceTick(c, tick);
            // "records" is the unthinned row count, while "econ" holds at most 600 sampled rows.
            // An invalid player value throws Fail(400) inside the task, and await passes it
            // through.
            return map("econ", thin(econ), "records", econ.size(),
                    "player", player.isEmpty() ? List.<Map<String, Object>>of()
                            : thin(Queries.playerSeriesSinceTick(c, uuid(player).toString(), tick)),
                    "nowTick", WorldClock.now(u().server()));
        });
    }

    /** 모든 플레이어를 한꺼번에. 한 명씩 /api/player를 부르면 요청이 플레이어 수만큼 늘어요. */
    private static Object moneyTrend(DashboardServer.Req r) throws Exception {
        long tick = sinceTick(r, 7);
        // One query returns the rows of every player, one row per recorded point.
        List<Map<String, Object>> raw = db(c -> Queries.allPlayerSeriesSinceTick(c, tick));
        Map<String, Map<String, Object>> people = new LinkedHashMap<>();
        for (Map<String, Object> m : raw) {
            String id = String.valueOf(m.get("uuid"));
            // Players are grouped by uuid in first-seen order. The name is taken from that
            // player's first row, and the point list starts empty.
            Map<String, Object> p = people.computeIfAbsent(id, k ->
                    map("uuid", id, "name", m.get("name"), "points", new ArrayList<long[]>()));
            @SuppressWarnings("unchecked")
            List<long[]> pts = (List<long[]>) p.get("points");
            // Each point is stored as [world_tick, total].
            pts.add(new long[]{((Number) m.get("world_tick")).longValue(), ((Number) m.get("total")).longValue()});
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : people.values()) {
            @SuppressWarnings("unchecked")
            List<long[]> pts = (List<long[]>) p.get("points");
            // Every group holds at least the row that created it, so index 0 always exists. For
            // example, first=1,000 and last=1,500 give change=500.
            long first = pts.get(0)[1];
            long last = pts.get(pts.size() - 1)[1];
            long max = pts.stream().mapToLong(x -> x[1]).max().orElse(0);
            long min = pts.stream().mapToLong(x -> x[1]).min().orElse(0);
            p.put("first", first);
            p.put("last", last);
            p.put("change", last - first);
            p.put("max", max);
            p.put("min", min);
            p.put("records", pts.size());
            // first, last, min, max and records come from every point, and only the list sent to
            // the page is thinned.
            p.put("points", thin(pts));
            out.add(p);
        }
        // Players are sorted by their latest total, richest first.
        out.sort((a, b) -> Long.compare(((Number) b.get("last")).longValue(), ((Number) a.get("last")).longValue()));
        return map("players", out);
    }

    // ---- 설정 ----

    private static Object settings() throws Exception {
        // A rebase is offered only while no published market is active. entries() receives the
        // opposite flag, meaning "published market active".
        boolean canRebase = !db(PublishedMarket::active);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (EconomySettings.Entry e : EconomySettings.entries(!canRebase)) {
            var range = e.spec().getRange();
            SettingsHelp.Described d = SettingsHelp.describe(e.path());
            SettingsLayout.Place place = e.place();
            // min and max are sent as strings, or null when the setting has no range.
            rows.add(map("path", e.path(), "section", place.category(), "group", place.group(),
                    "summary", d.summary(), "label", e.label(), "type", e.type(),
                    "title", d.title(), "desc", d.desc(), "range", d.range(), "hint", SettingsHelp.hint(e.path(), e.value().get()),
                    "value", EconomySettings.display(e),
                    "min", range == null ? null : String.valueOf(range.getMin()),
                    "max", range == null ? null : String.valueOf(range.getMax())));
        }
        // Current rates come from a future and use the same 20-second limit.
        BankRates rates = await(EconomySettings.currentRates());
        List<Map<String, Object>> cats = new ArrayList<>();
        // Only categories with at least one row are listed, in SettingsLayout order.
        for (SettingsLayout.Category c : SettingsLayout.categories())
            if (rows.stream().anyMatch(m -> c.id().equals(m.get("section")))) cats.add(map("id", c.id(), "title", c.title()));
        return map("rows", rows, "sections", cats.stream().map(m -> m.get("id")).toList(), "categories", cats,
                "referenceBps", rates.referenceBps(), "termDailyPercent",
                BankActions.termDailyPercent(rates.referenceBps()),
                "loanBps", rates.loanBps(), "transferFeeBps", rates.transferFeeBps(),
                "referencePath", "bank.currentReference", "indexResetPath", canRebase ? "market.indexRebase" : null);
    }

    private static Object setSetting(DashboardServer.Req r) throws Exception {
        String path = r.b("path");
        String value = r.b("value");
        // An empty path fails before EconomySettings is called, while an empty value is passed on
        // as-is.
        if (path.isEmpty()) throw new DashboardServer.Fail(400, "항목을 고르세요");
        // The result is a language key, not a flag.
        String key = await(EconomySettings.set(null, r.actor(), path, value, r.b("mode")));
        // Success is read from the key's ending: saved, published or rebased. Any other key is
        // still answered with status 200, but with ok=false and the key's text as the message.
        boolean ok = key.endsWith("saved") || key.endsWith("published") || key.endsWith("rebased");
        // The audit detail records both the submitted value and the resulting key.
        DashboardServer.audit(r, "web.settings", path, value + " -> " + key);
        return map("ok", ok, "message", Lang.get(key));
    }

    // ---- 자금 조절 ----

    private static Object money(DashboardServer.Req r) throws Exception {
        String action = r.b("action");
        long amount = r.bLong("amount", 0);
        String memo = r.b("memo");
        // actor() reaches u(), so with no running server every action fails with 503 before any
        // input check.
        var who = actor(r);

        return switch (action) {
            case "give", "take" -> {
                // Amounts below 1 are rejected, and so is a missing amount, because it defaults to
                // 0.
                if (amount < 1) throw new DashboardServer.Fail(400, "금액을 입력하세요");
                // The target must be a known player. A malformed uuid and an unknown one both give
                // 400.
                PlayerInfo target = u().players().byUuid(uuid(r.b("target")))
                        .orElseThrow(() -> new DashboardServer.Fail(400, "플레이어를 찾지 못했습니다"));
                TransferOutcome out = await(action.equals("give")
                        ? EconomyService.adminGive(target, amount, memo, who)
                        : EconomyService.adminTake(target, amount, memo, who));
                // A refused transfer becomes 400 with the outcome's localized error key and
                // arguments.
                if (!out.ok()) throw new DashboardServer.Fail(400, Lang.get(out.errorKey(), out.errorArgs().toArray()));
                // 대상이 접속해 있으면 새로고침 없이 바로 보이도록. 이벤트는 서버 스레드로 다시 올려야 합니다.
                onServer(() -> { EconomyEvents.refresh(target.uuid()); return null; });
                yield map("ok", true, "message", target.name() + "님에게 " + amount + "원을 "
                        + (action.equals("give") ? "지급" : "차감") + "했습니다 (지금 " + out.newBalance() + "원)");
            }
            case "giveOnline", "giveAll" -> {
                if (amount < 1) throw new DashboardServer.Fail(400, "금액을 입력하세요");
                int n;
                try {
                    // giveOnline passes true (online players only), and giveAll passes false. The
                    // result is how many players were paid.
                    n = await(AdminMoney.giveMany(who, amount, action.equals("giveOnline"), memo));
                } catch (Exception e) {
                    // 국고 부족이면 필요액과 국고 잔액을 알려요.
                    AdminMoney.TreasuryShort sh = AdminMoney.treasuryShort(e);
                    // Any failure other than a treasury shortfall is rethrown unchanged.
                    if (sh == null) throw e;
                    throw new DashboardServer.Fail(400, "국고가 모자라 아무에게도 지급하지 않았습니다"
                            + " (필요 " + sh.need + "원, 국고 " + sh.have + "원)");
                }
                onServer(() -> {
                    // Every online player is refreshed, including after giveAll, since only online
                    // players have a view to update.
                    u().server().m_6846_().m_11314_().forEach(p -> EconomyEvents.refresh(p.m_20148_()));
                    return null;
                });
                yield map("ok", true, "message", n + "명에게 " + amount + "원씩 지급했습니다");
            }
            case "reset" -> {
                // The reset runs only when the confirm field exactly matches the required word.
                if (!"초기화".equals(r.b("confirm")))
                    throw new DashboardServer.Fail(400, "확인 글자 '초기화'를 입력하세요");
                // The result reports the total money removed and how many accounts were affected.
                MoneyReset.Result res = await(AdminMoney.resetAll(who));
                yield map("ok", true, "message", "모든 플레이어 돈을 초기화했습니다 ("
                        + res.removed() + "원, 계좌 " + res.accounts() + "개)");
            }
            default -> throw new DashboardServer.Fail(400, "없는 돈 관리 기능입니다");
        };
    }

    // ---- 원장 ----

    private static Queries.LedgerFilter ledgerFilter(DashboardServer.Req r) throws Exception {
        // 목록과 CSV가 같은 창을 보도록. days가 오면 그것이 우선.
        long sinceMs = r.q("days").isEmpty() ? r.qLong("since", 0) : since(r, 7);
        // The filter fields are player, reason, min amount, max amount, since and until, all taken
        // from the query.
        return new Queries.LedgerFilter(
                r.q("player"), r.q("reason"), r.qLong("min", 0), r.qLong("max", 0),
                sinceMs, r.qLong("until", 0));
    }

    private static Object ledger(DashboardServer.Req r) throws Exception {
        // size is clamped to 1..500 and page to 0..100000. The largest offset, 100000*500 =
        // 50,000,000, still fits in an int.
        int size = r.qInt("size", 50, 1, 500);
        int page = r.qInt("page", 0, 0, 100000);
        var f = ledgerFilter(r);
        // One row beyond size is fetched, so the extra row shows whether a next page exists.
        return map("rows", db(c -> labelReasons(Queries.ledger(c, f, 0, size + 1, page * size))),
                "page", page, "size", size, "failures",
                // 거부 이력은 첫 페이지에서만.
                page == 0 ? db(c -> labelReasons(Queries.ledgerFailures(c, f, 30))) : List.of());
    }

    /** 원장 필터 결과를 CSV로 내려받습니다(최대 1000행). 엑셀이 열 수 있게 BOM을 붙여요. */
    private static Object ledgerCsv(DashboardServer.Req r) throws Exception {
        // The export uses the list's filter but always starts at offset 0, so page and size are
        // ignored.
        var f = ledgerFilter(r);
        List<Map<String, Object>> rows = db(c -> labelReasons(Queries.ledger(c, f, 0, 1000, 0)));
        StringBuilder sb = new StringBuilder("\ufeff번호,시각,보낸 쪽,받는 쪽,금액,사유,사유 코드,메모\n");
        // Times are written in the server's default time zone.
        var fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(ZoneId.systemDefault());
        for (var m : rows) {
            // id and amount are appended raw as numbers. Text columns go through csv().
            sb.append(m.get("id")).append(',')
                    .append(fmt.format(Instant.ofEpochMilli(((Number) m.get("at")).longValue()))).append(',')
                    .append(csv(m.get("from_name"))).append(',')
                    .append(csv(m.get("to_name"))).append(',')
                    .append(m.get("amount")).append(',')
                    .append(csv(m.get("reason_name"))).append(',')
                    .append(csv(m.get("reason"))).append(',')
                    .append(csv(m.get("memo"))).append('\n');
        }
        // The last argument is the download file name.
        return new DashboardServer.Raw(200, "text/csv; charset=utf-8",
                sb.toString().getBytes(StandardCharsets.UTF_8), "utopia-ledger.csv");
    }

    /** 엑셀이 수식으로 실행하지 않게 =+-@로 시작하는 칸은 앞에 '를 붙입니다. 숫자 칸까지 건드리지 않아요. */
    private static String csv(Object o) {
        // Example: -5 becomes "'-5" and a"b becomes "a""b". null gives an empty quoted cell. Every
        // text cell is quoted, so commas and line breaks stay inside it.
        String s = o == null ? "" : String.valueOf(o);
        if (!s.isEmpty() && "=+-@".indexOf(s.charAt(0)) >= 0) s = "'" + s;
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    private static Object reasons(DashboardServer.Req r) throws Exception {
        // The reasons breakdown defaults to the last day.
        long since = since(r, 1);
        List<Map<String, Object>> rows = db(c -> Queries.ledgerByReason(c, since));
        for (Map<String, Object> m : rows)
            m.put("reason_name", Lang.reason(String.valueOf(m.get("reason"))));
        return map("rows", rows);
    }

    // ---- 플레이어 ----

    private static Object players() throws Exception {
        UtopiaServer srv = u();
        // Online uuids are gathered as strings on the server thread, so they compare directly with
        // the uuid strings in the database rows.
        List<String> online = onServer(() -> srv.server().m_6846_().m_11314_().stream()
                .map(p -> p.m_20148_().toString()).toList());
        List<Map<String, Object>> rows = db(Queries::players);
        // Every row gets an online flag, and players not currently connected get false.
        for (Map<String, Object> m : rows) m.put("online", online.contains(String.valueOf(m.get("uuid"))));
        return map("rows", rows);
    }

    private static Object player(DashboardServer.Req r) throws Exception {
        // A malformed uuid gives 400, and a well-formed but unknown one gives 404.
        UUID id = uuid(r.q("uuid"));
        PlayerInfo info = u().players().byUuid(id)
                .orElseThrow(() -> new DashboardServer.Fail(404, "플레이어를 찾지 못했습니다"));
        String s = id.toString();
        // The world day is read before the task and used for asset valuation.
        long day = Fees.worldDay();
        // 재산 추이도 조회창을 따라요. 기본은 14일.
        long seriesTick = sinceTick(r, 14);
        return db(c -> {
            var a = Fees.assets(c, id, day);
            List<Map<String, Object>> loans = new ArrayList<>();
            // Each loan carries its collateral parcels with dimension, chunk coordinates and
            // height range.
            for (Bank.Loan l : Bank.loans(c, id))
                loans.add(map("id", l.id(), "balance", l.balance(), "dueTick", l.dueTick(),
                        "foreclosureTick", l.foreclosureTick(),
                        "collateral", l.collateral().stream()
                                .map(k -> map("id", k.id(), "dim", k.key().dim(),
                                        "cx", k.key().cx(), "cz", k.key().cz(),
                                        "yMin", k.yMin(), "yMax", k.yMax())).toList()));
            return map("uuid", s, "name", info.name(), "role", info.role().name(),
                    "firstSeen", info.firstSeen(), "lastSeen", info.lastSeen(),
                    // 자산 분해와 합계.
                    "assets", map("wallet", a.wallet(), "savings", a.savings(),
                            "debt", a.loanDebt(), "parcels", a.landChunks(),
                            "land", a.landValue(), "total", a.total()),
                    "loans", loans,
                    "land", Queries.playerLand(c, s),
                    "ledger", labelReasons(Queries.ledger(c,
                            new Queries.LedgerFilter(s, "", 0, 0, 0, 0), 0, 100, 0)),
                    "audit", Queries.audit(c, "", s, "", 0, 100, 0),
                    "chat", ChatLog.search(c, s, null, 0, 100, 0),
                    "blocks", Queries.blocks(c, s, 100),
                    "items", Queries.playerItems(c, s),
                    // 재산 추이. 그래프처럼 솎아서 보내요.
                    "series", thin(Queries.playerSeriesSinceTick(c, s, seriesTick)));
        });
    }

    // ---- 토지 ----

    private static Object land() throws Exception {
        // 고를 수 있는 월드는 서버에 올라와 있는 레벨이에요.
        List<String> dims = onServer(() -> u().server().m_129784_().stream()
                .map(k -> k.m_135782_().toString()).sorted().toList());
        // The Y_ANY bounds are sent so the page can show and check the allowed height range.
        return db(c -> map("rows", Queries.landAll(c), "dims", dims,
                "now", System.currentTimeMillis(),
                "yMin", ClaimInfo.Y_ANY_MIN, "yMax", ClaimInfo.Y_ANY_MAX));
    }

    /** 한 필지의 행과 시장 감정가. 서버 소유이거나 전체 높이인 필지는 감정가가 없어요. */
    private static Object landParcel(DashboardServer.Req r) throws Exception {
        // A missing id defaults to 0, and that is answered with 404 unless a row with id 0 exists.
        long id = r.qLong("id", 0);
        long day = Fees.worldDay();
        var pricing = LandPolicy.pricing();
        return db(c -> {
            // The display row and the ClaimInfo are looked up separately. Either one missing gives
            // 404.
            List<Map<String, Object>> rows = Queries.landOne(c, id);
            if (rows.isEmpty()) throw new DashboardServer.Fail(404, "없는 부동산입니다");
            ClaimInfo ci = Claims.byId(c, id)
                    .orElseThrow(() -> new DashboardServer.Fail(404, "없는 부동산입니다"));
            // LandPricing is called only for player-owned parcels with a limited height range. The
            // others send market=null.
            Long market = ci.ownerType() == OwnerType.SERVER || ci.fullHeight()
                    ? null : LandPricing.market(c, ci, pricing, day);
            return map("parcel", rows.get(0), "market", market);
        });
    }

    /** 부동산이 잘못된 자리에 생기거나 범위가 깨졌을 때의 복구 수단. */
    private static Object landMove(DashboardServer.Req r) throws Exception {
        long id = r.bLong("id", 0);
        String dim = r.b("dim");
        // Long.MIN_VALUE marks a missing coordinate or height.
        long cx = r.bLong("cx", Long.MIN_VALUE), cz = r.bLong("cz", Long.MIN_VALUE);
        long yMin = r.bLong("yMin", Long.MIN_VALUE), yMax = r.bLong("yMax", Long.MIN_VALUE);
        if (id <= 0) throw new DashboardServer.Fail(400, "부동산을 고르세요");
        if (dim.isEmpty() || dim.length() > 64) throw new DashboardServer.Fail(400, "월드를 고르세요");
        // The sentinel is tested before Math.abs, because Math.abs(Long.MIN_VALUE) is negative and
        // would pass the bound test. Staying within ±1,875,000 also makes the later int casts
        // exact.
        if (cx == Long.MIN_VALUE || cz == Long.MIN_VALUE
                || Math.abs(cx) > LAND_MAX_CHUNK || Math.abs(cz) > LAND_MAX_CHUNK)
            throw new DashboardServer.Fail(400, "청크 좌표는 ±" + LAND_MAX_CHUNK + " 안의 정수여야 합니다");
        // A missing height keeps the sentinel, which lies below Y_ANY_MIN, so it fails this check.
        if (yMin < ClaimInfo.Y_ANY_MIN || yMin > ClaimInfo.Y_ANY_MAX
                || yMax < ClaimInfo.Y_ANY_MIN || yMax > ClaimInfo.Y_ANY_MAX)
            throw new DashboardServer.Fail(400, "높이는 -2048 ~ 2047 사이의 정수여야 합니다");
        if (yMin > yMax) throw new DashboardServer.Fail(400, "최소 Y가 최대 Y보다 클 수 없습니다");
        // Only membership matters here, so the level list is left unsorted.
        List<String> dims = onServer(() -> u().server().m_129784_().stream()
                .map(k -> k.m_135782_().toString()).toList());
        long now = System.currentTimeMillis();
        var who = r.actor();
        LandResult res = db(c -> {
            var cur = Claims.byId(c, id).orElse(null);
            // 월드를 바꿀 때만 서버에 올라와 있는 월드인지 확인합니다.
            if (cur != null && !dim.equals(cur.key().dim()) && !dims.contains(dim))
                throw new DashboardServer.Fail(400, "서버에 없는 월드입니다: " + dim);
            return LandService.adminMove(c, id,
                    new ChunkKey(dim, (int) cx, (int) cz),
                    (int) yMin, (int) yMax, who, now);
        });
        // A refused move is answered with status 200 and ok=false, and each LandResult code gets
        // its own message.
        if (!res.ok()) return map("ok", false, "message", switch (res.code()) {
            case NO_CLAIM -> "이미 없어진 부동산입니다";
            case OVERLAP -> "같은 칸의 다른 부동산과 높이가 겹칩니다";
            case INVALID_RANGE -> "월드나 높이 구간이 올바르지 않습니다";
            default -> "저장하지 못했습니다 (" + res.code() + ")";
        });
        // 새 위치가 바로 판정에 쓰이도록 캐시를 다시 읽어요.
        await(LandCache.reload());
        // The claim exists after a successful move, so the first row is read without a check.
        Map<String, Object> parcel = db(c -> Queries.landOne(c, id)).get(0);
        // The layer count counts both ends: y 64 to 79 gives 79 - 64 + 1 = 16 layers.
        return map("ok", true, "message", "부동산 #" + id + "을(를) " + dim
                + " 청크 " + cx + ", " + cz + " · y " + yMin + "~" + yMax
                + "(" + (yMax - yMin + 1) + "층)로 저장했습니다",
                "parcel", parcel);
    }

    // ---- 이상 징후 ----

    private static Anomalies.Rules rules() {
        var s = UtopiaConfig.SERVER;
        // Minute and hour settings are converted to milliseconds. For example, 10 minutes becomes
        // 600,000 ms and 2 hours becomes 7,200,000 ms.
        return new Anomalies.Rules(
                s.anomalyBigTransferBps.get(), s.anomalyBigTransferMin.get(),
                s.anomalyRepeatCount.get(), s.anomalyRepeatMinutes.get() * 60_000L,
                s.anomalyFlipCount.get(), s.anomalyFlipHours.get() * 3_600_000L,
                s.anomalyJumpMultiplier.get(), s.anomalyJumpMin.get(), s.newbieDailyDiscount.get());
    }

    private static Object anomalies(DashboardServer.Req r) throws Exception {
        // Detection looks back 7 days by default.
        long since = since(r, 7);
        var rules = rules();
        return map("rows", db(c -> Anomalies.detect(c, rules, since)));
    }

    private static Object review(DashboardServer.Req r) throws Exception {
        String key = r.b("key");
        // The key must be 1 to 200 characters long.
        if (key.isEmpty() || key.length() > 200) throw new DashboardServer.Fail(400, "항목을 고르세요");
        long now = System.currentTimeMillis();
        var who = r.actor();
        // The reviewer name and time are stored, and the web audit entry is written after the
        // database task succeeds.
        db(c -> { Anomalies.markReviewed(c, key, who, now); return null; });
        DashboardServer.audit(r, "web.anomaly_review", key, null);
        return map("ok", true);
    }

    // ---- 아이템 & 시장 ----

    /** 메모리 15초 캐시. */
    private static volatile Object itemsCache; private static volatile long itemsCacheAt;
    /** 시세 창 12시간. */
    private static final long ITEMS_WINDOW_MS = 12L * 3_600_000;

    /**
     * The request parameters are not read, so every caller within 15 seconds receives the same
     * result object. The two cache fields are written only after a database task succeeds.
     */
    private static Object items(DashboardServer.Req r) throws Exception {
        long now = System.currentTimeMillis();
        if (itemsCache != null && now - itemsCacheAt < 15_000) return itemsCache;
        long from = now - ITEMS_WINDOW_MS;
        Object out = db(c -> {
            // 품목별 원래 기준가.
            Map<String, Long> raw = new HashMap<>();
            // Raw base prices come from market_items and are sent as "base", with 0 for items that
            // have no row.
            try (var st = c.createStatement();
                 var rs = st.executeQuery("SELECT item_id, base_price FROM market_items")) {
                while (rs.next()) raw.put(rs.getString(1), rs.getLong(2));
            }
            // 창 안의 가격 기록을 품목별로 모아요.
            Map<String, List<Long>> all = new HashMap<>();
            // History prices are collected per item in world-tick order, with rowid breaking ties.
            try (var ps = c.prepareStatement(
                    "SELECT item_id, price FROM market_history WHERE at >= ? ORDER BY item_id, world_tick, rowid")) {
                ps.setLong(1, from);
                try (var rs = ps.executeQuery()) {
                    while (rs.next())
                        all.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getLong(2));
                }
            }
            Map<String, long[]> vol = new HashMap<>();
            try (var ps = c.prepareStatement(
                    "SELECT item_id, side, SUM(qty) FROM market_trades WHERE at >= ? GROUP BY item_id, side")) {
                ps.setLong(1, from);
                try (var rs = ps.executeQuery()) {
                    while (rs.next()) {
                        var v = vol.computeIfAbsent(rs.getString(1), k -> new long[2]);
                        // Slot 0 counts BUY quantity, and slot 1 counts every other side.
                        v["BUY".equals(rs.getString(2)) ? 0 : 1] += rs.getLong(3);
                    }
                }
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            // 선행가는 창 바로 직전의 마지막 행이에요.
            try (var start = c.prepareStatement(
                    "SELECT price FROM market_history WHERE item_id = ? AND at < ? ORDER BY at DESC LIMIT 1")) {
            // A single prepared statement is reused for every item's lead-in price.
            for (MarketItem it : Market.all(c)) {
                String id = it.itemId();
                List<Long> pts = new ArrayList<>(all.getOrDefault(id, List.of()));
                start.setString(1, id); start.setLong(2, from);
                // The last price before the window is put in front and the live price is appended
                // at the end. An item with no history in the window still has at least one point.
                try (var rs = start.executeQuery()) { if (rs.next()) pts.add(0, rs.getLong(1)); }
                pts.add(it.price());
                // change_bps compares against this first point. From 1,000 to 1,100 is
                // (100*10,000)/1,000 = 1,000 bps. A first price of 0 gives 0.
                long first = pts.get(0);
                // 스파크라인은 16점으로 솎아요. 양 끝은 그대로 보내서 시작점과 현재점을 건너뛰지 않아요.
                List<Long> line = pts;
                if (line.size() > 16) {
                    List<Long> t = new ArrayList<>();
                    // Index i*(size-1)/15 spreads 16 picks across the list. With 31 points that is
                    // 2i: 0, 2, ..., 30.
                    for (int i = 0; i < 16; i++) t.add(line.get(i * (line.size() - 1) / 15));
                    line = t;
                }
                // Items with no trades in the window get zero volumes.
                long[] v = vol.getOrDefault(id, new long[2]);
                rows.add(map("item_id", id, "name", ItemNames.ko(id), "price", it.price(),
                        "base", raw.getOrDefault(id, 0L),
                        "buy_enabled", it.buyEnabled(), "sell_enabled", it.sellEnabled(),
                        "change_bps", first > 0 ? (it.price() - first) * 10_000 / first : 0,
                        "spark", line, "bought", v[0], "sold", v[1], "volume", v[0] + v[1],
                        "category", MarketDefaults.category(id)));
            }
            }
            return map("rows", rows, "windowHours", 12);
        });
        itemsCache = out; itemsCacheAt = now;
        return out;
    }

    private static Object item(DashboardServer.Req r) throws Exception {
        String id = r.q("id");
        // 상한은 설정의 기록 보관 일수.
        int cap = UtopiaConfig.SERVER.historyDays.get() * 1440;
        long spanMs = periodMs(r, 1.0 / 24);
        // The default window of 1/24 day is 3,600,000 ms, which is 60 minutes. Short windows round
        // up to at least 10 minutes, long ones stop at the cap, and 0 takes the whole cap.
        int range = spanMs == 0 ? cap : (int) Math.max(10, Math.min(cap, Math.round(spanMs / 60_000.0)));
        // chart=1 returns only the chart fields, without item details or trade lists.
        boolean chartOnly = "1".equals(r.q("chart"));
        // since limits traders, trades and movements, with 0 meaning no limit.
        long since = spanMs == 0 ? 0 : System.currentTimeMillis() - spanMs;
        // The current world tick is read before the task. Tick times are later turned into wall
        // times relative to it.
        long tick = WorldClock.now(u().server());
        return db(c -> {
            MarketItem it = Market.get(c, id)
                    .orElseThrow(() -> new DashboardServer.Fail(404, "시장에 없는 품목입니다"));
            MarketCharts.Chart chart = MarketCharts.chartReal(c, id, range,
                    CANDLES, 300, tick, it.price());

            long nowMs = System.currentTimeMillis();
            List<Map<String, Object>> history = new ArrayList<>();
            for (PricePoint p : chart.points())
                history.add(map("at", nowMs - (tick - p.worldTick()) * MS_PER_TICK, "price", p.price()));
            List<Map<String, Object>> candles = new ArrayList<>();
            for (Market.Candle k : chart.candles()) {
                // open이 0인 칸은 종가로 채워요.
                long open = k.open() == 0 && k.close() != 0 ? k.close() : k.open();
                candles.add(map("start", nowMs - (tick - k.startTick()) * MS_PER_TICK,
                        "end", nowMs - (tick - k.endTick()) * MS_PER_TICK,
                        "open", open, "high", k.high(), "low", k.low(), "close", k.close(),
                        "buy", k.buyQty(), "sell", k.sellQty(),
                        "empty", k.empty(),
                        // 가격을 찾지 못한 칸.
                        "noPrice", k.close() == 0));
            }
            // The price line covers exactly range minutes back from now.
            List<Map<String, Object>> prices = pricePoints(c, id, nowMs - range * 60_000L, nowMs);
            if (chartOnly) return map("history", history, "candles", candles,
                    "candleSlots", CANDLES, "now", it.price(), "range", range,
                    "prices", prices);
            return map(
                    "item", map("id", id, "price", it.basePrice(), "rawBase", Market.rawBase(c, id),
                            "stock", it.stock(), "target", it.targetStock(),
                            "buy", it.buyEnabled(), "sell", it.sellEnabled(),
                            "published", it.postedBuy() != null,
                            "buyUnit", it.buyExact().stripTrailingZeros().toPlainString(),
                            "sellUnit", it.sellExact().stripTrailingZeros().toPlainString()),
                    "traders", Queries.itemTraders(c, id, since),
                    "trades", Queries.itemTrades(c, id, since, 200),
                    "movements", Queries.itemMovements(c, id, since, 100),
                    "history", history, "candles", candles, "candleSlots", CANDLES,
                    "prices", prices, "now", it.price(), "range", range,
                    "name", ItemNames.ko(id), "category", MarketDefaults.category(id));
        });
    }

    /** 창 안의 가격 점. 창 직전의 가격을 시작점으로 두고, 점이 많으면 {@link #PRICE_POINTS}개 안팎으로 솎아요. */
    private static List<Map<String, Object>> pricePoints(Connection c, String id, long since, long now)
            throws SQLException {
        // The third slot is 1 only for the lead-in row.
        List<long[]> rows = new ArrayList<>(); // { at, price, startFlag }
        // 선행가는 창 바로 직전의 마지막 행.
        try (var ps = c.prepareStatement(
                "SELECT price FROM market_history WHERE item_id = ? AND at < ? ORDER BY at DESC, rowid DESC LIMIT 1")) {
            ps.setString(1, id); ps.setLong(2, since);
            // The lead-in price is placed at the window start time, so the line begins at the edge
            // of the window.
            try (var rs = ps.executeQuery()) { if (rs.next()) rows.add(new long[]{since, rs.getLong(1), 1}); }
        }
        try (var ps = c.prepareStatement(
                // 같은 시각에 기록된 행은 rowid 순서로 봅니다.
                "SELECT at, price FROM market_history WHERE item_id = ? AND at BETWEEN ? AND ? ORDER BY at, rowid")) {
            ps.setString(1, id); ps.setLong(2, since); ps.setLong(3, now);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A price equal to the previous kept price, the lead-in included, is skipped,
                    // so only changes are stored.
                    if (!rows.isEmpty() && rows.get(rows.size() - 1)[1] == rs.getLong(2)) continue; // 같은 가격이 이어지면 한 번만
                    rows.add(new long[]{rs.getLong(1), rs.getLong(2), 0});
                }
            }
        }
        int n = rows.size();
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // 점이 많으면 표시칸 경계마다 하나씩만 남기고, 양 끝은 늘 남겨요.
            if (n > PRICE_POINTS && i != 0 && i != n - 1 && (long) i * PRICE_POINTS / n == (long) (i + 1) * PRICE_POINTS / n) continue;
            out.add(map("at", rows.get(i)[0], "price", rows.get(i)[1], "start", rows.get(i)[2] == 1));
        }
        return out;
    }

    private static Object adjustItem(DashboardServer.Req r) throws Exception {
        String id = r.b("id");
        String action = r.b("action");
        // A missing value defaults to -1, which the base action rejects.
        long value = r.bLong("value", -1);
        // The world tick and time are read before the transaction, so the snapshot and audit row
        // use them.
        long worldTick = WorldClock.now(u().server());
        long now = System.currentTimeMillis();
        var who = r.actor();

        // 변경과 감사 행을 한 트랜잭션에 넣고, 채널 갱신은 커밋 뒤에만 보냅니다.
        String detail = db(c -> Tx.run(c, () -> {
            MarketItem it = Market.get(c, id)
                    .orElseThrow(() -> new DashboardServer.Fail(404, "시장에 없는 품목입니다"));
            String d = switch (action) {
                case "base" -> {
                    if (value < 1) throw new DashboardServer.Fail(400, "기준가는 1원 이상이어야 합니다");
                    long before = Market.rawBase(c, id);
                    Market.setBase(c, id, value);
                    yield "base " + before + " -> " + value;
                }
                case "buy" -> {
                    // The buy and sell actions flip the current flag and leave the other one as
                    // stored.
                    Market.setEnabled(c, id, !it.buyEnabled(), it.sellEnabled());
                    yield "buyEnabled -> " + !it.buyEnabled();
                }
                case "sell" -> {
                    Market.setEnabled(c, id, it.buyEnabled(), !it.sellEnabled());
                    yield "sellEnabled -> " + !it.sellEnabled();
                }
                case "stock" -> {
                    Market.resetStock(c, id);
                    // The detail records the old stock and the target it was reset to.
                    yield "stock " + it.stock() + " -> " + it.targetStock();
                }
                case "reanchor" -> {
                    // Only items with a posted buy price can be reset.
                    if (it.postedBuy() == null)
                        throw new DashboardServer.Fail(400, "일반 게시 가격을 사용하는 품목만 재설정할 수 있습니다");
                    PublishedMarket.reset(c, id, now);
                    Market.snapshotChanged(c, now, worldTick);
                    yield "게시 가격 및 관측 시작점 재설정";
                }
                default -> throw new DashboardServer.Fail(400, "없는 기능입니다");
            };
            // The audit row includes the client address after the detail text.
            AuditLog.record(c, now, null, who, "market.admin", id,
                    d + " ip=" + r.ip);
            return d;
        }));
        // MarketSync.broadcast runs on the server thread after db returns.
        onServer(() -> { MarketSync.broadcast(id); return null; });
        return map("ok", true, "message", "저장했습니다 (" + detail + ")");
    }

    // ---- 채팅 & 감사 ----

    private static Object chat(DashboardServer.Req r) throws Exception {
        int size = r.qInt("size", 100, 1, 500);
        int page = r.qInt("page", 0, 0, 100000);
        String player = r.q("player"), text = r.q("q");
        // One row beyond size is fetched, as in the ledger list, so the page can see whether more
        // rows follow.
        return map("rows", db(c -> ChatLog.search(c, player, text, 0, size + 1, page * size)),
                "page", page, "size", size);
    }

    /** 관리자 이름으로 전체 채팅을 보내고, 채팅 기록과 감사 로그에 남겨요. */
    private static Object chatSend(DashboardServer.Req r) throws Exception {
        // The message is stripped first, and then must be 1 to 200 characters long.
        String text = r.b("message").strip();
        if (text.isEmpty()) throw new DashboardServer.Fail(400, "보낼 내용을 입력하세요");
        if (text.length() > 200) throw new DashboardServer.Fail(400, "채팅은 200자까지입니다");
        long now = System.currentTimeMillis();
        UtopiaServer srv = u();
        String who = r.actor();
        // The chat-log name carries the session user, or the fallback "웹" when there is no
        // session.
        String name = "[관리자] " + (r.session == null ? "웹" : r.session.user());

        // The message is logged and audited before it is sent. If the database task fails, nothing
        // is sent.
        db(c -> {
            ChatLog.record(c, now, new UUID(0, 0), name, "ALL", text);
            AuditLog.record(c, now, null, who, "admin.chat", null, text + " ip=" + r.ip);
            return null;
        });
        int online = onServer(() -> {
            // The broadcast shows only the "[관리자] " prefix, formatted GOLD and BOLD, followed by
            // the text in YELLOW. The user name appears only in the chat log.
            Component msg = Component.m_237113_("[관리자] ")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)
                    .m_7220_(Component.m_237113_(text).m_130940_(ChatFormatting.YELLOW));
            srv.server().m_6846_().m_240416_(msg, false);
            // This count is read on the server thread right after sending and becomes the "online"
            // number in the reply.
            return srv.server().m_6846_().m_11309_();
        });
        return map("ok", true, "message", "보냈습니다 (접속 중 " + online + "명)");
    }

    private static Object audit(DashboardServer.Req r) throws Exception {
        int size = r.qInt("size", 100, 1, 500);
        int page = r.qInt("page", 0, 0, 100000);
        String action = r.q("action"), actor = r.q("actor"), text = r.q("q");
        // The action, actor and free-text filters are passed as given. One row beyond size is
        // fetched to show whether another page exists.
        return map("rows", db(c -> Queries.audit(c, action, actor, text, 0, size + 1, page * size)),
                "page", page, "size", size);
    }

    // ---- Chunky ----

    private static Object chunky(DashboardServer.Req r) throws Exception {
        int size = r.qInt("size", 50, 1, 200);
        int page = r.qInt("page", 0, 0, 100000);
        String action = r.q("action");
        // chunky.로 시작하는 감사 행만 보여요.
        if (action == null || !action.startsWith("chunky.")) action = "chunky.";
        String prefix = action;
        List<Map<String, Object>> found =
                db(c -> Queries.audit(c, prefix, "", "", 0, size + 1, page * size));
        List<Map<String, Object>> rows = new ArrayList<>();
        // Only five fields of each audit row are passed on.
        for (Map<String, Object> row : found)
            rows.add(map("id", row.get("id"), "at", row.get("at"),
                    "action", row.get("action"), "target", row.get("target"),
                    "detail", row.get("detail")));
        // 진행 상태는 감사 로그 목록 옆에 같이 보내요.
        var s = ChunkyJobs.status();
        // Each world's progress is copied field by field into a plain map.
        List<Map<String, Object>> worlds = s.worlds().stream().map(w -> map("world", w.world(),
                "enabled", w.enabled(), "targetBlocks", w.targetBlocks(),
                "generatedRadiusBlocks", w.generatedRadiusBlocks(), "doneSectors", w.doneSectors(),
                "completedChunks", w.completedChunks(), "state", w.state())).toList();
        Map<String, Object> status = map("state", s.state(), "installed", s.installed(),
                "enabled", s.enabled(), "online", s.online(), "world", s.world(),
                "sector", s.sector(), "doneSectors", s.doneSectors(),
                "completedChunks", s.completedChunks(), "progress", s.progress(),
                "ratePerSecond", s.ratePerSecond(), "freeGiB", s.freeGiB(),
                "minFreeGiB", s.minFreeGiB(), "radiusBlocks", s.radiusBlocks(),
                "updatedAtMs", s.updatedAtMs(), "message", s.message(), "worlds", worlds);
        return map("status", status, "rows", rows, "page", page, "size", size);
    }

    // ---- 버그/아이디어 ----

    private static Object bugs(DashboardServer.Req r) throws Exception {
        // Only "IDEA", in any letter case, selects ideas. Anything else lists bugs.
        BugKind kind = "IDEA".equalsIgnoreCase(r.q("kind")) ? BugKind.IDEA : BugKind.BUG;
        int page = r.qInt("page", 0, 0, 100000);
        UtopiaServer srv = u();
        return db(c -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            // 31 rows are read from offset page*30, and the extra one shows whether another page
            // exists.
            for (BugReport b : BugReports.list(c, kind, 31, page * 30))
                rows.add(map("id", b.id(), "title", b.title(), "body", b.body(), "at", b.at(),
                        "status", b.status().name(),
                        "reporter", srv.players().byUuid(b.reporter()).map(PlayerInfo::name).orElse("?"),
                        "reviewer", b.reviewer() == null ? "" : srv.players().byUuid(b.reviewer()).map(PlayerInfo::name).orElse("관리자"),
                        "reviewedAt", b.reviewedAt(), "reward", b.reward(),
                        "note", b.note() == null ? "" : b.note(),
                        "hidden", b.hidden()));
            return map("rows", rows, "page", page, "open", BugReports.countOpen(c, kind),
                    "reward", BugService.reward(kind));
        });
    }

    private static Object reviewBug(DashboardServer.Req r) throws Exception {
        long id = r.bLong("id", 0);
        // Boolean.parseBoolean returns true only for "true" in any letter case. Any other value, a
        // missing one included, rejects the report.
        boolean confirm = Boolean.parseBoolean(r.b("confirm"));
        String note = r.b("note");
        // Notes longer than 120 characters are cut, not refused.
        if (note.length() > 120) note = note.substring(0, 120);
        String key = await(BugService.review(null, r.actor(), id, confirm, note));
        DashboardServer.audit(r, "web.bug_review", "#" + id, (confirm ? "confirm" : "reject") + " -> " + key);
        // Success is read from the returned key's ending, either confirmed or rejected.
        return map("ok", key.endsWith("confirmed") || key.endsWith("rejected"), "message", Lang.get(key));
    }

    // ---- 공지 ----

    private static Object announce(DashboardServer.Req r) throws Exception {
        String title = r.b("title"), desc = r.b("desc");
        // 제목이 없으면 message를 제목으로 받아요.
        if (title.isEmpty()) title = r.b("message");
        if (title.isEmpty()) throw new DashboardServer.Fail(400, "제목을 입력하세요");
        if (title.length() > 300 || desc.length() > 600)
            throw new DashboardServer.Fail(400, "글이 너무 깁니다");
        // An empty mode defaults to NOTIFY, and any other mode is passed unchanged to
        // AnnounceService.
        String mode = r.b("mode").isEmpty() ? "NOTIFY" : r.b("mode");
        var who = r.actor();
        // The returned count of online players is put into the reply message.
        int online = await(AnnounceService.send(null, who, title, desc, mode));
        DashboardServer.audit(r, "web.announce", mode, title + " | " + desc);
        return map("ok", true, "message", "공표를 보냈습니다 (접속 중 " + online + "명)");
    }

    // ---- 재시작 ----

    private static Object restartStatus() throws Exception {
        var s = UtopiaConfig.SERVER;
        // Restart state from RestartService is read on the server thread, together with the
        // restart settings.
        return onServer(() -> map("presets", s.restartPresets.get(), "defaultSeconds", s.restartDefaultSeconds.get(),
                "left", RestartService.secondsLeft(), "reason", RestartService.reason(),
                "defaultReason", s.restartDefaultReason.get(), "freezeAt", s.restartFreezeAt.get()));
    }

    /** 예약 재시작을 걸거나 취소해요. */
    private static Object restart(DashboardServer.Req r) throws Exception {
        String who = r.actor();
        // Only the exact value "true" cancels. The reply reports whether there was a scheduled
        // restart to cancel.
        if ("true".equals(r.b("cancel"))) {
            boolean ok = onServer(() -> RestartService.cancel(u().server(), who));
            return map("ok", ok, "message", ok ? "재시작을 취소했습니다" : "예정된 재시작이 없습니다");
        }
        int sec;
        // The seconds value is stripped and must parse as an int. Anything else gives 400.
        try { sec = Integer.parseInt(r.b("seconds").strip()); }
        catch (NumberFormatException e) { throw new DashboardServer.Fail(400, "초를 숫자로 입력하세요"); }
        // The accepted range is 5 to 3600 seconds, both included.
        if (sec < 5 || sec > 3600) throw new DashboardServer.Fail(400, "5초 ~ 3600초 사이로 입력하세요");
        String reason = r.b("reason");
        // The restart is scheduled on the server thread, and an empty reason is passed on as-is.
        onServer(() -> { RestartService.start(u().server(), sec, reason, who); return null; });
        return map("ok", true, "message", sec + "초 뒤 재시작합니다");
    }
}
