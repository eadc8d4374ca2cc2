/*
 * Scans the economy tables for suspicious activity with plain SQL and returns the findings as one
 * list of Anomaly records, newest first. detect runs six independent checks, each driven by a
 * threshold in Rules: large transfers, repeated transfers between one account pair, market
 * buy/sell flipping, admin grants and deductions, sudden jumps in a player's total assets, and
 * players who used up the newbie discount cap. Each finding gets a key built only from its data,
 * so a key stored by markReviewed and loaded by reviewed flags the same finding on every later
 * scan.
 */
package kr.zallenex.core.web;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.zallenex.core.market.PriceIndex;

/**
 * 의심 거래(이상 징후) 자동 탐지 — 순수 SQL 스캔.
 * "검토 완료" 표시는 anomaly_reviews에서 온다.
 */
public final class Anomalies {
    private Anomalies() {}

    /** 탐지 규칙(임계값) 묶음 */
    public record Rules(int bigTransferBps, long bigTransferMin, int repeatCount,
                        long repeatWindowMs, int flipCount, long flipWindowMs,
                        int jumpMultiplier, long jumpMin, long newbieCap) {
        public static Rules defaults() {
            // Values follow the record's field order: 2000 bps is 20% of circulating money with a
            // 1000 floor, 5 transfers within 600,000 ms (10 minutes), 3 buys and 3 sells within
            // 7,200,000 ms (2 hours), a fivefold jump of at least 5000, and a newbie cap of 500.
            return new Rules(2000, 1000, 5, 600_000, 3, 7_200_000, 5, 5000, 500);
        }
    }

    /** 검토 완료 표시를 반영한 이상 징후 한 건 */
    public record Anomaly(String key, String kind, long at, String who, String detail,
                          long amount, boolean reviewed) {}

    public static Set<String> reviewed(Connection c) throws SQLException {
        Set<String> s = new HashSet<>();
        // Keys are turned into strings so that the contains checks in detect compare them the same
        // way as the keys it builds.
        for (Map<String, Object> r : Queries.rows(c, "SELECT key FROM anomaly_reviews"))
            s.add(String.valueOf(r.get("key")));
        return s;
    }

