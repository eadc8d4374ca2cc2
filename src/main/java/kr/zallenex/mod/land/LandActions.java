/*
 * Runs a player's land and party changes against the database and then brings the in-memory land
 * cache and the player's client up to date. Each action builds its work as a lambda and hands it
 * to u.db().submit. Inside that one call it does the change, writes an audit record if the change
 * succeeded, and reads any balance it needs. On success, LandCache.reload() is chained next. The
 * last steps run on the server executor passed to the *Async stages: balance packets, seller
 * notifications and party refreshes. Extend quotes live in a static per-player map, valid for one
 * minute, and leave it when taken, when the player logs out or when the server stops.
 */
package kr.zallenex.mod.land;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.bank.Bank;
import kr.zallenex.core.db.Kv;
import kr.zallenex.core.db.Tx;
import kr.zallenex.core.land.ChunkKey;
import kr.zallenex.core.land.ClaimInfo;
import kr.zallenex.core.land.Claims;
import kr.zallenex.core.land.LandResult;
import kr.zallenex.core.land.LandRules;
import kr.zallenex.core.land.LandService;
import kr.zallenex.core.land.OwnerType;
import kr.zallenex.core.land.TrustLevel;
import kr.zallenex.core.market.LandTax;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.core.party.Parties;
import kr.zallenex.core.party.Party;
import kr.zallenex.core.party.PartyResult;
import kr.zallenex.core.time.WorldTime;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.EconomyEvents;
import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.economy.NotificationService;
import kr.zallenex.mod.net.PartyPackets;
import kr.zallenex.mod.net.SyncBalancePacket;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.server.WorldClock;

import net.minecraft.Util;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 토지 변경 작업의 공통 수행기. 서버 스레드가 진입점 — 실행과 캐시 재로딩과 결과 문구를 여기서 맞춘다. */
@Mod.EventBusSubscriber(modid = "utopia")
public final class LandActions {
    /**
     * Passed to Parties.invite together with the millisecond timestamp now; 600_000 ms is ten
     * minutes.
     */
    private static final long PARTY_INVITE_TTL = 600_000L;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private LandActions() {
    }

    /** 토지 결과의 번역 키. */
    public static String key(final LandResult r) {
        // payTax builds TAX_ARREARS with price -1 as a marker when there was nothing to pay, so
        // this pair is routed to its own key rather than the generic one.
        if (r.code() == LandResult.Code.TAX_ARREARS && r.price() < 0) {
            return "utopia.land.result.no_arrears"; // 납부할 것이 없을 때만 쓰는 번역 문구
        }
        // Any other code maps by name, e.g. INSUFFICIENT_FUNDS becomes
        // "utopia.land.result.insufficient_funds"; Locale.ROOT keeps the lowercasing the same
        // whatever the server's default locale is.
        return "utopia.land.result." + r.code().name().toLowerCase(Locale.ROOT);
    }

    /**
     * Same derivation as the land key, under the "utopia.party.result." prefix.
     */
    public static String key(final PartyResult r) {
        return "utopia.party.result." + r.code().name().toLowerCase(Locale.ROOT);
    }

    /** 설정에서 읽은 토지 정책 값. */
    public static LandRules rules(final long worldDay, final boolean firstLandFree) {
        // Config values are read at call time; callers invoke this inside their database lambdas,
        // so the values used are those current when the work runs. Only the world day and the
        // free-first-land flag come from the caller.
        final UtopiaConfig.Server c = UtopiaConfig.SERVER;
        return new LandRules(LandPolicy.pricing(), c.landMaxChunks.get(), worldDay, firstLandFree,
                c.landSaleFeePercent.get(), c.landNationBuybackPercent.get());
    }

    /** 차원의 높이 경계(최저 y ~ 최고 y). */
    public static LandService.Bounds bounds(final Level level) {
        // The top is the level's value minus one, so the pair reads as an inclusive y range.
        return new LandService.Bounds(level.m_141937_(), level.m_151558_() - 1);
    }

