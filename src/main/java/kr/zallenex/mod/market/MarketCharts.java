package kr.zallenex.mod.market;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kr.zallenex.core.market.Market;
import kr.zallenex.core.market.PricePoint;

/**
 * 호가 창 차트 응답 조립 — 윈도, 간격, 캐시, rate-limit.
 */
public final class MarketCharts {
    private MarketCharts() {}

    /** 고를 수 있는 범위(분) — 10분, 30분, 1시간, 5시간, 하루, 3일. */
    public static final int[] GAME_RANGES = { 10, 30, 60, 300, 1440, 4320 };
    public static final int DEFAULT_RANGE = 60;

    private static final long CACHE_MS = 2000;
    private static final long PLAYER_GAP_MS = 800;

    /**
     * Not a nearest-value clamp: only an exact match is kept; anything else, e.g. 45, becomes 60.
     */
    public static int clamp(int minutes, int[] allowed) {
        for (int a : allowed) if (a == minutes) return a;
        return DEFAULT_RANGE;
    }

    /** 같은 플레이어의 직전 요청과 PLAYER_GAP_MS 보다 가까우면 거절한다. */
    public static boolean allow(UUID player, long now) {
        Long last = LAST_REQUEST.get(player);
        // The time is stored only on an allowed request, so refused ones don't extend the wait;
        // e.g. requests at 0, 500 and 900 ms allow 0 and 900.
        if (last != null && now - last < PLAYER_GAP_MS) return false;
        LAST_REQUEST.put(player, now);
        return true;
    }

    public static void forget(UUID player) {
        // Drops the player's entry so the map does not keep it.
        LAST_REQUEST.remove(player);
    }

    /** 차트 응답 하나 — 캔들과, 구간 안의 첫 체결가 하나(points). */
    public record Chart(List<Market.Candle> candles, List<PricePoint> points) {}

    private record Cached(long at, Chart chart) {}

    /** key → 응답. */
    private static final Map<String, Cached> CACHE = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_REQUEST = new ConcurrentHashMap<>();

    /** 실제 체결로 만든 캔들 차트. 캐시는 CACHE_MS 동안 공유하고,
     *  진행 중인 마지막 캔들에는 요청 순간의 현재가를 입힌다. */
    public static Chart chartReal(Connection c, String itemId, int rangeMinutes, int candles,
                                  int maxPoints, long worldTick, long currentPrice) throws SQLException {
        // worldTick and currentPrice are not in the key, so cached candles and points keep the
        // tick of the request that built them; only the last candle's price is refreshed per
        // request.
        String key = "game|" + itemId + "|" + rangeMinutes + "|" + candles;
        long now = System.currentTimeMillis();
        Cached cached = CACHE.get(key);
        Chart chart;
        if (cached != null && now - cached.at() < CACHE_MS) {
            chart = cached.chart();
        } else {
            // e.g. 60 minutes gives now − 3,600,000 ms, never below 0.
            long from = Math.max(0, now - rangeMinutes * 60_000L);
            // 구간 안의 첫 거래 — 실시간(ms)을 월드 틱(50ms/틱)으로 환산해 싣는다.
            List<PricePoint> points;
            // at is in ms; rowid orders rows with the same at, so the first one is always the
            // same.
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT at, price FROM market_history WHERE item_id = ? AND at BETWEEN ? AND ? "
                    + "ORDER BY at, rowid LIMIT 1")) {
                ps.setString(1, itemId);
                ps.setLong(2, from);
                ps.setLong(3, now);
                try (ResultSet rs = ps.executeQuery()) {
                    // e.g. a trade 10,000 ms before now lands at worldTick − 200.
                    points = rs.next() ? List.of(new PricePoint(
                        worldTick - (now - rs.getLong(1)) / 50, rs.getLong(2))) : List.of();
                }
            }
            chart = new Chart(Market.candlesReal(c, itemId, from, now, candles, worldTick), points);
            CACHE.put(key, new Cached(now, chart));
            // 안 찾는 종목이 무한히 쌓이지 않게 — 만료된 건 그때그때 내쫓는다.
            if (CACHE.size() > 512) CACHE.entrySet().removeIf(e -> now - e.getValue().at() > CACHE_MS);
        }
        // 캐시된 캔들에 지금의 현재가를 입힌다.
        List<Market.Candle> out = forming(chart.candles(), currentPrice);
        return new Chart(out, chart.points());
    }

    /** 마지막 캔들의 종가를 현재가로 밀고, 최고/최저도 확장한다. */
    static List<Market.Candle> forming(List<Market.Candle> candles, long currentPrice) {
        // A negative currentPrice leaves the candles untouched.
        if (candles.isEmpty() || currentPrice < 0) return candles;
        // 마지막 캔들에 체결이 없으면 지어낸 가격으로 그리지 않는다.
        if (candles.get(candles.size() - 1).close() == 0) return candles;
        List<Market.Candle> out = new ArrayList<>(candles);
        Market.Candle last = out.get(out.size() - 1);
        // e.g. high 120, low 100, current 130 gives high 130, low 100, close 130.
        out.set(out.size() - 1, new Market.Candle(last.startTick(), last.endTick(), last.open(),
            Math.max(last.high(), currentPrice), Math.min(last.low(), currentPrice), currentPrice,
            last.buyQty(), last.sellQty(), false));
        // Returned as an unmodifiable copy, while the cached list is left unchanged.
        return List.copyOf(out);
    }
}
