/*
 * Runs the market's scheduled jobs from Forge server events. On server start it resets the static
 * state, seeds default prices, applies one-time base-price corrections guarded by stored version
 * markers, and starts both cycles at once. Every 20 ticks the tick handler calls runRealTime,
 * which observes the economy by real clock time, and run, which handles game-hour maintenance,
 * land tax and quests. Each cycle keeps at most one database transaction in flight through its
 * pending flag. Each advances its hour watermark, and delivers staged notifications on the server
 * thread, only after a successful commit.
 */
package kr.zallenex.mod.market;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kr.zallenex.core.db.Tx;
import kr.zallenex.core.market.LandTax;
import kr.zallenex.core.market.Market;
import kr.zallenex.core.market.MarketMaintenance;
import kr.zallenex.core.market.PriceIndex;
import kr.zallenex.core.market.PublishedMarket;
import kr.zallenex.core.market.PurchaseIndex;
import kr.zallenex.core.party.Parties;
import kr.zallenex.core.time.RealTime;
import kr.zallenex.core.time.WorldTime;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.NotificationService;
import kr.zallenex.mod.land.LandPolicy;
import kr.zallenex.mod.net.MarketPackets;
import kr.zallenex.mod.pmarket.PlayerMarketService;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.server.WorldClock;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 서버 시작 시 기본 시세를 DB에 넣고 1회 보정을 적용하며,
 * 1초마다 현실 시간과 게임 시간을 확인해 주기 작업을 돌립니다 — 게임 시간 기준 작업은
 * 게임 시간으로 돌리므로 {@code /time} 가속이 그대로 적용됩니다.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MarketJobs {

    /**
     * Counts server ticks up to 20, so both cycles are checked about once per second at the normal
     * 20 ticks per second.
     */
    private static int ticks;
    /**
     * Counts ticks up to 6000 for the periodic price rebroadcast and history pruning.
     */
    private static int syncTicks;
    /**
     * Game hour (world tick / 1000) of the last committed run(). It starts at -1 so that hour 0
     * still runs after a start.
     */
    private static long lastCheckedHour;
    /**
     * True while a run() transaction is in flight. Its completion handler clears it, so ticks in
     * between do not submit a duplicate.
     */
    private static boolean pending;
    /**
     * Minimum gap, measured with System.nanoTime, between real-time observations within the same
     * real hour.
     */
    private static final long REAL_POLL_NANOS = java.time.Duration.ofSeconds(20).toNanos();
    private static final long HOUR_MS = java.time.Duration.ofHours(1).toMillis();
    private static long lastRealPoll;
    /**
     * Highest committed real hour (epoch ms floor-divided by HOUR_MS). Long.MIN_VALUE makes the
     * first observation count as hourly.
     */
    private static long lastRealHour;
    /**
     * True while a runRealTime transaction is in flight.
     */
    private static boolean realPending;
    /**
     * Stays false until the first real-time observation commits. While false, the 20-second
     * throttle is bypassed and each attempt calls PublishedMarket.boot again.
     */
    private static boolean realBooted;
    /**
     * Read only in onStarted, so a change to this setting takes effect on the next server start.
     */
    private static boolean activatePublishedEconomy;
    /**
     * Written by the real-time completion handler and read through publishedActive(); volatile so
     * a read sees the last written value.
     */
    private static volatile boolean publishedActive;
    /**
     * Last parsed basket, reused until its item string or weight cap setting differs.
     */
    private static volatile BasketConfig basketConfig;

    private record BasketConfig(String items, int weightCap, PurchaseIndex.Basket basket) {
    }

    /** Whether the published economy was active at the last committed observation. */
    public static boolean publishedActive() {
        return publishedActive;
    }

    /**
     * Result of one real-time transaction, applied on the server thread only after commit.
     */
    private record RealUpdate(long hour, int index, boolean published, boolean refreshPrices,
                              List<NotificationService.Delivery> notifications) {
    }

    /**
     * Tells the completion handler whether maintenance did hourly work, and carries notifications
     * staged inside the transaction.
     */
    private record Update(boolean hourly, List<NotificationService.Delivery> notifications) {
    }

    private MarketJobs() {
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        UtopiaConfig.SERVER.migratePublicationInterval();
        ticks = 0;
        syncTicks = 0;
        lastCheckedHour = -1L;
        pending = false;
        lastRealHour = Long.MIN_VALUE;
        realPending = false;
        realBooted = false;
        publishedActive = false;
        // Snapshot taken before the cycles start, so every observation in this server run sees the
        // same switch.
        activatePublishedEconomy = UtopiaConfig.SERVER.publishedEconomyEnabled.get();
        // 없는 아이템의 기본 시세는 건너뜁니다 — 다른 모드가 없을 수 있습니다.
        Map<String, Long> defaults = new LinkedHashMap<>();
        MarketDefaults.PRICES.forEach((id, price) -> {
            // Default entries whose id fails this registry check are dropped before seeding.
            if (BuiltInRegistries.f_257033_.m_7804_(new ResourceLocation(id))) {
                defaults.put(id, price);
            }
        });
        long target = UtopiaConfig.SERVER.targetStock.get();
        // Seeding and the one-time fixes run as one database task that returns {added, fixed} for
        // the log line.
        UtopiaServer.get().db().submit(c -> {
            int added = Market.seed(c, defaults, target, System.currentTimeMillis());
            // 보정표의 기준가를 이미 있는 품목에만 1회 적용합니다.
            int fixed = 0;
            // Applies the correction table once per CORRECTION_VERSION. For example, with a stored
            // 0 and version 1 it applies the table and stores 1, so later starts skip it until the
            // version is raised.
            if (kr.zallenex.core.db.Kv.getLong(c, "market.correction", 0) < MarketDefaults.CORRECTION_VERSION) {
                for (var fix : MarketDefaults.CORRECTIONS.entrySet()) {
                    // Only items that already exist are corrected; the setBase call does not add
                    // entries.
                    if (Market.get(c, fix.getKey()).isPresent()) {
                        Market.setBase(c, fix.getKey(), fix.getValue());
                        fixed++;
                    }
                }
                kr.zallenex.core.db.Kv.setLong(c, "market.correction", MarketDefaults.CORRECTION_VERSION);
                kr.zallenex.core.audit.AuditLog.record(c, System.currentTimeMillis(), null, "server",
                        "market.correction", null, "v" + MarketDefaults.CORRECTION_VERSION + " " + MarketDefaults.CORRECTIONS);
            }
            // 광석 기준가를 OreBalance 계획대로 1회 맞추고 구매를 켭니다.
            if (kr.zallenex.core.db.Kv.getLong(c, "market.oreBalance", 0) < 1) {
                // Only positive raw bases are collected, so plan's lookup bases::get returns null
                // for ores without a usable base.
                java.util.Map<String, Long> bases = new java.util.HashMap<>();
                for (var o : kr.zallenex.core.market.OreBalance.ORES.values()) {
                    long b = Market.rawBase(c, o.product());
                    if (b > 0) bases.put(o.product(), b);
                }
                Map<String, Long> plan = kr.zallenex.core.market.OreBalance.plan(bases::get);
                int changed = 0;
                for (var ore : plan.entrySet()) {
                    var it = Market.get(c, ore.getKey());
                    // Planned products missing from the market are skipped and not counted.
                    if (it.isEmpty()) continue;
                    Market.setBase(c, ore.getKey(), ore.getValue());
                    // Turns buying on while keeping the item's current sell flag.
                    Market.setEnabled(c, ore.getKey(), true, it.get().sellEnabled());
                    changed++;
                }
                // Marker 1 makes the ore plan a one-time step; a failed task leaves the marker
                // unset, so it is retried on the next start.
                kr.zallenex.core.db.Kv.setLong(c, "market.oreBalance", 1);
                kr.zallenex.core.audit.AuditLog.record(c, System.currentTimeMillis(), null, "server",
                        "market.ore_balance", null, "v1 items=" + changed + " " + plan);
                fixed += changed;
            }
            // Runs on every start, after seeding, in the same database task.
            PlayerMarketService.applyServerBlock(c);
            return new int[]{added, fixed};
        }).thenAccept(n -> Utopia.LOG.info(
                "[Utopia] 시장 품목 {}개 추가, 기준가 {}개 바로잡음 (기본 목록 {}개)",
                n[0], n[1], defaults.size()));
        // Runs both cycles right away instead of waiting for the first 20 ticks.
        runRealTime();
        run();
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        // Counts only END phases, so each server tick is counted once.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        if (++ticks >= 20) {
            ticks = 0;
            runRealTime();
            run();
        }
        // 6000틱(5분)마다 시세를 다시 보내고 오래된 시세 기록을 정리합니다.
        if (++syncTicks >= 6000) {
            syncTicks = 0;
            MarketSync.broadcast();
            pruneHistory();
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // A joining player gets the full price table and the quest list.
        if (e.getEntity() instanceof ServerPlayer p) {
            MarketSync.sendTo(p);
            MarketPackets.sendQuests(p);
        }
    }

    /** Runs the real-time economy observation every 20 seconds, and at once when the real hour changes. */
    private static void runRealTime() {
        UtopiaServer u = UtopiaServer.running().orElse(null);
        long poll = System.nanoTime();
        // Skips when no server is running, an observation is still in flight, or, after boot,
        // fewer than 20 s have passed and the real hour has not advanced. For example, a check 5 s
        // after the previous one in the same hour is skipped, but the first check after the hour
        // rolls over runs.
        if (u == null || realPending || (realBooted && poll - lastRealPoll < REAL_POLL_NANOS
                && Math.floorDiv(System.currentTimeMillis(), HOUR_MS) <= lastRealHour)) {
            return;
        }
        // Set before submitting, so overlapping ticks cannot queue a second observation.
        realPending = true;
        lastRealPoll = poll;
        // boot and checkedHour are copied into locals for the async transaction, which must not
        // read the mutable statics.
        boolean boot = !realBooted;
        long checkedHour = lastRealHour;
        // World time and every policy below are read on the calling thread before submission, so
        // the whole transaction uses one snapshot.
        long worldTick = WorldClock.now(u.server());
        UtopiaConfig.Server config = UtopiaConfig.SERVER;
        boolean activate = activatePublishedEconomy;
        PriceIndex.Policy indexPolicy = indexPolicy();
        kr.zallenex.core.bank.BankRates.Policy rates = kr.zallenex.mod.bank.BankActions.ratePolicy();
        PublishedMarket.Policy publication = publicationPolicy();
        PurchaseIndex.Policy purchase = purchasePolicy();
        // Online players that are not pending and have a player record.
        List<java.util.UUID> online = u.server().m_6846_().m_11314_().stream()
                .map(net.minecraft.world.entity.Entity::m_20148_)
                .filter(id -> !kr.zallenex.mod.invite.PendingPlayers.isPending(id)
                        && u.players().byUuid(id).isPresent()).toList();
        u.db().submit(c -> Tx.run(c, () -> {
            // Read the basket settings each run so config changes apply without a restart.
            PurchaseIndex.Basket basket = purchaseBasket();
            // hourId is the hour count.
            long nowMs = System.currentTimeMillis();
            // hourly is true only for the first committed observation of each real hour, because
            // checkedHour is the last committed hour.
            long hourId = Math.floorDiv(nowMs, kr.zallenex.mod.market.MarketJobs.HOUR_MS);
            boolean hourly = hourId > checkedHour;
            // Repeated on each attempt until one commits, since realBooted is set only on success.
            if (boot) kr.zallenex.core.market.PublishedMarket.boot(c, nowMs);
            for (java.util.UUID id : online) {
                kr.zallenex.core.market.PurchaseIndex.activity(c, id, nowMs);
            }
            kr.zallenex.core.market.PublishedMarket.configureDiagnostics(c,
                    config.taxMarketSell.get(), config.newbieDailyDiscount.get(),
                    config.newbieDays.get() > 0);
            int activePlayers = -1;
            // Otherwise activePlayers stays -1 on observations within the same hour.
            if (hourly) { // Active players are counted once per real hour.
                try (java.sql.PreparedStatement ps = c.prepareStatement(
                        "SELECT COUNT(*) FROM players WHERE last_seen >= ?")) {
                    // Cutoff is now minus indexActiveDays days. For example, 7 days gives 7 × 24 ×
                    // 3,600,000 = 604,800,000 ms.
                    ps.setLong(1, nowMs - config.indexActiveDays.get() * 24L
                            * kr.zallenex.mod.market.MarketJobs.HOUR_MS);
                    try (java.sql.ResultSet rs = ps.executeQuery()) { activePlayers = rs.getInt(1); }
                }
            }
            boolean wasActive = kr.zallenex.core.market.PublishedMarket.active(c);
            // && binds tighter than ||. An active market stays enabled, and activation happens
            // only on an hourly observation with the config switch on, the basket ready and
            // activationReady true.
            boolean enabled = wasActive || hourly && activate
                    && kr.zallenex.core.market.PurchaseIndex.ready(c, basket)
                    && kr.zallenex.core.market.PublishedMarket.activationReady(c, nowMs);
            // Rates are captured before the run only when enabled, so a reference-rate change can
            // be announced afterwards.
            var beforeRates = enabled ? kr.zallenex.core.bank.BankRates.current(c, rates) : null;
            boolean published = kr.zallenex.core.market.PublishedMarket
                    .run(c, nowMs, enabled, activePlayers, publication);
            // Prices are snapshotted and rebroadcast only when the enabled run reports a
            // publication.
            boolean refresh = enabled && published;
            if (refresh) kr.zallenex.core.market.Market.snapshotChanged(c, nowMs, worldTick);
            // The purchase index runs on every observation, whether or not the published economy
            // is enabled.
            kr.zallenex.core.market.PurchaseIndex.run(c, nowMs, WorldTime.day(worldTick),
                    indexPolicy, rates, purchase, basket);
            // Announce a change of the bank reference rate caused by this run.
            List<NotificationService.Delivery> notifications = List.of();
            if (beforeRates != null) {
                var afterRates = kr.zallenex.core.bank.BankRates.current(c, rates);
                // Only the reference rate triggers the announcement; the loan and fee values are
                // included as announcement arguments.
                if (beforeRates.referenceBps() != afterRates.referenceBps()) {
                    notifications = NotificationService.stageAnnouncement(
                            c, nowMs, "bank.rates", java.util.List.of(
                                    kr.zallenex.core.bank.BankRates.percent(afterRates.referenceBps()),
                                    kr.zallenex.mod.bank.BankActions.termDailyPercent(afterRates.referenceBps()),
                                    kr.zallenex.core.bank.BankRates.percent(afterRates.loanBps()),
                                    kr.zallenex.core.bank.BankRates.percent(afterRates.transferFeeBps())));
                }
            }
            return new RealUpdate(hourId, kr.zallenex.core.market.PriceIndex.current(c),
                    enabled, refresh, notifications);
        })).whenCompleteAsync((result, err) -> {
            // Ignore results that finish after the server instance has changed.
            if (UtopiaServer.running().orElse(null) != u) return;
            // Cleared even on failure, so the next tick retries.
            realPending = false;
            if (err != null) {
                Utopia.LOG.error("[Utopia] 현실 시간 경제 관측 실패", err);
                return;
            }
            realBooted = true;
            publishedActive = result.published();
            // Math.max keeps the watermark from moving backwards.
            lastRealHour = Math.max(lastRealHour, result.hour());
            kr.zallenex.mod.land.LandCache.setIndex(result.index());
            NotificationService.deliver(u, result.notifications());
            // Rebroadcasts prices only if this list is non-empty.
            if (result.refreshPrices() && !u.server().m_6846_().m_11314_().isEmpty()) {
                MarketSync.broadcast();
            }
        }, u.server());
    }

    private static void run() {
        UtopiaServer u = UtopiaServer.running().orElse(null);
        if (u == null) {
            return;
        }
        long worldTick = WorldClock.now(u.server());
        long hour = worldTick / 1000L; // 월드 시간 1000틱 = 게임 내 1시간 (0시점이 06:00)
        // One run per new game hour. For example, tick 24500 is hour 24 and runs once; ticks
        // 24501–24999 are skipped.
        if (pending || hour <= lastCheckedHour) {
            return;
        }
        // Now and the policies are read before the transaction, which receives them as arguments.
        pending = true;
        long now = System.currentTimeMillis();
        // 의뢰·세금 정책
        int perDay = UtopiaConfig.SERVER.questsPerDay.get();
        long questDurationTicks = UtopiaConfig.SERVER.questHours.get() * 1000L; // 1게임시간=1000틱
        LandTax.Policy landTax = LandPolicy.tax();
        PriceIndex.Policy indexPolicy = indexPolicy();
        // 설정 변경이 바로 반영되도록 주기마다 다시 설정합니다.
        MarketMaintenance.STOCK_RECOVERY.set(Market.hourlyRecovery(UtopiaConfig.SERVER.stockRecoveryPercent.get()));
        u.db().submit(c -> Tx.run(c, () -> {
            MarketMaintenance.Result result = MarketMaintenance.run(c, now, worldTick, perDay,
                    questDurationTicks, landTax, indexPolicy);
            // The land cache gets the index whenever maintenance returns one, even when the index
            // is unchanged.
            if (result.index() != null) kr.zallenex.mod.land.LandCache.setIndex(result.index().after());
            // Only an actual index change is audited.
            if (result.index() != null && result.index().before() != result.index().after()) {
                PriceIndex.Update ix = result.index();
                kr.zallenex.core.audit.AuditLog.record(c, now, null, "server", "market.index", null,
                        ix.before() + "->" + ix.after() + " target=" + ix.target()
                                + " growth=" + ix.growthBps() + "bp compared=" + ix.compared()
                                + " perCapita=" + ix.perCapita() + " stock=" + ix.stock());
            }
            List<NotificationService.Delivery> notifications = new ArrayList<>();
            boolean seized = false;
            // Notifications are staged in the transaction and delivered only after the commit.
            for (var ch : result.charges()) {
                // Player owners are notified directly; party owners through the party leader, or
                // no one if the party is not found.
                var to = ch.ownerType() == kr.zallenex.core.land.OwnerType.PLAYER
                        ? java.util.UUID.fromString(ch.owner())
                        : Parties.byId(c, Long.parseLong(ch.owner())).map(pt -> pt.leader()).orElse(null);
                // Set before the null-recipient skip, so seizures or releases with nobody to
                // notify still reload the land cache.
                if (ch.seized() != null || !ch.released().isEmpty()) seized = true;
                if (to == null) continue;
                if (!ch.released().isEmpty()) {
                    notifications.add(NotificationService.stage(c, to, now,
                            "tax.land.released", java.util.List.of(
                                    String.valueOf(ch.released().size()))));
                }
                // Seizure takes precedence over paid or unpaid for the main notice; a release
                // notice may be staged in addition.
                if (ch.seized() != null) {
                    notifications.add(NotificationService.stage(c, to, now,
                            "tax.land.seized", java.util.List.of(
                                    ch.seized().key().cx() + "," + ch.seized().key().cz()
                                            + " y" + ch.seized().yMin() + "~" + ch.seized().yMax(),
                                    String.valueOf(ch.arrears()))));
                } else if (ch.paid()) {
                    notifications.add(NotificationService.stage(c, to, now,
                            "tax.land.paid", java.util.List.of(
                                    String.valueOf(ch.chunks()), String.valueOf(ch.paidNow()))));
                } else {
                    notifications.add(NotificationService.stage(c, to, now,
                            "tax.land.unpaid", java.util.List.of(
                                    String.valueOf(ch.chunks()), String.valueOf(ch.paidNow()),
                                    String.valueOf(ch.arrears()),
                                    UtopiaConfig.SERVER.taxLandSeizeAfterDays.get() + "일(현실 "
                                            + RealTime.ofGameDays(UtopiaConfig.SERVER.taxLandSeizeAfterDays.get()) + ")")));
                }
            }
            // Reloaded inside the transaction task, once per run, only when some charge seized or
            // released land.
            if (seized) kr.zallenex.mod.land.LandCache.reload();
            return new Update(result.hourly(), notifications);
        })).whenCompleteAsync((update, err) -> {
            // 서버 인스턴스가 바뀌었으면 먼저 끝난 작업이 새 서버의 주기를 막지 않게 폐기합니다.
            if (UtopiaServer.running().orElse(null) != u) return;
            pending = false;
            if (err != null) {
                Utopia.LOG.error("[Utopia] 시장 주기 작업 실패", err);
                return;
            }
            // Stores the hour captured at submission. If the world has moved several hours on
            // since then, the next tick runs again for the newer hour.
            lastCheckedHour = hour;
            NotificationService.deliver(u, update.notifications());
            // Rebroadcasts prices and quests only after hourly work and only if this list is
            // non-empty.
            if (update.hourly() && !u.server().m_6846_().m_11314_().isEmpty()) {
                MarketSync.broadcast();
                MarketPackets.broadcastQuests();
            }
        }, u.server());
    }

    /**
     * Reads the config on each call, so the next observation picks up changed settings.
     */
    public static PublishedMarket.Policy publicationPolicy() {
        var c = UtopiaConfig.SERVER;
        return new PublishedMarket.Policy(c.publicationMinutes.get(), c.priceStepBps.get(),
                c.movementHours.get(), c.movementBps.get(), c.pressureHistoryHours.get(),
                c.currentWeightBps.get(), c.priceDeadbandBps.get(), c.priceResponseBps.get(),
                c.oneWayDays.get(), c.oneWayMinDays.get(),
                c.priceReferenceDays.get(), c.priceReferenceMinDays.get(),
                c.priceReferenceMinHours.get(), c.priceReferenceMinPlayers.get(),
                c.priceReferenceWeightBps.get(), c.priceReferenceStepBps.get(),
                c.priceMinMultiplierBps.get(), c.priceMaxMultiplierBps.get(),
                c.playerFlowCapBps.get(), c.flowDepthBps.get(),
                c.minimumFlowDepth.get(), c.playersPerFlowDepth.get());
    }

    /**
     * Builds the purchase-index policy from current config values on each call.
     */
    public static PurchaseIndex.Policy purchasePolicy() {
        var c = UtopiaConfig.SERVER;
        return new PurchaseIndex.Policy(c.observedReviewDays.get(), c.observedReviewHourKst.get(),
                c.observedCooldownHours.get(), c.observedConfirmations.get(),
                c.observedInflationBps.get(), c.observedDemandBps.get(), c.observedStepBps.get(),
                c.observedMinRateBps.get(), c.observedMaxRateBps.get(),
                c.purchaseMinSamples.get(), c.purchaseCoverageBps.get(),
                c.purchaseTradeCoverageBps.get(), c.purchaseSameDirectionBps.get(),
                c.purchaseBuyerShareBps.get(), c.purchaseMinBuyers.get(), c.purchaseMaxBuyers.get());
    }

    /** Re-parses the basket only when its item list or weight cap setting changes. */
    public static PurchaseIndex.Basket purchaseBasket() {
        var c = UtopiaConfig.SERVER;
        String items = c.purchaseBasket.get();
        int weightCap = c.purchaseWeightCapBps.get();
        var loaded = basketConfig;
        // Parses again only when the cache is empty or either the item string or the weight cap
        // differs.
        if (loaded == null || weightCap != loaded.weightCap() || !items.equals(loaded.items())) {
            loaded = new BasketConfig(items, weightCap, PurchaseIndex.Basket.parse(items, weightCap));
            basketConfig = loaded;
        }
        return loaded.basket();
    }

    /** Builds the price index policy from the current config. */
    public static PriceIndex.Policy indexPolicy() {
        var cfg = UtopiaConfig.SERVER;
        // Percent settings are turned into basis points by × 100, for example 5% → 500. The
        // maximum is raised to at least the minimum.
        int minBps = cfg.indexMinPercent.get() * 100;
        return new PriceIndex.Policy(cfg.indexPassthroughPercent.get() * 100, minBps,
                Math.max(minBps, cfg.indexMaxPercent.get() * 100), cfg.indexMaxDailyStepBps.get(),
                java.util.Arrays.stream(cfg.indexExcludeReasons.get().split(","))
                        .map(String::strip).filter(x -> !x.isEmpty())
                        .collect(java.util.stream.Collectors.toSet()), cfg.welcomeMoney.get(),
                cfg.indexActiveDays.get() * 86_400_000L, cfg.indexCapMedianX.get(),
                cfg.indexSellPassthroughPercent.get() * 100);
    }

    private static void pruneHistory() {
        UtopiaServer u = UtopiaServer.running().orElse(null);
        if (u == null) {
            return;
        }
        // Rows older than historyDays real days before now are pruned.
        long before = System.currentTimeMillis()
                - (long) UtopiaConfig.SERVER.historyDays.get() * 86_400_000L;
        u.db().submit(c -> Market.pruneHistory(c, before))
                .thenAccept(n -> {
                    if (n > 0) {
                        Utopia.LOG.info("[Utopia] 오래된 시세 기록 {}줄 정리", n);
                    }
                })
                .exceptionally(err -> {
                    Utopia.LOG.warn("[Utopia] 시세 기록 정리 실패", err);
                    return null;
                });
    }
}