    /**
     * INSERT OR IGNORE makes repeated marking harmless: the first reviewer and time are kept and
     * later calls change nothing.
     */
    public static void markReviewed(Connection c, String key, String by, long now) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT OR IGNORE INTO anomaly_reviews(key, at, by_name) VALUES (?, ?, ?)")) {
            ps.setString(1, key);
            ps.setLong(2, now);
            ps.setString(3, by);
            ps.executeUpdate();
        }
    }

    /**
     * Null or non-numeric column values count as 0, so a missing amount or time never throws.
     */
    private static long num(Object o) { return o instanceof Number n ? n.longValue() : 0; }
    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    /**
     * 모든 패턴을 탐지. since 이후의 거래를 본다.
     */
    public static List<Anomaly> detect(Connection c, Rules r, long since) throws SQLException {
        // Loaded once before scanning; each finding below is flagged by checking its key against
        // this set.
        Set<String> done = reviewed(c);
        List<Anomaly> out = new ArrayList<>();
        // The floor of 1 keeps the percentage below from dividing by zero and keeps the limit
        // meaningful when nothing circulates.
        long circulating = Math.max(1, PriceIndex.circulating(c));
        // bps is divided by 10,000; with circulating 100,000 and the defaults, 100,000 × 2000 /
        // 10,000 = 20,000, which beats the 1000 floor.
        long bigLimit = Math.max(r.bigTransferMin(), circulating * r.bigTransferBps() / 10_000);
        // SQL template whose %s takes an account-id expression and yields a display name by owner
        // type, falling back to the raw owner id when no player or party name is found.
        String label = "(SELECT CASE a.owner_type WHEN 'PLAYER' THEN COALESCE((SELECT name FROM players WHERE uuid = a.owner_id), a.owner_id)\n"
                + "WHEN 'SAVINGS' THEN COALESCE((SELECT name FROM players WHERE uuid = a.owner_id), a.owner_id) || ' (예금)'\n"
                + "WHEN 'TREASURY' THEN '국고' WHEN 'MINT' THEN '발행(새 돈)'\n"
                + "WHEN 'PARTY' THEN '파티 ' || COALESCE((SELECT name FROM parties WHERE id = CAST(a.owner_id AS INTEGER)), a.owner_id)\n"
                + "WHEN 'MAIL' THEN '우편 보관' WHEN 'CASH' THEN '옛 현금'\n"
                + "ELSE a.owner_type || ' ' || a.owner_id END FROM accounts a WHERE a.id = %s)";

        // 1) 대량 거래 (유저가 당사자면서, 단일 거래가 시중 통화의 상한 이상)
        for (Map<String, Object> m : Queries.rows(c,
                "SELECT l.id, l.at, l.amount, l.reason, "
                + label.formatted("l.from_account") + " AS f, "
                + label.formatted("l.to_account") + " AS t"
                + " FROM ledger l"
                + " JOIN accounts fa ON fa.id = l.from_account JOIN accounts ta ON ta.id = l.to_account"
                + " WHERE l.at >= ? AND l.amount >= ? AND (fa.owner_type = 'PLAYER' OR ta.owner_type = 'PLAYER') "
                + "AND l.reason NOT IN ('admin.reset') ORDER BY l.id DESC LIMIT 200", since, bigLimit)) {
            // The key is the ledger row id, so each transfer is reported at most once per scan.
            String key = "big_transfer:" + m.get("id");
            out.add(new Anomaly(key, "big_transfer", num(m.get("at")),
                    str(m.get("f")) + " → " + str(m.get("t")),
                    "한 번에 " + m.get("amount") + "원 (" + m.get("reason") + ", 시중 통화 "
                            + circulating + "원의 " + (num(m.get("amount")) * 100 / circulating) + "%)",
                    num(m.get("amount")), done.contains(key)));
        }

        // 2) 반복 송금 — 같은 쌍 사이 transfer가 repeatWindowMs 안에 repeatCount번 이상
        List<Map<String, Object>> transfers = Queries.rows(c,
                "SELECT l.id, l.at, l.amount, l.from_account, l.to_account, "
                + label.formatted("l.from_account") + " AS f, "
                + label.formatted("l.to_account") + " AS t"
                + " FROM ledger l WHERE l.reason = 'transfer' AND l.at >= ?"
                + " ORDER BY l.from_account, l.to_account, l.at", since);
        // Rows are sorted by pair then time, so each pass takes one contiguous run [i, j) of the
        // same from/to pair and then jumps i to j.
        for (int i = 0; i < transfers.size();) {
            int j = i;
            Map<String, Object> a = transfers.get(i);
            while (j < transfers.size()
                    && num(transfers.get(j).get("from_account")) == num(a.get("from_account"))
                    && num(transfers.get(j).get("to_account")) == num(a.get("to_account"))) j++;
            // 쌍 안에서 윈도 슬라이딩
            int start = i;
            for (int k = i; k < j; k++) {
                // Moves the window start forward until the run spans at most repeatWindowMs; a
                // span exactly equal to the window still counts.
                while (num(transfers.get(k).get("at")) - num(transfers.get(start).get("at")) > r.repeatWindowMs())
                    start++;
                // With repeatCount 5 and window 600,000, transfers at 0, 100k, 200k, 300k and 400k
                // reach k = 4 with start = 0, giving 5 rows and a report.
                if (k - start + 1 >= r.repeatCount()) {
                    long sum = 0;
                    for (int x = start; x <= k; x++) sum += num(transfers.get(x).get("amount"));
                    // Keyed by the first transfer in the burst, so the same burst yields the same
                    // key on the next scan.
                    String key = "repeat_transfer:" + transfers.get(start).get("id");
                    out.add(new Anomaly(key, "repeat_transfer", num(transfers.get(k).get("at")),
                            str(a.get("f")) + " → " + str(a.get("t")),
                            (k - start + 1) + "번 송금, 합계 " + sum + "원 ("
                                    + (r.repeatWindowMs() / 60_000) + "분 안)", sum, done.contains(key)));
                    start = k + 1; // 이 묶음은 한 번만 보고
                }
            }
            i = j;
        }

        // 3) 플리핑 — 같은 아이템을 flipWindowMs 창 안에 사기(flipCount회↑) + 팔기(flipCount회↑)
        for (Map<String, Object> m : Queries.rows(c,
                "SELECT t.uuid, COALESCE(p.name, t.uuid) AS name, t.item_id, MIN(t.at) AS first, MAX(t.at) AS last,\n"
                        + "  SUM(CASE WHEN side = 'BUY' THEN 1 ELSE 0 END) AS buys, SUM(CASE WHEN side = 'SELL' THEN 1 ELSE 0 END) AS sells,\n"
                        + "  SUM(CASE WHEN side = 'SELL' THEN total ELSE -total END) AS net\n"
                        + "FROM market_trades t LEFT JOIN players p ON p.uuid = t.uuid WHERE t.at >= ?\n"
                        + "GROUP BY t.uuid, t.item_id, t.at / ? HAVING buys >= ? AND sells >= ?",
                since, r.flipWindowMs(), r.flipCount(), r.flipCount())) {
            // The market query groups trades into fixed windows by at / flipWindowMs, not sliding
            // ones; first / flipWindowMs recovers that window index, e.g. first = 7,300,000 with
            // 7,200,000 gives window 1.
            String key = "flip:" + m.get("uuid") + ":" + m.get("item_id") + ":" + (num(m.get("first")) / r.flipWindowMs());
            out.add(new Anomaly(key, "flip", num(m.get("last")), str(m.get("name")),
                    m.get("item_id") + " 사기 " + m.get("buys") + "번·팔기 " + m.get("sells") + "번, 차익 " + m.get("net") + "원",
                    num(m.get("net")), done.contains(key)));
        }

        // 4) 관리자 자금 조작 내역 (admin.give / admin.take)
        for (Map<String, Object> m : Queries.rows(c,
                "SELECT l.id, l.at, l.amount, l.reason, l.memo, "
                        + label.formatted("CASE WHEN l.reason = 'admin.give' THEN l.to_account ELSE l.from_account END") + " AS who"
                        + " FROM ledger l WHERE l.reason IN ('admin.give', 'admin.take') AND l.at >= ? ORDER BY l.id DESC LIMIT 200", since)) {
            // The query names the receiving account for admin.give and the paying account for
            // admin.take.
            String key = "admin_money:" + m.get("id");
            out.add(new Anomaly(key, "admin_money", num(m.get("at")), str(m.get("who")),
                    (str(m.get("reason")).equals("admin.give") ? "관리자 지급 " : "관리자 차감 ")
                            + m.get("amount") + "원" + (m.get("memo") == null ? "" : " (" + m.get("memo") + ")"),
                    num(m.get("amount")), done.contains(key)));
        }

        // 5) 자산 급등 — 총자산이 직전 표본보다 jumpMultiplier배 이상으로 뛴 순간
        for (Map<String, Object> m : Queries.rows(c,
                "SELECT h.uuid, COALESCE(p.name, h.uuid) AS name, h.world_tick, h.total,\n"
                        + "  (SELECT h2.total FROM econ_player_history h2 WHERE h2.uuid = h.uuid AND h2.world_tick < h.world_tick\n"
                        + "   ORDER BY h2.world_tick DESC LIMIT 1) AS prev, e.at\n"
                        + "FROM econ_player_history h JOIN econ_history e ON e.world_tick = h.world_tick LEFT JOIN players p ON p.uuid = h.uuid\n"
                        + "WHERE e.at >= ?", since)) {
            long prev = num(m.get("prev"));
            long now = num(m.get("total"));
            if (m.get("prev") == null) continue; // 이전 표본이 없으면 급등으로 보지 않는다
            // Both conditions must hold: prev 1000 and now 6000 gives a rise of 5000 ≥ 5000 and
            // 6000 ≥ 5000, so it is reported; prev 0 is treated as 1 so the multiplier test still
            // applies.
            if (now - prev >= r.jumpMin() && now >= Math.max(1, prev) * r.jumpMultiplier()) {
                // One key per player and history tick, so each jump is its own finding.
                String key = "balance_jump:" + m.get("uuid") + ":" + m.get("world_tick");
                out.add(new Anomaly(key, "balance_jump", num(m.get("at")), str(m.get("name")),
                        "총자산 " + prev + "원 → " + now + "원 (한 시간 사이)", now - prev, done.contains(key)));
            }
        }

        // 6) 신규 유저 할인 하루 한도(newbieCap)를 다 쓴 유저
        for (Map<String, Object> m : Queries.rows(c,
                "SELECT substr(u.key, 13) AS uuid, COALESCE(p.name, substr(u.key, 13)) AS name, u.value AS used, d.value AS day\n"
                        + "FROM kv u JOIN kv d ON d.key = 'newbie.day:' || substr(u.key, 13) LEFT JOIN players p ON p.uuid = substr(u.key, 13)\n"
                        + "WHERE u.key LIKE 'newbie.used:%'")) {
            long cap = r.newbieCap();
            // A cap of 0 or less turns this check off; otherwise only players whose used amount
            // reached the cap are reported.
            if (cap <= 0 || num(m.get("used")) < cap) continue;
            String key = "newbie_cap:" + m.get("uuid") + ":" + m.get("day");
            // Time is stored as 0 here, so the descending sort places these after every finding
            // with a positive time.
            out.add(new Anomaly(key, "newbie_cap", 0, str(m.get("name")),
                    "신규 유저 할인 하루 한도(" + cap + "원)를 다 씀 (월드 " + m.get("day") + "일)",
                    num(m.get("used")), done.contains(key)));
        }

        // Merges all six checks newest first; ties keep the order in which the checks ran, since
        // List.sort is stable.
        out.sort(Comparator.comparingLong(Anomaly::at).reversed());
        return out;
    }
}
