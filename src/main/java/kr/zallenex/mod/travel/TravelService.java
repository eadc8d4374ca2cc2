package kr.zallenex.mod.travel;

import java.sql.Connection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.core.money.TransferResult;
import kr.zallenex.core.travel.Pos;
import kr.zallenex.core.travel.Travel;
import kr.zallenex.mod.command.Msg;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.net.SyncBalancePacket;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * 이동 서비스 — DB는 비동기, 텔레포트는 서버 스레드에서.
 */
public final class TravelService {

    /** uuid → 마지막 이동 완료 시각(ms) — 쿨다운 추적. 메모리 한정. */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    /** uuid → 무적 종료 시각(ms) — 이동 후 짧은 보호 창. */
    private static final Map<UUID, Long> SHIELD = new ConcurrentHashMap<>();

    /** 기본 집 이름. */
    public static final String DEFAULT_HOME = "집";

    /** target uuid → (requester uuid, 만료시각ms). 60초 만료. */
    private static final Map<UUID, Map.Entry<UUID, Long>> TPA = new ConcurrentHashMap<>();

    /** uuid → 마지막으로 피해를 입은 시각(ms) — 전투 중 이동 금지용. */
    private static final Map<UUID, Long> HURT = new ConcurrentHashMap<>();

    private TravelService() {
    }

    /** 현재 위치 → 이동 좌표. */
    public static Pos here(ServerPlayer p) {
        return new Pos(p.m_9236_().m_46472_().m_135782_().toString(),
                p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_());
    }