    /** 차원 키로 경계를 구한다. 차원이 내려가 있으면 null — 경계를 구할 길이 없으니 거래도 막는다. */
    private static LandService.Bounds bounds(final UtopiaServer u, final String dim) {
        // An unloaded or unknown dimension gives a null level here, which callers turn into
        // OUT_OF_RANGE before any database work is queued.
        final ServerLevel level = u.server().m_129880_(
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dim)));
        return level == null ? null : bounds(level);
    }

    /**
     * Already completed, so callers that bail out early still return a future their callers can
     * chain on.
     */
    private static CompletableFuture<LandResult> outOfRange() {
        return CompletableFuture.completedFuture(LandResult.of(LandResult.Code.OUT_OF_RANGE));
    }

    /**
     * Carries the result, the buyer's balance read in the same database call after the purchase,
     * and the claim as it stood before (null for unclaimed ground) so finishPurchase can tell the
     * previous owner.
     */
    private record Purchase(LandResult result, long balance, ClaimInfo formerOwner) {
    }

    /**
     * Body handed to change(); it runs inside the database call with that call's connection.
     */
    @FunctionalInterface
    public interface LandOp {
        LandResult run(Connection c) throws Exception;
    }

    /**
     * now is taken once on the calling thread in party(), so the operation and its audit record
     * share one timestamp.
     */
    @FunctionalInterface
    public interface PartyOp {
        PartyResult run(Connection c, long now) throws Exception;
    }

    /** 청크를 산다 — 개인 또는 파티 명의로. */
    public static CompletableFuture<LandResult> buy(final ServerPlayer p, final ChunkKey k, final int y,
            final boolean asParty) {
        final UtopiaServer u = UtopiaServer.get();
        final LandService.Bounds bounds = bounds(u, k.dim());
        if (bounds == null) {
            return outOfRange();
        }
        // Null means a personal purchase. A party purchase by a player with no cached party passes
        // -1 instead of null, so LandService.buy still treats it as a party buy and the first-land
        // discount cannot apply.
        final Long partyId = asParty ? LandCache.partyOf(p.m_20148_()).orElse(-1L) : null;
        // Timestamp and world day are fixed on the calling thread before the work is queued.
        final long now = System.currentTimeMillis();
        final long worldDay = WorldTime.day(WorldClock.now(u.server()));
        final CompletableFuture<Purchase> purchase = u.db().submit(c -> {
            /* 첫 토지 무료 — 플레이어 개인의 개인 토지 신규 추가에만 적용(파티 첫 토지는 유료). */
            final ClaimInfo before = Claims.at(c, k, y).orElse(null);
            // Free only when the config allows it, the buy is personal, nothing is claimed at (k,
            // y) yet, and the "firstland:" entry still reads its default 0. Once it holds a
            // nonzero time, later buys fail this test.
            final boolean free = UtopiaConfig.SERVER.firstLandFree.get() && partyId == null
                    && before == null
                    && Kv.getLong(c, "firstland:" + p.m_20148_(), 0L) == 0L;
            final LandRules rules = rules(worldDay, free);
            final LandResult r = LandService.buy(c, k, y, bounds, p.m_20148_(), partyId, rules, now);
            if (r.ok() && free) {
                Kv.setLong(c, "firstland:" + p.m_20148_(), now);   // 첫 토지 무료를 쓴 시각을 남겨 다시 쓰지 못하게 한다
            }
            if (r.ok()) {
                // The audit target is the new claim's ref read back by claimId, or the chunk key
                // if that lookup finds nothing; the detail is the price charged.
                AuditLog.record(c, now, p.m_20148_(), p.m_36316_().getName(), "land.buy",
                        Claims.byId(c, r.claimId()).map(ci -> ci.ref().toString()).orElse(k.toString()),
                        String.valueOf(r.price()));
            }
            // Read after LandService.buy on the same connection, so the balance already reflects
            // the charge.
            return new Purchase(r, Accounts.balance(c, Accounts.playerAccount(c, p.m_20148_(), now)), before);
        });
        return finishPurchase(p, k, purchase);
    }

    /** 확인한 매물을 그대로 산다. */
    public static CompletableFuture<LandResult> buyListed(final ServerPlayer p, final ClaimInfo offered) {
        final UtopiaServer u = UtopiaServer.get();
        final long now = System.currentTimeMillis();
        final long worldDay = WorldTime.day(WorldClock.now(u.server()));
        final CompletableFuture<Purchase> purchase = u.db().submit(c -> {
            // A listed purchase is never personal-party and never free: partyId is null and
            // firstLandFree is false. The confirmed snapshot offered is passed so LandService can
            // work from what the player saw.
            final LandResult r = LandService.buyListed(c, offered, p.m_20148_(), null,
                    rules(worldDay, false), now);
            if (r.ok()) {
                AuditLog.record(c, now, p.m_20148_(), p.m_36316_().getName(), "land.buy",
                        offered.ref().toString(), String.valueOf(r.price()));
            }
            // The seller notification later uses this confirmed snapshot, not a fresh read.
            return new Purchase(r, Accounts.balance(c, Accounts.playerAccount(c, p.m_20148_(), now)), offered);
        });
        return finishPurchase(p, offered.key(), purchase);
    }

    private static CompletableFuture<LandResult> finishPurchase(final ServerPlayer p, final ChunkKey k,
            final CompletableFuture<Purchase> purchase) {
        final UtopiaServer u = UtopiaServer.get();
        // The cache is reloaded only on success, and the follow-up stage waits for it.
        // Notifications and packets therefore run on the server executor after the cache shows the
        // new owner.
        return purchase.thenComposeAsync(res -> res.result().ok()
                        ? LandCache.reload().thenApply(v -> res) : CompletableFuture.completedFuture(res),
                u.server()).thenApplyAsync(res -> {
            final LandResult r = res.result();
            if (r.ok()) {
                UtopiaNet.sendTo(p, new SyncBalancePacket(res.balance()));
                final ClaimInfo before = res.formerOwner();
                // The parses below require ownerId to hold a UUID string for PLAYER owners and a
                // numeric id for PARTY owners; any other owner type gets no follow-up.
                if (before != null && before.ownerType() == OwnerType.PLAYER) {
                    final UUID seller = UUID.fromString(before.ownerId());
                    EconomyEvents.refresh(seller);
                    // Arguments are buyer name, price and a location text; chunk 3,-5 with a claim
                    // from y60 to y80 reads "3,-5 y60~80".
                    NotificationService.notify(seller, "land.sold", List.of(p.m_36316_().getName(),
                            String.valueOf(r.price()),
                            k.cx() + "," + k.cz() + " y" + before.yMin() + "~" + before.yMax()));
                } else if (before != null && before.ownerType() == OwnerType.PARTY) {
                    PartyPackets.refreshParty(Long.parseLong(before.ownerId()));
                }
            }
            return r;
        }, u.server());
    }

    /** 체납 토지세를 낸다 — 풀려난 땅은 알림으로 알린다. */
    public static CompletableFuture<LandResult> payTax(final ServerPlayer p) {
        final UtopiaServer u = UtopiaServer.get();
        final long now = System.currentTimeMillis();
        return u.db().submit(c -> {
            // Arrears are read before paying so the result can tell "nothing was owed" apart from
            // "paid in full".
            final long before = LandTax.arrears(c, OwnerType.PLAYER, p.m_20148_().toString());
            final LandTax.Payment pay = LandTax.pay(c, OwnerType.PLAYER, p.m_20148_().toString(), now);
            final long left = pay.remaining();
            // Audit only when something was owed; the detail reads e.g. "paid=500 left=200", with
            // the released list added only if land was freed.
            if (before > 0) {
                AuditLog.record(c, now, p.m_20148_(), p.m_36316_().getName(),
                        "tax.land_pay", null,
                        "paid=" + pay.paid() + " left=" + left
                                + (pay.released().isEmpty() ? "" : " released=" + pay.released()));
            }
            // The notification is staged inside the database call and delivered later on the
            // server thread.
            final NotificationService.Delivery note = pay.released().isEmpty() ? null
                    : NotificationService.stage(c, p.m_20148_(), now, "tax.land.released",
                    List.of(String.valueOf(pay.released().size())));
            // The array holds the result, the balance and the staged delivery or null. Nothing
            // owed and nothing released gives a NO_CLAIM placeholder. Otherwise left 0 gives OK
            // and any rest gives INSUFFICIENT_FUNDS carrying the amount left, e.g. 700 owed and
            // 500 paid gives 200.
            return new Object[]{before == 0 && pay.released().isEmpty()
                    ? new LandResult(LandResult.Code.NO_CLAIM, 0)
                    : new LandResult(left == 0 ? LandResult.Code.OK : LandResult.Code.INSUFFICIENT_FUNDS, left),
                    Accounts.balance(c, Accounts.playerAccount(c, p.m_20148_(), now)), note};
        }).thenApplyAsync(r -> {
            // r[1] is the boxed balance from Accounts.balance; the cast unboxes it.
            UtopiaNet.sendTo(p, new SyncBalancePacket((long) r[1]));
            if (r[2] instanceof NotificationService.Delivery d) {
                // Runs only when land was released, and is not awaited, so delivery goes ahead
                // before the reload completes.
                LandCache.reload();
                NotificationService.deliver(u, d);
            }
            final LandResult lr = (LandResult) r[0];
            // The placeholder becomes TAX_ARREARS with price -1, which key() maps to the
            // no-arrears text.
            return lr.code() == LandResult.Code.NO_CLAIM
                    ? new LandResult(LandResult.Code.TAX_ARREARS, -1) : lr;
        }, u.server());
    }

    /** 토지 변경 작업의 공통 틀 — 성공하면 감사에 남기고 캐시를 다시 읽는다. */
    public static CompletableFuture<LandResult> change(final ServerPlayer p, final String action,
            final long claimId, final LandOp op) {
        final UtopiaServer u = UtopiaServer.get();
        final long now = System.currentTimeMillis();
        // Resolved from the cache before the operation runs, so a renamed or abandoned claim is
        // logged under its previous ref; an uncached id 42 logs as "#42".
        final String target = LandCache.byId(claimId)
                .map(ci -> ci.ref().toString()).orElse("#" + claimId);
        return u.db().submit(c -> {
            // The operation runs on the database side; a thrown exception completes the returned
            // future exceptionally and writes no audit record.
            final LandResult r = op.run(c);
            if (r.ok()) {
                AuditLog.record(c, now, p.m_20148_(), p.m_36316_().getName(), action, target, null);
            }
            return r;
        }).thenComposeAsync(r -> r.ok()
                ? LandCache.reload().thenApply(v -> r)
                : CompletableFuture.completedFuture(r), u.server());
    }

    /**
     * Thin wrappers over change(): each supplies its audit action name and the LandService call,
     * which receives the acting player's UUID and enforces its own checks.
     */
    public static CompletableFuture<LandResult> setSale(final ServerPlayer p, final long claimId,
            final long price) {
        return change(p, "land.sale", claimId,
                c -> LandService.setSale(c, claimId, p.m_20148_(), price));
    }

    public static CompletableFuture<LandResult> rename(final ServerPlayer p, final long claimId,
            final String name) {
        // rename's timestamp is taken on the calling thread, not inside the database call.
        final long now = System.currentTimeMillis();
        return change(p, "land.rename", claimId,
                c -> LandService.rename(c, claimId, p.m_20148_(), name, now));
    }

    public static CompletableFuture<LandResult> cancelSale(final ServerPlayer p, final long claimId) {
        // The audit action for cancelling a sale is "land.unsale".
        return change(p, "land.unsale", claimId,
                c -> LandService.cancelSale(c, claimId, p.m_20148_()));
    }

    public static CompletableFuture<LandResult> abandon(final ServerPlayer p, final long claimId) {
        return change(p, "land.abandon", claimId,
                c -> LandService.abandon(c, claimId, p.m_20148_()));
    }

    public static CompletableFuture<LandResult> trust(final ServerPlayer p, final long claimId,
            final UUID target, final TrustLevel level) {
        return change(p, "land.trust", claimId,
                c -> LandService.setTrust(c, claimId, p.m_20148_(), target, level));
    }

    public static CompletableFuture<LandResult> toParty(final ServerPlayer p, final long claimId) {
        return change(p, "land.toparty", claimId,
                c -> LandService.toParty(c, claimId, p.m_20148_()));
    }

    public static CompletableFuture<LandResult> extend(final ServerPlayer p, final long claimId,
            final LandService.Side side, final int layers, final long expectedPrice) {
        final UtopiaServer u = UtopiaServer.get();
        // Only the cache is consulted for the dimension and owner type, so a claim missing from
        // the cache reports NO_CLAIM without touching the database.
        final ClaimInfo cached = LandCache.byId(claimId).orElse(null);
        if (cached == null) {
            return CompletableFuture.completedFuture(LandResult.of(LandResult.Code.NO_CLAIM));
        }
        final LandService.Bounds bounds = bounds(u, cached.key().dim());
        if (bounds == null) {
            return outOfRange();
        }
        final long now = System.currentTimeMillis();
        final long worldDay = WorldTime.day(WorldClock.now(u.server()));
        return u.db().submit(c -> {
            // expectedPrice is passed through unchanged; whether it has to match the current price
            // is decided in LandService.extend.
            final LandResult r = LandService.extend(c, claimId, p.m_20148_(), side, layers, bounds,
                    expectedPrice, rules(worldDay, false), now);
            // The balance is read on the same connection after the extension.
            return new Object[]{r, Accounts.balance(c, Accounts.playerAccount(c, p.m_20148_(), now))};
        }).thenComposeAsync(res -> ((LandResult) res[0]).ok()
                        ? LandCache.reload().thenApply(v -> res)
                        : CompletableFuture.completedFuture(res), u.server())
                .thenApplyAsync(res -> {
                    final LandResult r = (LandResult) res[0];
                    if (r.ok()) {
                        UtopiaNet.sendTo(p, new SyncBalancePacket((long) res[1]));
                        EconomyEvents.refresh(p.m_20148_());
                        // The owner type comes from the cached snapshot taken before the
                        // extension.
                        if (cached.ownerType() == OwnerType.PARTY) {
                            PartyPackets.refreshParty(Long.parseLong(cached.ownerId()));
                        }
                    }
                    return r;
                }, u.server());
    }

    /** 잠시 유지되는 확장 견적. */
    public record ExtendOffer(UUID id, LandResult result, LandService.ExtendQuote quote,
            long claimId, LandService.Side side, int layers, long expires) {
    }

    /**
     * Holds one outstanding quote per player UUID. Stores happen in the server-executor stage of
     * quoteExtend.
     */
    private static final Map<UUID, ExtendOffer> EXTEND_QUOTES = new HashMap<>();

    /**
     * Added to Util.m_137550_() when a quote is stored and compared against it in takeExtendQuote.
     */
    private static final long EXTEND_QUOTE_MS = 60_000L;

    public static CompletableFuture<ExtendOffer> quoteExtend(final ServerPlayer p, final long claimId,
            final LandService.Side side, final int layers) {
        final UtopiaServer u = UtopiaServer.get();
        final ClaimInfo cached = LandCache.byId(claimId).orElse(null);
        // Bounds are looked up only when the claim is cached.
        final LandService.Bounds bounds = cached == null ? null
                : bounds(u, cached.key().dim());
        if (cached == null || bounds == null) {
            return CompletableFuture.completedFuture(new ExtendOffer(null,
                    LandResult.of(cached == null ? LandResult.Code.NO_CLAIM
                            : LandResult.Code.OUT_OF_RANGE),
                    null, claimId, side, layers, 0));
        }
        final long worldDay = WorldTime.day(WorldClock.now(u.server()));
        return u.db().submit(c -> {
            // The claim is read again from the database; the cache only told us its dimension.
            final ClaimInfo claim = Claims.byId(c, claimId).orElse(null);
            if (claim == null) {
                return new ExtendOffer(null, LandResult.of(LandResult.Code.NO_CLAIM), null, claimId,
                        side, layers, 0);
            }
            // The first failing check wins, in this order: may not manage, mortgaged, on sale, tax
            // arrears. A claim both on sale and in arrears reports ON_SALE.
            final LandResult.Code blocked =
                    !LandService.canManage(c, claim, p.m_20148_()) ? LandResult.Code.NOT_OWNER
                            : Bank.locked(c, claimId) ? LandResult.Code.MORTGAGED
                            : claim.salePrice() != null ? LandResult.Code.ON_SALE
                            : LandTax.arrears(c, claim.ownerType(), claim.ownerId()) > 0
                            ? LandResult.Code.TAX_ARREARS : null;
            if (blocked != null) {
                return new ExtendOffer(null, LandResult.of(blocked), null, claimId, side, layers, 0);
            }
            final LandService.ExtendQuote q = LandService.quoteExtend(c, claim, side, layers,
                    bounds, rules(worldDay, false));
            // The quote's own code becomes the result code, so a quote that fails its own checks
            // is returned as a failed offer.
            return new ExtendOffer(null, LandResult.of(q.code()), q, claimId, side, layers, 0);
        }).thenApplyAsync(o -> {
            // Failed offers go back as built, with no id, and are not stored.
            if (!o.result().ok()) {
                return o;
            }
            final ExtendOffer offer = new ExtendOffer(UUID.randomUUID(), o.result(), o.quote(),
                    claimId, side, layers, Util.m_137550_() + EXTEND_QUOTE_MS);
            // Replaces any earlier quote for this player, so only the newest quote id can be
            // taken.
            EXTEND_QUOTES.put(p.m_20148_(), offer);
            return offer;
        }, u.server());
    }

    /** 확장 견적을 꺼내고 지운다 — 식별이 다르거나 만료되었으면 null. */
    public static ExtendOffer takeExtendQuote(final ServerPlayer p, final UUID id) {
        final ExtendOffer offer = EXTEND_QUOTES.get(p.m_20148_());
        // A quote is already invalid at the exact millisecond it expires. An expired or mismatched
        // quote is left in the map until it is replaced, the player logs out or the server stops.
        if (offer == null || !id.equals(offer.id()) || offer.expires() <= Util.m_137550_()) {
            return null;
        }
        // Removed on take, so each quote can be used at most once.
        EXTEND_QUOTES.remove(p.m_20148_());
        return offer;
    }

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops the leaving player's pending quote.
        EXTEND_QUOTES.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(final ServerStoppedEvent e) {
        // Static state would otherwise outlive the server instance.
        EXTEND_QUOTES.clear();
    }

    // ── 파티 ──

    public static CompletableFuture<PartyResult> party(final ServerPlayer p, final String action,
            final PartyOp op) {
        final UtopiaServer u = UtopiaServer.get();
        final long now = System.currentTimeMillis();
        // The audit target is the party id as text; the cache is reloaded on success as in
        // change().
        return u.db().submit(c -> {
            final PartyResult r = op.run(c, now);
            if (r.ok()) {
                AuditLog.record(c, now, p.m_20148_(), p.m_36316_().getName(), action,
                        String.valueOf(r.partyId()), null);
            }
            return r;
        }).thenComposeAsync(r -> r.ok()
                ? LandCache.reload().thenApply(v -> r) : CompletableFuture.completedFuture(r), u.server());
    }

    public static CompletableFuture<PartyResult> createParty(final ServerPlayer p, final String name) {
        // Fees.charge runs inside the same database call before Parties.create and its result is
        // passed into it.
        return party(p, "party.create", (c, now) -> Parties.create(c, name, p.m_20148_(), now,
                Fees.charge(c, Fees.Kind.PARTY, p.m_20148_()))).thenApply(r -> {
            if (r.ok()) {
                EconomyEvents.refresh(p.m_20148_()); // 생성 비용이 빠졌으니 잔액 표시를 새로고친다
            }
            return r;
        });
    }

    public static CompletableFuture<PartyResult> invite(final ServerPlayer p, final UUID target) {
        return party(p, "party.invite",
                (c, now) -> Parties.invite(c, p.m_20148_(), target, now, PARTY_INVITE_TTL))
                .thenApply(r -> {
                    if (r.ok()) {
                        // Runs after party() has reloaded the cache, so a new invite's party is
                        // normally found; otherwise the name shows as "?".
                        final String partyName = LandCache.party(r.partyId())
                                .map(Party::name).orElse("?");
                        NotificationService.notify(target, "party.invited",
                                List.of(p.m_36316_().getName(), partyName));
                    }
                    return r;
                });
    }

    public static CompletableFuture<PartyResult> accept(final ServerPlayer p, final long partyId) {
        return party(p, "party.join", (c, now) -> Parties.accept(c, p.m_20148_(), partyId, now));
    }

    public static CompletableFuture<PartyResult> leave(final ServerPlayer p) {
        return party(p, "party.leave", (c, now) -> Parties.leave(c, p.m_20148_(), now));
    }

    public static CompletableFuture<PartyResult> kick(final ServerPlayer p, final UUID target) {
        // kick takes no timestamp, so now goes unused here.
        return party(p, "party.kick", (c, now) -> Parties.kick(c, p.m_20148_(), target));
    }

    public static CompletableFuture<PartyResult> disband(final ServerPlayer p) {
        return party(p, "party.disband", (c, now) -> Parties.disband(c, p.m_20148_(), now));
    }

    // ── 관리자 토지 조작 ──

    /** 서버 토지 보호(protect=true) / 회수(protect=false) — 한 트랜잭션 안에서 처리한다. */
    public static CompletableFuture<LandResult> adminSetServer(final ServerPlayer admin,
            final ChunkKey k, final int y, final boolean protect) {
        final UtopiaServer u = UtopiaServer.get();
        final UUID actor = admin.m_20148_();
        final String name = admin.m_36316_().getName();
        // Tx.run wraps the lookup, the change and the audit record in one transaction.
        return u.db().submit(c -> Tx.run(c, () -> {
            // Unlike the other actions, the timestamp is taken inside the database call.
            final long now = System.currentTimeMillis();
            /* 회수할 때는 기존 클레임 이름을, 없으면 좌표를 감사 대상으로 남긴다. */
            String target = k.toString();
            if (!protect) {
                target = Claims.at(c, k, y).map(ci -> ci.ref().toString()).orElse(k + " y" + y);
            }
            // Protection works on the whole chunk key; reclaiming also needs the y to pick the
            // claim.
            final LandResult r = protect
                    ? LandService.adminProtect(c, k, now) : LandService.adminReclaim(c, k, y);
            if (r.ok()) {
                // The audit detail is an empty string rather than null.
                AuditLog.record(c, now, actor, name, protect
                        ? "land.protect" : "land.reclaim", target, "");
            }
            return r;
        })).thenCompose(r -> r.ok() ? LandCache.reload().thenApply(v -> r)
                : CompletableFuture.completedFuture(r));
    }

    /**
     * Formats an amount through MoneyText.grouped for display.
     */
    public static String price(final long p) {
        return MoneyText.grouped(p);
    }
}
