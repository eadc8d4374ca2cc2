/*
 * Turns a player's recorded credit events and current bank and tax state into a 0–1000 score, a
 * grade, and that grade's loan limit and interest multipliers. note appends events inside the
 * caller's transaction. score counts the events that fall within the policy window, adds savings
 * and account-age bonuses and current arrears and overdue-loan penalties as Line entries, sums
 * them onto the base, clamps the total and maps it through the grade cuts. Policy supplies every
 * number, so the same code serves the defaults and configured values.
 */
package kr.zallenex.core.credit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kr.zallenex.core.land.OwnerType;
import kr.zallenex.core.market.LandTax;

/**
 * 신용점수 — 대출·세금 기록(credit_events)과 지금의 예금·가입 기간·체납·연체로 점수를 매기고,
 * 점수를 1~10등급과 등급별 대출 한도·이자 배율로 바꾼다.
 */
public final class Credit {
    /**
     * One real day in milliseconds, used for the default window and for account age.
     */
    private static final long REAL_DAY_MS = 86_400_000L;

    private Credit() {}

    /**
     * deltas maps an event kind to the points each event inside windowMs adds. gradeCuts holds
     * nine descending minimum scores for grades 1 to 9; ltvPercent and ratePercent hold ten
     * values indexed by grade − 1.
     */
    public record Policy(int base, Map<String, Integer> deltas, long windowMs,
                         int savingsPer1000, int savingsCap, int agePerDay, int ageCap,
                         int arrearsNow, int overdueNow,
                         int[] gradeCuts, int[] ltvPercent, int[] ratePercent) {
        /** 설정 기본값과 같은 엔진 기본 정책. */
        public static Policy defaults() {
            // A LinkedHashMap keeps insertion order, and score uses that order for the breakdown
            // lines.
            Map<String, Integer> d = new LinkedHashMap<>();
            d.put("loan.ontime", 30);
            d.put("loan.late", -20);
            d.put("loan.overdue", -60);
            d.put("loan.foreclosed", -200);
            d.put("tax.arrears", -40);
            d.put("tax.seized", -150);
            d.put("tax.honest", 15);
            return new Policy(700, d, 90 * REAL_DAY_MS, 5, 100, 2, 60, -80, -80,
                    new int[]{900, 850, 800, 750, 700, 650, 600, 500, 400},
                    new int[]{130, 120, 110, 105, 100, 90, 80, 60, 40, 0},
                    new int[]{70, 80, 90, 95, 100, 110, 125, 150, 200, 300});
        }
    }

    /** 점수 명세 한 줄. kind는 번역 키 utopia.credit.kind.&lt;kind&gt;가 된다 (32자 이하). */
    public record Line(String kind, int points) {}

    /** 점수(0~1000), 등급(1~10), 그 등급의 한도·이자 배율(%)과 명세. */
    public record Score(int score, int grade, int ltvPercent, int ratePercent, List<Line> lines) {}

