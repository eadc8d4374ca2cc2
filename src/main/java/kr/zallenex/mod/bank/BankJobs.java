/*
 * Runs bank settlement once at server start and then from the server tick, whenever 1200 ticks
 * have passed or the world day differs from the last settled day. settleNewDay lets other code in
 * the package force a run as soon as the day changes. run reads the rate, treasury and index
 * policies on the calling thread. It then submits one database job that migrates world time,
 * closes legacy term deposits, pays matured deposits, applies interest, overdue and foreclosure
 * events, and may publish a rate review. The job's Settlement result is handed to the server
 * executor for land reload, wallet refresh and notification delivery. The static ticks and
 * scheduledDay are shared by onTick, settleNewDay and run.
 */
package kr.zallenex.mod.bank;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.bank.Bank;
import kr.zallenex.core.bank.BankRates;
import kr.zallenex.core.bank.BankRules;
import kr.zallenex.core.bank.TermDeposits;
import kr.zallenex.core.db.Tx;
import kr.zallenex.core.market.PriceIndex;
import kr.zallenex.core.market.PublishedMarket;
import kr.zallenex.core.money.Treasury;
import kr.zallenex.core.time.WorldTime;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.economy.EconomyEvents;
import kr.zallenex.mod.economy.NotificationService;
import kr.zallenex.mod.economy.TreasuryPolicy;
import kr.zallenex.mod.land.LandCache;
import kr.zallenex.mod.market.MarketJobs;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.server.WorldClock;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 은행 정산 틱. 1200틱마다, 또는 월드 날짜가 바뀌면 DB에서 예금·대출을 정산하고
 * 알림과 지갑 갱신을 서버 스레드로 넘긴다.
 */
@Mod.EventBusSubscriber(modid = "utopia")
public final class BankJobs {
    /** 마지막 정산 이후 지난 서버 틱 수. */
    private static int ticks;

    /**
     * World day of the last run; a tick or settleNewDay call on a different day triggers run at
     * once.
     */
    private static long scheduledDay;

