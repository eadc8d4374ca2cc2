/*
 * Gives new players a buy discount for a limited number of world days, kept in Kv under per-player
 * keys: start day, day of last use, and amount used on that day. Each day up to dailyDiscount can
 * be taken, and only on the part of a cost above a neutral base. preview() only reads; take()
 * writes, and MarketService.buy calls it inside the trade's transaction. welcomeMoney() scales a
 * base amount by the current price index.
 */
package kr.zallenex.core.market;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;

import kr.zallenex.core.db.Kv;

/** 신규 유저 구매 할인. */
public record Newbies(long days, long dailyDiscount) {
    private static final String SINCE = "newbie.since:";
    private static final String DAY = "newbie.day:";
    private static final String USED = "newbie.used:";

    public Newbies {
        // Zero is allowed; zero days makes daysLeft always 0, which disables the discount.
        if (days < 0 || dailyDiscount < 0) throw new IllegalArgumentException("신규 유저 설정 범위 오류");
    }

    /** 처음 한 번만 시작일을 기록한다. */
    public static void start(Connection c, UUID player, long worldDay) throws SQLException {
        // A recorded start day is never overwritten, so repeated calls keep the first one.
        if (Kv.getLong(c, SINCE + player, -1) < 0) {
            Kv.setLong(c, SINCE + player, worldDay);
        }
    }

    /** 현재 물가 지수를 적용한 금액으로 지급한다. */
    public static long welcomeMoney(Connection c, long base) throws SQLException {
        return base <= 0 ? 0 : PriceIndex.apply(base, PriceIndex.current(c));
    }

    public long daysLeft(Connection c, UUID player, long worldDay) throws SQLException {
        long since = Kv.getLong(c, SINCE + player, -1);
        if (days == 0 || since < 0) return 0;
        // E.g. since 10, days 7, day 15 gives 2; from day 17 on it is 0.
        return Math.max(0, since + days - worldDay);
    }

    /** 오늘 아직 받을 수 있는 양. 기록된 날이 오늘이 아니면 한도는 온전히 남아 있다. */
    public long remaining(Connection c, UUID player, long worldDay) throws SQLException {
        if (daysLeft(c, player, worldDay) == 0) return 0;
        // Usage counts only if it was recorded on this same world day.
        long used = Kv.getLong(c, DAY + player, -1) == worldDay
                ? Kv.getLong(c, USED + player, 0) : 0;
        return Math.max(0, dailyDiscount - used);
    }

    /** 미리보기 전용. 사용량을 기록하지 않는다. */
    long preview(Connection c, UUID player, long worldDay, long cost, long base) throws SQLException {
        // Only the part of cost above base is discounted; e.g. cost 150, base 100, remaining 30
        // gives 30.
        if (cost <= base) return 0;
        return Math.min(cost - base, remaining(c, player, worldDay));
    }

    /** 체결 안에서만 소비한다. */
    long take(Connection c, UUID player, long worldDay, long cost, long base) throws SQLException {
        long d = preview(c, player, worldDay, cost, base);
        if (d > 0) {
            long used = Kv.getLong(c, DAY + player, -1) == worldDay
                    ? Kv.getLong(c, USED + player, 0) : 0;
            // On a new day the previous usage is dropped, so the stored total restarts from this
            // discount.
            Kv.setLong(c, DAY + player, worldDay);
            Kv.setLong(c, USED + player, used + d);
        }
        return d;
    }
}
