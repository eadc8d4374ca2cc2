/*
 * Runs the market's periodic chores on one connection through Tx.run, driven by the world tick and
 * by progress markers stored in Kv. Each call compares the current tenth-hour, hour and day with
 * the stored markers, so repeated calls within the same period skip that period's work. The hourly
 * path may update the price index, then recovers stock, snapshots prices and records economy
 * history. The daily path tops up quests and collects land tax. Whenever a published market is
 * active, price-index and chart-snapshot work is skipped.
 */
package kr.zallenex.core.market;

import java.sql.Connection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import kr.zallenex.core.db.Kv;
import kr.zallenex.core.db.Tx;
import kr.zallenex.core.money.EconHistory;
import kr.zallenex.core.time.WorldTime;

/** 시장의 전역 주기 작업. */
public final class MarketMaintenance {
    /** 마지막으로 스냅샷한 0.1시간 구간. */
    private static final String LAST_SNAP = "market.last_snapshot_tenth";
    /**
     * Recovery rate read on every hourly pass and handed to Market.decay; because it is an
     * AtomicReference, another thread can replace it and the next hourly pass uses the new value.
     */
    public static final AtomicReference<Double> STOCK_RECOVERY =
            new AtomicReference<>(Market.hourlyRecovery(50));
    /**
     * Stores the last processed world hour (worldTick / 1000); MarketService.worldTickOf reads the
     * same key by its literal string, so the two must stay in sync.
     */
    private static final String LAST_HOUR = "market.worldHour";
    private static final String LAST_DAY = "market.worldDay";

    /**
     * charges stays empty unless a day rollover collected tax; index is null unless the hourly
     * path ran with a policy while no published market was active.
     */
    public record Result(boolean hourly, List<LandTax.Charge> charges, PriceIndex.Update index) {
        public Result(boolean hourly, List<LandTax.Charge> charges) {
            this(hourly, charges, null);
        }
    }

    private MarketMaintenance() {}

    /**
     * Flat land tax and no index policy, so the returned index is always null.
     */
    public static Result run(Connection c, long now, long worldTick,
                             int questsPerDay, long questDurationTicks, long landTaxAmount)
            throws Exception {
        return run(c, now, worldTick, questsPerDay, questDurationTicks,
                LandTax.Policy.flat(landTaxAmount), null);
    }

    public static Result run(Connection c, long now, long worldTick,
                             int questsPerDay, long questDurationTicks, long landTaxAmount,
                             PriceIndex.Policy indexPolicy)
            throws Exception {
        return run(c, now, worldTick, questsPerDay, questDurationTicks,
                LandTax.Policy.flat(landTaxAmount), indexPolicy);
    }

    public static Result run(Connection c, long now, long worldTick,
                             int questsPerDay, long questDurationTicks, LandTax.Policy landTax,
                             PriceIndex.Policy indexPolicy)
            throws Exception {
        return Tx.run(c, () -> {
            boolean published = PublishedMarket.active(c);
            long hour = worldTick / 1000L;
            // A missing marker reads as -1, so the first call is always hourly; e.g. worldTick
            // 24500 gives hour 24, which is hourly if the stored hour is 23 or less.
            boolean hourly = hour > Kv.getLong(c, LAST_HOUR, -1);
            PriceIndex.Update index = null;
            if (hourly && indexPolicy != null && !published) {
                index = PriceIndex.update(c, indexPolicy.hourly(), now);
            }
            // 0.1시간(166틱)마다 차트 점 1개. 체결이 없어도 찍어야 평평한 구간이 보인다.
            long tenth = worldTick / 166L;
            // The marker is compared only against the integer tenth, e.g. worldTick 500 gives
            // tenth 3, so at most one snapshot happens per tenth; a missing marker (-1) forces a
            // snapshot on the first run.
            if (!published && tenth > Kv.getLong(c, LAST_SNAP, -1)) {
                Market.snapshotChanged(c, now, worldTick);
                Kv.setLong(c, LAST_SNAP, tenth);
            }
            if (hourly) {
                // 매시간 재고를 이 비율만큼 회복한다.
                Market.decay(c, STOCK_RECOVERY.get(), now);
                if (!published) {
                    Market.snapshotChanged(c, now, worldTick);   // 감쇠가 만든 가격 변화를 곡선에 남긴다
                }
                EconHistory.snapshot(c, now, worldTick);
                // The hour marker is written only after decay and history, at the end of the
                // hourly block.
                Kv.setLong(c, LAST_HOUR, hour);
            }

            long day = WorldTime.day(worldTick);
            // A missing day marker reads as -1, which marks the very first daily run.
            long lastDay = Kv.getLong(c, LAST_DAY, -1);
            // LAST_DAY가 없으면 월드 시간을 채택하고, 기존 "daily" 기록이 있으면 오늘을 기준으로만 확정한다.
            if (lastDay < 0) {
                Quests.adoptWorldTime(c, now, worldTick);
                // If the older "daily" key exists, only today is recorded and the call returns
                // without generating quests or collecting tax; otherwise lastDay stays -1 and the
                // daily work below runs at once.
                if (Kv.getLong(c, "daily", -1) >= 0) {
                    Kv.setLong(c, LAST_DAY, day);
                    return new Result(hourly, List.of(), index);
                }
            }
            // Same day, or a world day earlier than the stored one, skips all daily work.
            if (day <= lastDay) return new Result(hourly, List.of(), index);

            // Tops up to questsPerDay; if as many or more quests are active, missing is zero or
            // negative and nothing is generated.
            int missing = questsPerDay - Quests.active(c, worldTick).size();
            if (missing > 0) {
                Quests.generate(c, new Random(), missing, now, worldTick, questDurationTicks);
            }
            List<LandTax.Charge> landCharges = LandTax.due(c, landTax, day)
                    ? LandTax.collect(c, landTax, day, now) : List.of();
            // The day marker is advanced only after quests and tax have been handled.
            Kv.setLong(c, LAST_DAY, day);
            return new Result(hourly, landCharges, index);
        });
    }
}