    /** 서버 스레드에서 차원 간 텔레포트. DB 스레드에서 부르지 말 것. */
    private static boolean teleport(ServerPlayer p, Pos pos) {
        // An unresolved dimension key returns false before any cooldown or shield is recorded, so
        // the player may retry at once.
        ServerLevel lv = p.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(pos.dim())));
        if (lv == null) return false;
        p.m_8999_(lv, pos.x(), pos.y(), pos.z(), pos.yaw(), pos.pitch());
        // 실제로 순간이동이 완료됐을 때만 쿨다운 + 무적을 건다.
        long now = System.currentTimeMillis();
        // Cooldown starts only on a completed teleport, so failed lookups, other-dimension results
        // and unpaid fees never start it.
        LAST.put(p.m_20148_(), now);
        int ms = UtopiaConfig.SERVER.travelInvulnerableMs.get();
        // A shield length of zero or less disables both the shield and the fall-distance reset.
        if (ms > 0) {
            SHIELD.put(p.m_20148_(), now + ms);
            // 낙하 거리를 초기화한다.
            p.f_19789_ = 0;
        }
        return true;
    }

    // ---- 무적 창 ----

    /** 이 플레이어가 아직 무적 창 안인가. 만료된 항목은 즉석에서 치운다. */
    public static boolean shielded(UUID uuid) {
        Long until = SHIELD.get(uuid);
        if (until == null) return false;
        if (System.currentTimeMillis() < until) return true;
        // The two-argument remove drops only this expired value, so a newer shield stored
        // meanwhile survives.
        SHIELD.remove(uuid, until);
        return false;
    }

    /** 쿨다운 메시지 키 또는 null(통과). */
    private static String cooldown(ServerPlayer p) {
        Long last = LAST.get(p.m_20148_());
        // With a 5 second cooldown, a teleport at time t blocks further travel until t + 5000 ms.
        return last != null && System.currentTimeMillis() - last < UtopiaConfig.SERVER.travelCooldownSec.get() * 1000L
                ? "utopia.travel.cooldown" : null;
    }

    /** 전투 태그 갱신 — 피해를 입은 시각을 기록한다. */
    public static void hurt(UUID uuid) {
        HURT.put(uuid, System.currentTimeMillis());
    }

    /** 전투 태그 즉시 해제 — 리스폰 직후처럼 이 유예가 의미 없는 순간 */
    public static void clearHurt(UUID uuid) {
        HURT.remove(uuid);
    }

    /** 전투 중이면 메시지 키 또는 null(통과). */
    private static String combat(ServerPlayer p) {
        Long at = HURT.get(p.m_20148_());
        if (at == null) return null;
        if (System.currentTimeMillis() - at < UtopiaConfig.SERVER.travelCombatBlockSec.get() * 1000L) {
            return "utopia.travel.in_combat";
        }
        // The conditional remove keeps a newer hurt time recorded by another thread.
        HURT.remove(p.m_20148_(), at); // 만료된 항목을 치운다
        return null;
    }

    /** 플레이어의 현재 차원 키 — 같은 차원 판정용 문자열 비교. */
    private static String dim(ServerPlayer p) {
        return p.m_9236_().m_46472_().m_135782_().toString();
    }

    private interface Lookup {
        Optional<Pos> find(Connection c) throws Exception;
    }

    /**
     * 이동 명령의 공용 경로: 쿨다운·전투 확인(서버) → DB에서 좌표 조회 + 요금 차감(DB 스레드) →
     * 잔액 동기화 + 텔레포트(서버 스레드).
     */
    private static CompletableFuture<String> payAndGo(ServerPlayer p, Fees.Kind fee, String reason, Lookup lookup) {
        // Cooldown is checked before combat, so a player under both sees only the cooldown key.
        String cd = cooldown(p);
        if (cd == null) cd = combat(p);
        if (cd != null) return CompletableFuture.completedFuture(cd);
        UtopiaServer u = UtopiaServer.get();
        // This is taken on the server thread so the account lookup and the ledger transfer share
        // one timestamp.
        long now = System.currentTimeMillis();
        // The current dimension is read here because the player must not be touched from the DB
        // thread.
        String from = dim(p);
        return u.db().submit(c -> {
            Optional<Pos> pos = lookup.find(c);
            // The result is {message key, Pos, balance}, and a non-null key means nothing is
            // teleported.
            if (pos.isEmpty()) return new Object[]{"utopia.travel.not_found", null, 0L};
            if (!pos.get().dim().equals(from)) return new Object[]{"utopia.travel.other_dimension", null, 0L};
            long acc = Accounts.playerAccount(c, p.m_20148_(), now);
            // A null fee kind, as used by spawn, costs nothing and skips the transfer.
            long cost = fee == null ? 0L : Fees.charge(c, fee, p.m_20148_());
            if (cost > 0) {
                TransferResult r = Ledger.transfer(c, acc, Accounts.system(c, AccountType.TREASURY),
                        cost, reason, null, p.m_20148_(), null, now);
                // The fee is taken before teleporting, and a failed transfer stops the move here.
                if (!r.ok()) return new Object[]{"utopia.travel.no_money", null, 0L};
            }
            return new Object[]{null, pos.get(), Accounts.balance(c, acc)};
        }).thenApplyAsync(r -> { // 서버 스레드에서 텔레포트
            if (r[0] != null) return (String) r[0];
            UtopiaNet.sendTo(p, new SyncBalancePacket((long) r[2]));
            return teleport(p, (Pos) r[1]) ? "utopia.travel.done" : "utopia.travel.not_found";
        }, u.server());
    }

    public static CompletableFuture<String> home(ServerPlayer p, String name) {
        return payAndGo(p, Fees.Kind.HOME, "travel.home",
                c -> Travel.home(c, p.m_20148_(), name));
    }

    public static CompletableFuture<String> warp(ServerPlayer p, String name) {
        return payAndGo(p, Fees.Kind.WARP, "travel.warp",
                c -> Travel.warp(c, name));
    }

    /** 오버월드 스폰으로 이동 — 오버월드의 스폰 지점을 좌표로 조립. */
    public static CompletableFuture<String> spawn(ServerPlayer p) {
        var ow = p.m_20194_().m_129783_();
        var sp = ow.m_220360_();
        // Adding 0.5 to x and z puts the player in the centre of the spawn block.
        Pos pos = new Pos(ow.m_46472_().m_135782_().toString(),
                sp.m_123341_() + 0.5, sp.m_123342_(), sp.m_123343_() + 0.5, 0f, 0f);
        return payAndGo(p, null, "travel.spawn", c -> Optional.of(pos));
    }

    // ---- 집 관리 ----

    /** 현재 위치를 name 이름의 집으로 저장(덮어쓰기). 추가일 때만 maxHomes 한도 확인. */
    public static CompletableFuture<String> setHome(ServerPlayer p, String name) {
        UtopiaServer u = UtopiaServer.get();
        Pos pos = here(p);
        int max = UtopiaConfig.SERVER.maxHomes.get();
        return u.db().submit(c -> {
            var homes = Travel.homes(c, p.m_20148_());
            // Overwriting an existing name never counts toward the limit. With max 3 and three
            // homes, a new name is refused but an existing one is saved.
            if (!homes.containsKey(name) && homes.size() >= max) return "utopia.travel.home_limit";
            Travel.setHome(c, p.m_20148_(), name, pos);
            return "utopia.travel.home_set";
        });
    }

    /** 집 삭제 — 없던 이름이면 not_found. */
    public static CompletableFuture<String> deleteHome(ServerPlayer p, String name) {
        return UtopiaServer.get().db().submit(c ->
                Travel.deleteHome(c, p.m_20148_(), name)
                        ? "utopia.travel.home_deleted" : "utopia.travel.not_found");
    }

    /**
     * 집 개명 — 전용 메시지 키(home_rename_*)를 쓴다.
     * 빈/긴 이름은 DB에 닿기 전에 문구 키를 정한다.
     */
    public static CompletableFuture<String> renameHome(ServerPlayer p, String oldName, String newName) {
        // A null name is treated as empty, and surrounding whitespace is ignored for both names.
        String old = oldName == null ? "" : oldName.strip();
        String next = newName == null ? "" : newName.strip();
        if (next.isEmpty()) {
            return CompletableFuture.completedFuture("utopia.travel.home_name_empty");
        }
        // The 64 character limit is checked before any DB work, though the DB result can still
        // report NAME_TOO_LONG.
        if (next.length() > Travel.MAX_HOME_NAME_LENGTH) {
            return CompletableFuture.completedFuture("utopia.travel.home_name_too_long");
        }
        return UtopiaServer.get().db().submit(c -> switch (Travel.renameHome(c, p.m_20148_(), old, next)) {
            case RENAMED -> "utopia.travel.home_rename_done";
            case NOT_FOUND -> "utopia.travel.home_rename_not_found";
            case NAME_TAKEN -> "utopia.travel.home_name_taken";
            case NAME_TOO_LONG -> "utopia.travel.home_name_too_long";
        });
    }

    // ---- 요청 이동 ----

    /** 이동 요청을 걸고 결과 문구 키를 돌려준다. 요청은 60초 뒤 만료. 자기 자신은 거절. */
    public static String request(ServerPlayer from, ServerPlayer to) {
        if (from.m_20148_().equals(to.m_20148_())) return "utopia.travel.self";
        String blocked = combat(from);
        if (blocked != null) return blocked; // 교전 중엔 요청 자체를 안 받아 준다(수락 때 한 번 더 막힘)
        if (!dim(from).equals(dim(to))) return "utopia.travel.tpa_other_dimension";
        // Each target holds only one request, so a new request replaces any earlier one.
        TPA.put(to.m_20148_(), Map.entry(from.m_20148_(), System.currentTimeMillis() + 60_000L));
        // The fee named is the one the requester would pay now (it depends on the fee mode).
        UtopiaServer.get().db().submit(c -> Fees.charge(c, Fees.Kind.TPA, from.m_20148_())).thenAcceptAsync(fee ->
        to.m_213846_(Msg.prefix().m_7220_(Component.m_237110_("utopia.travel.tpa_incoming",
                new Object[]{from.m_36316_().getName(), MoneyText.grouped(fee)}))
                .m_130946_(" ")
                .m_7220_(Component.m_237115_("utopia.travel.accept").m_130938_(s ->
                        s.m_131140_(ChatFormatting.GREEN).m_131162_(true)
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/\uC774\uB3D9\uC218\uB77D"))))
                .m_130946_(" ")
                .m_7220_(Component.m_237115_("utopia.travel.deny").m_130938_(s ->
                        s.m_131140_(ChatFormatting.RED).m_131162_(true)
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/\uC774\uB3D9\uAC70\uC808"))))),
                from.f_8924_);
        return "utopia.travel.tpa_sent";
    }

    /** target에게 걸린 유효한 요청의 요청자(없거나 만료면 empty). */
    public static Optional<UUID> pendingFrom(UUID target) {
        Map.Entry<UUID, Long> e = TPA.get(target);
        // An expired entry is left in the map here and is only removed by accept or deny.
        if (e == null || e.getValue() < System.currentTimeMillis()) return Optional.empty();
        return Optional.of(e.getKey());
    }

    /** 수락 — 만료된 요청이면 없음 처리. 요금은 요청자가 (유료). 결과를 양쪽에 알린다. */
    public static CompletableFuture<String> accept(ServerPlayer target) {
        Optional<UUID> from = pendingFrom(target.m_20148_());
        // The request is removed before any check, so expired requests and requests from offline
        // requesters are used up as well.
        TPA.remove(target.m_20148_()); // 요청은 1회용(결과 불문)
        if (from.isEmpty()) return CompletableFuture.completedFuture("utopia.travel.no_request");
        var requester = target.m_20194_().m_6846_().m_11259_(from.get());
        // A requester who has gone offline is reported as having no request.
        if (requester == null) return CompletableFuture.completedFuture("utopia.travel.no_request");
        // The destination is the target's position at accept time, not at request time.
        Pos pos = here(target);
        // Cooldown, combat and fee all apply to the requester, not to the accepting target.
        return payAndGo(requester, Fees.Kind.TPA, "travel.tpa", c -> Optional.of(pos))
                .thenApply(r -> {
                    // The requester gets the raw result, and the target gets the mapped key
                    // returned below.
                    requester.m_213846_(Msg.line(r, r.equals("utopia.travel.done")
                            ? ChatFormatting.GREEN : ChatFormatting.RED));
                    return switch (r) {
                        case "utopia.travel.done" -> "utopia.travel.tpa_accepted"; // 수락자 쪽 안내
                        case "utopia.travel.in_combat" -> "utopia.travel.tpa_in_combat";
                        case "utopia.travel.other_dimension" -> "utopia.travel.tpa_other_dimension";
                        default -> r; // no_money / not_found 등 — 요청자가 못 간 이유를 수락자도 안다
                    };
                });
    }

    /** 거절 — 요청 파기 + 요청자에게 알림. */
    public static String deny(ServerPlayer target) {
        Optional<UUID> from = pendingFrom(target.m_20148_());
        TPA.remove(target.m_20148_());
        from.map(f -> target.m_20194_().m_6846_().m_11259_(f)).ifPresent(r ->
                r.m_213846_(Msg.line("utopia.travel.tpa_denied", ChatFormatting.RED,
                        target.m_36316_().getName())));
        // An expired request still gets removed, but the reply is no_request and nobody is
        // notified.
        return from.isPresent() ? "utopia.travel.tpa_deny_done" : "utopia.travel.no_request";
    }
}