    private BankJobs() {}

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        // Settling at start means the first run does not wait for 1200 ticks.
        run(WorldClock.now(event.getServer()));
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Counting only the END phase makes ticks grow by one per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        long worldTick = WorldClock.now(event.getServer());
        // ticks is incremented even on the early return. Example: the 1200th call makes ticks
        // 1200, the first test fails, and run fires without checking the day.
        if (++ticks < 1200 && WorldTime.day(worldTick) == scheduledDay) return;
        run(worldTick);
    }

    /** 월드 날짜가 바뀌었으면 정기 스케줄을 기다리지 않고 바로 정산한다. */
    static void settleNewDay(long worldTick) {
        // A call on the already settled day does nothing, so it never resets the tick counter.
        if (WorldTime.day(worldTick) != scheduledDay) run(worldTick);
    }

    private static void run(long worldTick) {
        UtopiaServer u = UtopiaServer.running().orElse(null);
        // Returning here leaves ticks and scheduledDay untouched, so the next tick tries again.
        if (u == null) return;
        // Both are reset before the asynchronous job, so the next run is counted from now even if
        // the job fails.
        ticks = 0;
        long day = WorldTime.day(worldTick);
        scheduledDay = day;
        // These policies are read here and captured by the database job rather than read on the
        // database thread.
        BankRules baseline = BankActions.baselineRules();
        BankRates.Policy policy = BankActions.ratePolicy();
        Treasury.Policy treasury = TreasuryPolicy.get();
        PriceIndex.Policy indexPolicy = MarketJobs.indexPolicy();
        // Every step below runs inside one Tx.run call on the connection c, and its Settlement
        // result feeds the follow-up stage.
        u.db().submit(c -> Tx.run(c, () -> {
            // nowMs is wall-clock time, kept apart from worldTick; one value stamps every record
            // and message of this run.
            long nowMs = System.currentTimeMillis();
            Bank.migrateWorldTime(c, baseline, worldTick, nowMs);
            List<NotificationService.Delivery> messages = new ArrayList<>();
            Set<UUID> wallets = new HashSet<>();
            // Becomes true once any foreclosure is seen, so the land cache reloads once per run.
            boolean reloadLand = false;
            // 레거시 기간형 예금을 정리하고 가격 지수를 갱신한다.
            if (!TermDeposits.legacyClosed(c)) {
                // Legacy deposits are closed at the current rates applied to the baseline rules,
                // and only while legacyClosed reports false.
                List<TermDeposits.Closed> closed = TermDeposits.closeLegacy(
                        c, BankRates.current(c, policy).applyTo(baseline), worldTick, nowMs,
                        treasury);
                // With a published market active, holdings are updated; otherwise the price index
                // is rebased.
                if (PublishedMarket.active(c)) PriceIndex.updateHoldings(c, indexPolicy, nowMs);
                else PriceIndex.rebase(c, indexPolicy, nowMs);
                for (TermDeposits.Closed cl : closed) {
                    messages.add(NotificationService.stage(c, cl.player(), nowMs, "bank.closed",
                            List.of(String.valueOf(cl.principal()),
                                    String.valueOf(cl.interest()))));
                    wallets.add(cl.player());
                }
            }
            // 만기된 기간형 예금을 지급한다.
            for (TermDeposits.Matured m : TermDeposits.mature(c, nowMs, treasury)) {
                messages.add(NotificationService.stage(c, m.player(), nowMs, "bank.matured",
                        List.of(String.valueOf(m.principal()), String.valueOf(m.interest()),
                                TermDeposits.label(m.termMinutes()))));
                wallets.add(m.player());
            }
            // 현재 금리로 이자·연체·압류를 처리한다.
            for (Bank.Event event : Bank.tick(c, BankRates.current(c, policy).applyTo(baseline),
                    worldTick, nowMs, treasury)) {
                // The switch covers INTEREST, OVERDUE and FORECLOSED, and maps each to its message
                // key.
                String kind = switch (event.kind()) {
                    case INTEREST -> "bank.interest";
                    case OVERDUE -> "bank.overdue";
                    case FORECLOSED -> "bank.foreclosed";
                };
                String amount = String.valueOf(event.amount());
                String where = BankActions.parcelText(event.collateral(), event.chunks());
                // Interest messages carry only the amount; overdue and foreclosure messages carry
                // the parcel text and then the amount.
                List<String> args = event.kind() == Bank.Kind.INTEREST
                        ? List.of(amount) : List.of(where, amount);
                messages.add(NotificationService.stage(c, event.player(), nowMs, kind, args));
                // Only interest changes a wallet here; overdue and foreclosure events add no
                // wallet refresh.
                if (event.kind() == Bank.Kind.INTEREST) wallets.add(event.player());
                reloadLand |= event.kind() == Bank.Kind.FORECLOSED;
            }
            // A rate review is attempted only when no published market is active.
            Optional<BankRates.Review> published = PublishedMarket.active(c)
                    ? Optional.empty() : BankRates.review(c, day, policy);
            if (published.isPresent()) {
                BankRates.Review review = published.get();
                String reference = BankRates.percent(review.rates().referenceBps());
                // The savings figure is derived from the reference rate, not read from a separate
                // field.
                String savings = BankActions.termDailyPercent(review.rates().referenceBps());
                String loan = BankRates.percent(review.rates().loanBps());
                String transferFee = BankRates.percent(review.rates().transferFeeBps());
                // The audit entry has no player UUID and uses the name 은행.
                AuditLog.record(c, nowMs, null, "은행", "bank.rate_review", null,
                        "reference=" + reference
                                + " savings=" + savings
                                + " loan=" + loan
                                + " transferFee=" + transferFee
                                + " utilization=" + BankRates.percent(review.utilizationBps())
                                + " inflation=" + BankRates.percent(review.inflationBps())
                                + " reason=" + review.reason()
                                + " nextDay=" + review.nextDay());
                messages.addAll(NotificationService.stageAnnouncement(c, nowMs, "bank.rates",
                        List.of(reference, savings, loan, transferFee)));
            }
            return new Settlement(messages, wallets, reloadLand);
        })).thenAcceptAsync(settlement -> {
            // Runs on the server executor, so the land cache, wallets and notifications are
            // touched off the database thread.
            if (settlement.reloadLand()) LandCache.reload();
            settlement.wallets().forEach(EconomyEvents::refresh);
            NotificationService.deliver(u, settlement.messages());
        }, u.server()).exceptionally(error -> {
            // Attached after thenAcceptAsync, so failures in either the database job or the
            // follow-up stage are logged here.
            Utopia.LOG.error("[Utopia] 은행 정산 실패", error);
            return null;
        });
    }

    /**
     * Carries the database job's results to the server-thread stage.
     */
    private record Settlement(List<NotificationService.Delivery> messages,
                              Set<UUID> wallets, boolean reloadLand) {}
}
