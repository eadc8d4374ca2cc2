/*
 * Drives the tax office from the server tick: once a minute it takes a savings sample at most
 * hourly and settles every overdue period through TaxOffice.catchUp, then turns the results into
 * notifications and player refreshes. Policies and extra inputs are built from config on the
 * server thread, the ledger work runs on the database executor, and delivery happens back on the
 * server thread. The pending flag keeps at most one tick-driven settlement in flight. settleNow
 * and previewNow reuse the same policy builders, for an immediate settlement with an audit record
 * and for an estimate.
 */
package kr.zallenex.mod.tax;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.bank.BankRates;
import kr.zallenex.core.bank.BankRules;
import kr.zallenex.core.db.Kv;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.core.tax.TaxLedger;
import kr.zallenex.core.tax.TaxOffice;
import kr.zallenex.core.tax.TaxPeriod;
import kr.zallenex.core.tax.WealthTax;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.bank.BankActions;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.EconomyEvents;
import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.economy.NotificationService;
import kr.zallenex.mod.land.LandCache;
import kr.zallenex.mod.land.LandPolicy;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.server.WorldClock;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 세무 엔진의 서버 연결 — 주기를 굴린다.
 *
 * <p>세금 계산은 전부 {@link TaxOffice} 에 있다. 여기선 정산 시각이 됐는지 보고 정산을 돌리며,
 * 그 결과를 플레이어 갱신과 알림으로 옮기는 일만 한다.
 *
 * <p>밀린 기간은 catch-up 으로 한꺼번에 정산한다.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TaxOfficeJobs {

    /** 저축 표본을 마지막으로 뜬 시각의 키 */
    private static final String LAST_SAMPLE = "taxoffice.lastSample";

    /**
     * One hour in milliseconds, the minimum gap between savings samples.
     */
    private static final long HOUR_MS = 3_600_000L;

    /** 1200틱(1분)마다 한 번만 본다 */
    private static int ticks;

    /** 정산이 아직 돌고 있으면 다시 걸지 않는다 */
    private static volatile boolean pending;

    private TaxOfficeJobs() {}

    /**
     * Turns a comma list into an ordered set with blanks and duplicates removed; " a, b,,a " gives
     * [a, b], and an empty string gives an empty set.
     */
    private static Set<String> reasons(String csv) {
        Set<String> out = new LinkedHashSet<>();
        Arrays.stream(csv.split(",")).map(String::strip).filter(s -> !s.isEmpty()).forEach(out::add);
        return out;
    }

    /** 현재 설정으로 세무 정책을 만든다 */
    public static TaxOffice.Policy policy() {
        UtopiaConfig.Server s = UtopiaConfig.SERVER;
        // The mode string must name a TaxPeriod.Mode constant exactly, or valueOf throws; the
        // policy is rebuilt from config on each call, so config edits apply from the next
        // settlement.
        var rule = new TaxPeriod.Rule(
                TaxPeriod.Mode.valueOf(s.taxOfficeMode.get()),
                s.taxOfficeSettleDay.get(),
                s.taxOfficeSettleHour.get(),
                s.taxOfficePeriodDays.get());
        return new TaxOffice.Policy(
                s.taxOfficeEnabled.get(), rule,
                reasons(s.taxOfficeTaxReasons.get()),
                reasons(s.taxOfficeFeeReasons.get()),
                s.taxOfficeBasicBps.get(),
                s.taxOfficeHonestBps.get(),
                s.taxOfficeSavingsBps.get(),
                s.taxOfficeLowIncomeBps.get(),
                s.taxOfficeNewbieBps.get(),
                s.taxOfficeQuestBps.get(),
                s.taxOfficeDonationBps.get(),
                s.taxOfficePersonCapBps.get(),
                s.taxOfficeTreasuryCapBps.get(),
                LandPolicy.pricing());
    }

    /** 재산세 정책 */
    public static WealthTax.Policy wealthPolicy() {
        UtopiaConfig.Server s = UtopiaConfig.SERVER;
        // Active days are converted to milliseconds; 30 days becomes 2,592,000,000.
        return new WealthTax.Policy(
                s.wealthTaxEnabled.get(),
                WealthTax.parse(s.wealthTaxBrackets.get()),
                s.wealthTaxMinBase.get(),
                s.wealthTaxActiveDays.get() * 86_400_000L,
                LandPolicy.pricing());
    }

    /**
     * 정산에 함께 넘길 값. 서버 스레드에서 모아 두고 DB 스레드에서 푼다.
     */
    record ExtraInputs(WealthTax.Policy wealth, BankRules baseline,
                       BankRates.Policy rates, long worldTick) {

        /**
         * Gathers config, bank rules and the world tick on the server thread, before the work
         * moves to the database executor.
         */
        static ExtraInputs now() {
            return new ExtraInputs(wealthPolicy(), BankActions.baselineRules(),
                    BankActions.ratePolicy(), WorldClock.now(UtopiaServer.get().server()));
        }

        /** DB 스레드에서 — 현재 금리를 기준 규칙에 적용한다 */
        TaxOffice.Extra resolve(Connection c) throws SQLException {
            // Current rates are read from the database at settlement time and applied to the
            // baseline rules.
            return new TaxOffice.Extra(wealth,
                    BankRates.current(c, rates).applyTo(baseline),
                    worldTick);
        }
    }

    /**
     * 1분마다 저축 표본을 뜨고, 밀린 기간을 정산한다.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        // Only the END phase counts, so the counter moves once per server tick.
        if (e.phase != TickEvent.Phase.END) return;
        if (++ticks < 1200) return; // 분 1회
        // The counter restarts every 1200 ticks, even when the checks below skip the run.
        ticks = 0;

        UtopiaServer u = UtopiaServer.running().orElse(null);
        // Skipped while no server is running, a previous run is still pending, or the tax office
        // is disabled.
        if (u == null || pending || !UtopiaConfig.SERVER.taxOfficeEnabled.get()) return;
        // Set on the server thread before submitting and cleared in the completion callback, even
        // on failure.
        pending = true;

        var p = policy();
        long day = Fees.worldDay();
        long now = System.currentTimeMillis();
        var extra = ExtraInputs.now();

        u.db().submit(c -> {
            // 1) 한 시간마다 저축 표본
            long start = TaxOffice.periodStart(c, p, now);
            // The last sample time lives in the database, so the one-hour gap holds across
            // restarts; a missing key reads as 0, so the first check takes a sample.
            if (now - Kv.getLong(c, LAST_SAMPLE, 0L) >= HOUR_MS) {
                TaxLedger.sampleSavings(c, start);
                Kv.setLong(c, LAST_SAMPLE, now);
            }
            // 2) 밀린 기간 정산 (재산세 포함)
            var all = new ArrayList<TaxOffice.Result>();
            var wealth = new ArrayList<WealthTax.Assessment>();
            var starts = new ArrayList<Long>();
            // catchUp can return several runs, one per overdue period; refunds are merged, and
            // each wealth assessment is paired by index with its run's start in a parallel list.
            for (var run : TaxOffice.catchUp(c, p, now, day, extra.resolve(c))) {
                all.addAll(run.refunds());
                for (var w : run.wealth()) { // 재산세 고지마다 그 기간의 시작을 함께 둔다
                    wealth.add(w);
                    starts.add(run.periodStart());
                }
            }
            return notifications(c, all, wealth, starts, now);
        }).whenCompleteAsync((d, err) -> {
            // Cleared before the error check, so a failed run is attempted again on a later
            // minute.
            pending = false;
            if (err != null) {
                Utopia.LOG.error("[Utopia] 월말정산 실패", err);
                return;
            }
            deliver(u, d);
        }, u.server());
    }

    /**
     * 정산 결과로 보낼 알림과 갱신할 플레이어.
     */
    record Settled(List<NotificationService.Delivery> deliveries,
                   List<UUID> people, boolean released) {}

    /** 정산 결과를 알림으로 스테이징한다 (DB 스레드에서) */
    static Settled notifications(Connection c, List<TaxOffice.Result> results,
                                 List<WealthTax.Assessment> wealth, List<Long> wealthStarts,
                                 long now) throws SQLException {
        // Wealth notices are staged first, then one settlement notice per result, plus a
        // land-release notice when that result released land; wealthStarts must be as long as
        // wealth.
        var out = new ArrayList<NotificationService.Delivery>();
        var people = new ArrayList<UUID>();
        // 재산세 고지
        for (int i = 0; i < wealth.size(); i++) {
            var w = wealth.get(i);
            // A player can be added more than once, for example when they have both a wealth
            // notice and a settlement result.
            people.add(w.player());
            out.add(NotificationService.stage(c, w.player(), now, "tax.wealth", List.of(
                    TaxPeriod.label(wealthStarts.get(i)),
                    String.valueOf(w.tax()), String.valueOf(w.assets()), String.valueOf(w.base()),
                    String.valueOf(w.arrears()))));
        }
        if (!wealth.isEmpty()) {
            Utopia.LOG.info("[Utopia] 재산세 {}명, {}원 (체납 {}원)", wealth.size(),
                    wealth.stream().mapToLong(WealthTax.Assessment::tax).sum(),
                    wealth.stream().mapToLong(WealthTax.Assessment::arrears).sum());
        }
        // 본세 결과
        boolean released = false;
        for (var r : results) {
            people.add(r.player());
            out.add(NotificationService.stage(c, r.player(), now, "tax.settlement", List.of(
                    TaxPeriod.label(r.periodStart()),
                    String.valueOf(r.taxPaid()), String.valueOf(r.refund()),
                    String.valueOf(r.offsetArrears()), String.valueOf(r.paidCash()))));
            // released becomes true if any result released land.
            if (!r.released().isEmpty()) {
                released = true;
                out.add(NotificationService.stage(c, r.player(), now, "tax.land.released",
                        List.of(String.valueOf(r.released().size()))));
            }
        }
        if (!results.isEmpty()) {
            Utopia.LOG.info("[Utopia] 월말정산 {}명, 환급 {}원", results.size(),
                    results.stream().mapToLong(TaxOffice.Result::refund).sum());
        }
        return new Settled(out, people, released);
    }

    static void deliver(UtopiaServer u, Settled d) {
        // Each staged delivery comes with an entry in people, so an empty people list also means
        // there is nothing to deliver.
        if (d == null || d.people().isEmpty()) return;
        LandCache.reload();
        if (d.released()) LandCache.reload();
        // Refresh runs once per entry, so a player listed twice is refreshed twice.
        d.people().forEach(EconomyEvents::refresh);
        NotificationService.deliver(u, d.deliveries());
    }

    /**
     * 현재 기간을 지금 즉시 정산하고 감사 기록을 남긴다.
     */
    public static CompletableFuture<TaxOffice.Run> settleNow(UUID actor, String actorName) {
        // This path does not check the pending flag or taxOfficeEnabled, and it settles only the
        // period that contains now.
        UtopiaServer u = UtopiaServer.get();
        var p = policy();
        long day = Fees.worldDay();
        long now = System.currentTimeMillis();
        var extra = ExtraInputs.now();
        var f = u.db().submit(c -> {
            long start = TaxOffice.periodStart(c, p, now);
            var run = TaxOffice.settle(c, p, start, now, day, now, extra.resolve(c));
            AuditLog.record(c, now, actor, actorName, "tax.settle_now",
                    TaxPeriod.label(start),
                    "people=" + run.refunds().size() + " wealth=" + run.wealth().size());
            // 재산세도 기간에 묶는다 (고지서가 어느 기간 것인지)
            var starts = run.wealth().stream().map(w -> start).toList();
            return new Object[]{run, notifications(c, run.refunds(), run.wealth(), starts, now)};
        });
        // The returned future completes on the server thread after delivery, with the run as its
        // value.
        return f.thenApplyAsync(r -> {
            deliver(u, (Settled) r[1]);
            return (TaxOffice.Run) r[0];
        }, u.server());
    }

    /** 정산하지 않고 본세·재산세 견적만 낸다 */
    public static CompletableFuture<TaxOffice.Run> previewNow() {
        UtopiaServer u = UtopiaServer.get();
        var p = policy();
        var wealth = wealthPolicy();
        long day = Fees.worldDay();
        long now = System.currentTimeMillis();
        // Nothing is audited or delivered here, and the future is returned straight from the
        // database executor with no hop to the server thread.
        return u.db().submit(c -> {
            long start = TaxOffice.periodStart(c, p, now);
            return new TaxOffice.Run(start,
                    TaxOffice.preview(c, p, start, now, day),
                    WealthTax.preview(c, wealth, now, day));
        });
    }

    /** 플레이어 이름, 모르면 UUID 앞 8자리 */
    public static String name(UUID uuid) {
        // Unknown players fall back to the first 8 characters of the UUID string.
        return UtopiaServer.get().players().byUuid(uuid)
                .map(PlayerInfo::name).orElse(uuid.toString().substring(0, 8));
    }
}