    /** 신용 기록 한 건을 남긴다. 호출자의 트랜잭션 안에서 쓰인다. */
    public static void note(Connection c, UUID player, String kind, long at, String detail)
            throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO credit_events(player_uuid, kind, at, detail) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, player.toString());
            ps.setString(2, kind);
            ps.setLong(3, at);
            ps.setString(4, detail);
            ps.executeUpdate();
        }
    }

    /**
     * base + Σ deltas[kind] over events since nowMs − windowMs + savings and age bonuses + the
     * current arrears and overdue-loan penalties, clamped to 0..1000.
     */
    public static Score score(Connection c, UUID player, Policy p, long nowMs, long worldTick)
            throws SQLException {
        String id = player.toString();
        List<Line> lines = new ArrayList<>();
        Map<String, Long> counts = new HashMap<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT kind, COUNT(*) FROM credit_events WHERE player_uuid = ? AND at >= ? GROUP BY kind")) {
            ps.setString(1, id);
            // Events at or after this instant count; with the default 90-day window, an event 91
            // days old adds nothing.
            ps.setLong(2, nowMs - p.windowMs());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) counts.put(rs.getString(1), rs.getLong(2));
            }
        }
        // Lines follow the policy's key order; kinds the policy does not know count nothing.
        for (Map.Entry<String, Integer> e : p.deltas().entrySet()) {
            long n = counts.getOrDefault(e.getKey(), 0L);
            // Each kind contributes count × delta, clamped into int range: three loan.late events
            // give 3 × −20 = −60.
            if (n > 0) lines.add(new Line(e.getKey(), clamp(n * e.getValue())));
        }
        // Savings of 12,000 at 5 per 1,000 give 60, limited by savingsCap.
        long savings = one(c, 0L, "SELECT a.balance FROM bank_savings s JOIN accounts a ON a.id = s.account_id"
                + " WHERE s.player_uuid = ?", id);
        // Thousands are capped first so the product cannot overflow; it changes nothing because
        // a non-zero rate is at least 1 point per thousand.
        long thousands = Math.min(Math.max(0L, savings) / 1000, p.savingsCap());
        long savingsBonus = Math.min(p.savingsCap(), thousands * p.savingsPer1000());
        if (savingsBonus > 0) lines.add(new Line("savings", (int) savingsBonus));
        long firstSeen = one(c, Long.MIN_VALUE, "SELECT first_seen FROM players WHERE uuid = ?", id);
        // A missing players row leaves first_seen at the sentinel and gives no age bonus; a
        // first_seen later than nowMs gives 0 days.
        long days = firstSeen == Long.MIN_VALUE ? 0
                : Math.min(p.ageCap(), Math.max(0L, (nowMs - firstSeen) / REAL_DAY_MS));
        // Days are capped at ageCap before multiplying, and the product is capped again: 45 days
        // at 2 per day give 90, then 60 under the default cap.
        long ageBonus = Math.min(p.ageCap(), days * p.agePerDay());
        if (ageBonus > 0) lines.add(new Line("age", (int) ageBonus));
        if (LandTax.arrears(c, OwnerType.PLAYER, id) > 0) lines.add(new Line("arrears.now", p.arrearsNow()));
        // Overdue is judged against the world tick, not wall time: a loan counts when its due_at
        // is below worldTick.
        long overdue = one(c, 0L, "SELECT COUNT(*) FROM bank_loans WHERE player_uuid = ? AND due_at < ?",
                id, worldTick);
        if (overdue > 0) lines.add(new Line("overdue.now", clamp(overdue * p.overdueNow())));

        long total = p.base();
        for (Line l : lines) total += l.points();
        // With defaults, base 700 plus two on-time loans (60) and 12,000 of savings (60) totals
        // 820, which reaches the 800 cut and gives grade 3 with a 110% limit and a 90% rate.
        int score = (int) Math.max(0, Math.min(1000, total));
        int grade = grade(score, p.gradeCuts());
        return new Score(score, grade, at(p.ltvPercent(), grade), at(p.ratePercent(), grade),
                List.copyOf(lines));
    }

    /** The first cut the score reaches gives its grade; below every cut is the grade after them. */
    static int grade(int score, int[] cuts) {
        // With the default cuts, 760 fails 900, 850 and 800 and meets 750 at index 3, giving grade
        // 4; anything below 400 gives grade 10.
        for (int i = 0; i < cuts.length; i++) if (score >= cuts[i]) return i + 1;
        return cuts.length + 1;
    }

    private static int at(int[] byGrade, int grade) {
        // Grade g reads index g − 1; a grade beyond the array uses its last entry, and an empty
        // array gives 0.
        return byGrade.length == 0 ? 0 : byGrade[Math.min(grade, byGrade.length) - 1];
    }

    private static int clamp(long v) {
        // Saturates instead of wrapping, so an extreme count times delta keeps its sign.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
    }

    /** The first column of the first row, or def when there is no row. */
    private static long one(Connection c, long def, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            // Parameters bind by position with setObject, so the boxed worldTick goes in as a
            // number.
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : def; }
        }
    }
}
