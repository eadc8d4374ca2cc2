/*
 * Builds and runs the read-only SQL behind the web dashboard: the ledger, failed transfers, the
 * audit log, players, land claims, market trades and economy history. Shared SQL fragments are
 * spliced in as text: account labels, a player's account ids, claim columns and trade totals.
 * Every caller-supplied value goes in as a positional parameter through rows or one. filter and
 * page append WHERE, ORDER BY and LIMIT clauses together with their arguments in the same order,
 * so placeholders and arguments stay aligned.
 */
package kr.zallenex.core.web;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 웹 대시보드용 조회 — 결과는 열 이름(별칭)을 키로 한 행 맵 목록이다. 맵은 바꿀 수 있다
 * (호출자가 키를 덧붙인다). 정수 열은 Number로 돌아온다.
 */
public final class Queries {
    private Queries() {}

    /** An account's display name, like Anomalies' label. %s is the account id expression. */
    private static final String LABEL = "(SELECT CASE a.owner_type"
            + " WHEN 'PLAYER' THEN COALESCE((SELECT name FROM players WHERE uuid = a.owner_id), a.owner_id)"
            + " WHEN 'SAVINGS' THEN COALESCE((SELECT name FROM players WHERE uuid = a.owner_id), a.owner_id) || ' (예금)'"
            + " WHEN 'TREASURY' THEN '국고' WHEN 'MINT' THEN '발행(새 돈)'"
            + " WHEN 'PARTY' THEN '파티 ' || COALESCE((SELECT name FROM parties WHERE id = CAST(a.owner_id AS INTEGER)), a.owner_id)"
            + " WHEN 'MAIL' THEN '우편 보관' WHEN 'CASH' THEN '옛 현금'"
            + " ELSE a.owner_type || ' ' || a.owner_id END FROM accounts a WHERE a.id = %s)";

    /** Ids of a player's wallet and savings accounts; takes the player's UUID or name twice. */
    private static final String ACCOUNTS_OF = "(SELECT id FROM accounts WHERE owner_type IN ('PLAYER', 'SAVINGS')"
            + " AND (owner_id = ? OR owner_id IN (SELECT uuid FROM players WHERE lower(name) = lower(?))))";

    /**
     * Ends in WHERE 1=1 so every later condition, from filter or from itemMovements, can be
     * appended as " AND ..." without tracking whether one came first.
     */
    private static final String LEDGER = "SELECT l.id, l.at, l.from_account, l.to_account, "
            + LABEL.formatted("l.from_account") + " AS from_name, " + LABEL.formatted("l.to_account")
            + " AS to_name, l.amount, l.reason, l.memo, l.actor_uuid FROM ledger l WHERE 1=1";

    /** A claim's owner shown by name. */
    private static final String CLAIMS = "SELECT cl.id, cl.dim, cl.cx, cl.cz, cl.y_min, cl.y_max,"
            + " cl.owner_type, cl.owner_id, CASE cl.owner_type"
            + " WHEN 'PLAYER' THEN COALESCE((SELECT name FROM players WHERE uuid = cl.owner_id), cl.owner_id)"
            + " WHEN 'PARTY' THEN COALESCE((SELECT name FROM parties WHERE id = CAST(cl.owner_id AS INTEGER)), cl.owner_id)"
            + " ELSE '서버' END AS owner_name, cl.sale_price, cl.created_at, cl.y_pending, n.name"
            + " FROM claims cl LEFT JOIN chunk_names n ON n.claim_id = cl.id"
            + " AND n.owner_type = cl.owner_type AND n.owner_id = cl.owner_id";

    /** Per-item or per-player totals over market_trades. */
    private static final String TRADE_SUMS = "SUM(CASE WHEN t.side = 'BUY' THEN t.qty ELSE 0 END) AS bought,"
            + " SUM(CASE WHEN t.side = 'SELL' THEN t.qty ELSE 0 END) AS sold,"
            + " SUM(CASE WHEN t.side = 'BUY' THEN t.total ELSE 0 END) AS spent,"
            + " SUM(CASE WHEN t.side = 'SELL' THEN t.total ELSE 0 END) AS earned,"
            + " COUNT(*) AS trades, MAX(t.at) AS last";

    /** 원장 검색 조건. ""와 0은 조건 없음. player는 UUID(또는 이름), since/until은 epoch ms. */
    public record LedgerFilter(String player, String reason, long min, long max, long since, long until) {}

    /**
     * Binds params in order to placeholders 1 to n, then copies each row into an insertion-ordered
     * map keyed by getColumnLabel, so SQL aliases such as from_name become the keys. When two
     * columns share a label, the later column overwrites the earlier one. The statement and result
     * set are closed by try-with-resources, and SQLException propagates to the caller.
     */
    public static List<Map<String, Object>> rows(Connection c, String sql, Object... params) throws SQLException {
        List<Map<String, Object>> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) m.put(md.getColumnLabel(i), rs.getObject(i));
                    out.add(m);
                }
            }
        }
        return out;
    }

    /** The first column of the first row as a long; 0 when there is no row or it is NULL. */
    public static long one(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            // Only the first row is read and any further rows are ignored. JDBC's getLong returns
            // 0 for SQL NULL, which is why a NULL value reads the same as no row.
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : 0; }
        }
    }

    /** Escapes \, % and _ for LIKE ... ESCAPE '\'. */
    public static String escapeLike(String s) {
        // Backslashes are doubled first. If they were doubled later, the backslashes added before
        // % and _ would be doubled too. Example: "a_b%" becomes "a\_b\%".
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * 원장 행. afterId &gt; 0이면 그 id 뒤를 오름차순으로(라이브 커서), 아니면 최신순 페이지.
     * reason은 그 사유 자체와 그 아래 사유("tax" → tax.*)에 맞는다.
     */
    public static List<Map<String, Object>> ledger(Connection c, LedgerFilter f, long afterId, int limit,
                                                   int offset) throws SQLException {
        // filter must run before page: page appends ORDER BY and LIMIT, which have to follow every
        // condition, and its arguments must come after the filter's.
        StringBuilder sql = new StringBuilder(LEDGER);
        List<Object> args = new ArrayList<>();
        filter(sql, args, f, "l");
        page(sql, args, "l.id", afterId, limit, offset);
        return rows(c, sql.toString(), args.toArray());
    }

    /** 거부된 송금 기록, 최신순. */
    public static List<Map<String, Object>> ledgerFailures(Connection c, LedgerFilter f, int limit)
            throws SQLException {
        // Uses the same columns and labels as LEDGER plus actor_name, error and detail, from
        // ledger_failures aliased x so that filter can target it.
        StringBuilder sql = new StringBuilder("SELECT x.id, x.at, x.from_account, x.to_account, "
                + LABEL.formatted("x.from_account") + " AS from_name, " + LABEL.formatted("x.to_account")
                + " AS to_name, x.amount, x.reason, x.memo, x.actor_uuid, x.actor_name, x.error, x.detail"
                + " FROM ledger_failures x WHERE 1=1");
        List<Object> args = new ArrayList<>();
        filter(sql, args, f, "x");
        // With afterId 0 and offset 0, page returns the newest limit rows.
        page(sql, args, "x.id", 0, limit, 0);
        return rows(c, sql.toString(), args.toArray());
    }

    /** since 이후 사유별 건수와 합계, 합계가 큰 순서. */
    public static List<Map<String, Object>> ledgerByReason(Connection c, long sinceMs) throws SQLException {
        // COALESCE turns a reason whose amounts are all NULL into a total of 0. ORDER BY uses the
        // total alias.
        return rows(c, "SELECT reason, COUNT(*) AS count, COALESCE(SUM(amount), 0) AS total FROM ledger"
                + " WHERE at >= ? GROUP BY reason ORDER BY total DESC", sinceMs);
    }

    /**
     * 감사 로그. actionPrefix는 action 앞부분, actor는 행위자 UUID·이름이나 대상, text는 어디든
     * 들어 있는 글. 페이지 방식은 {@link #ledger}와 같다.
     */
    public static List<Map<String, Object>> audit(Connection c, String actionPrefix, String actor, String text,
                                                  long afterId, int limit, int offset) throws SQLException {
        StringBuilder sql = new StringBuilder(
                "SELECT id, at, actor_uuid, actor_name, action, target, detail FROM audit_log WHERE 1=1");
        List<Object> args = new ArrayList<>();
        if (actionPrefix != null && !actionPrefix.isEmpty()) {
            // The Java literal '\\' is the SQL escape character '\', which matches escapeLike.
            // This is a prefix match: "chunky." matches "chunky.start", and a % or _ inside the
            // prefix only matches itself.
            sql.append(" AND action LIKE ? ESCAPE '\\'");
            args.add(escapeLike(actionPrefix) + "%");
        }
        if (actor != null && !actor.isEmpty()) {
            // Exact matches only, and the same value fills all three placeholders.
            sql.append(" AND (actor_uuid = ? OR actor_name = ? OR target = ?)");
            args.add(actor);
            args.add(actor);
            args.add(actor);
        }
        if (text != null && !text.isEmpty()) {
            sql.append(" AND (action LIKE ? ESCAPE '\\' OR target LIKE ? ESCAPE '\\'"
                    + " OR detail LIKE ? ESCAPE '\\' OR actor_name LIKE ? ESCAPE '\\')");
            // Wraps the escaped text in % on both sides for a contains match, with one copy for
            // each of the four placeholders.
            String like = "%" + escapeLike(text) + "%";
            for (int i = 0; i < 4; i++) args.add(like);
        }
        page(sql, args, "id", afterId, limit, offset);
        return rows(c, sql.toString(), args.toArray());
    }

    /** 등록된 플레이어와 지갑·예금 잔액, 최근 접속 순. */
    public static List<Map<String, Object>> players(Connection c) throws SQLException {
        // Each balance is a scalar subquery that reads 0 when the player has no wallet or savings
        // account.
        return rows(c, "SELECT p.uuid, p.name, p.role, p.first_seen, p.last_seen,"
                + " COALESCE((SELECT balance FROM accounts WHERE owner_type = 'PLAYER' AND owner_id = p.uuid), 0) AS wallet,"
                + " COALESCE((SELECT a.balance FROM bank_savings s JOIN accounts a ON a.id = s.account_id"
                + " WHERE s.player_uuid = p.uuid), 0) AS savings"
                + " FROM players p ORDER BY p.last_seen DESC");
    }

    public static List<Map<String, Object>> playerLand(Connection c, String uuid) throws SQLException {
        // Only claims owned directly by this player; party-owned claims are not listed.
        return rows(c, CLAIMS + " WHERE cl.owner_type = 'PLAYER' AND cl.owner_id = ? ORDER BY cl.id", uuid);
    }

    /** 최근 블록 기록, 최신순. */
    public static List<Map<String, Object>> blocks(Connection c, String uuid, int limit) throws SQLException {
        // id DESC breaks ties between rows with the same at, so the order is stable.
        return rows(c, "SELECT id, at, dim, x, y, z, action, state FROM block_log WHERE uuid = ?"
                + " ORDER BY at DESC, id DESC LIMIT ?", uuid, limit);
    }

    /** 이 플레이어가 서버 시장에서 사고판 품목별 합계, 최근 거래 순. */
    public static List<Map<String, Object>> playerItems(Connection c, String uuid) throws SQLException {
        // Groups by item, and TRADE_SUMS splits quantities and money into buy and sell sides.
        return rows(c, "SELECT t.item_id, " + TRADE_SUMS + " FROM market_trades t WHERE t.uuid = ?"
                + " GROUP BY t.item_id ORDER BY last DESC", uuid);
    }

    public static List<Map<String, Object>> landAll(Connection c) throws SQLException {
        // Sorted by dimension, then chunk position, then y_min, so the list order does not depend
        // on insertion order.
        return rows(c, CLAIMS + " ORDER BY cl.dim, cl.cx, cl.cz, cl.y_min");
    }

    /** 한 필지. 없는 id면 빈 목록. */
    public static List<Map<String, Object>> landOne(Connection c, long id) throws SQLException {
        // The id is bound as a parameter; an unknown id simply matches no row.
        return rows(c, CLAIMS + " WHERE cl.id = ?", id);
    }

    /** since 이후 이 품목을 사고판 사람별 합계, 거래액이 큰 순서. */
    public static List<Map<String, Object>> itemTraders(Connection c, String itemId, long since) throws SQLException {
        // spent + earned ranks traders by money moved in both directions. A trader with no players
        // row is shown by uuid.
        return rows(c, "SELECT t.uuid, COALESCE(p.name, t.uuid) AS name, " + TRADE_SUMS
                + " FROM market_trades t LEFT JOIN players p ON p.uuid = t.uuid"
                + " WHERE t.item_id = ? AND t.at >= ? GROUP BY t.uuid ORDER BY spent + earned DESC", itemId, since);
    }

    public static List<Map<String, Object>> itemTrades(Connection c, String itemId, long since, int limit)
            throws SQLException {
        // Same name fallback as itemTraders, newest first with id breaking ties, capped at limit.
        return rows(c, "SELECT t.id, t.at, t.uuid, COALESCE(p.name, t.uuid) AS name, t.side, t.qty, t.total,"
                + " t.world_day FROM market_trades t LEFT JOIN players p ON p.uuid = t.uuid"
                + " WHERE t.item_id = ? AND t.at >= ? ORDER BY t.at DESC, t.id DESC LIMIT ?", itemId, since, limit);
    }

    /** 메모가 "&lt;품목&gt; x&lt;수량&gt;"인 원장 행(시장 매매, 납품 보상, 장터 수수료), 최신순. */
    public static List<Map<String, Object>> itemMovements(Connection c, String itemId, long since, int limit)
            throws SQLException {
        // Example: item "minecraft:oak_log" gives the pattern "minecraft:oak\_log x%", so the
        // underscore only matches itself and any quantity after " x" matches.
        return rows(c, LEDGER + " AND l.memo LIKE ? ESCAPE '\\' AND l.at >= ? ORDER BY l.id DESC LIMIT ?",
                escapeLike(itemId) + " x%", since, limit);
    }

    /** at ≥ sinceMs인 첫 경제 기록의 월드 틱, 없으면 -1. */
    public static long tickAtRealTime(Connection c, long sinceMs) throws SQLException {
        List<Map<String, Object>> r = rows(c,
                "SELECT world_tick FROM econ_history WHERE at >= ? ORDER BY at, id LIMIT 1", sinceMs);
        // The value is read through Number because rows returns whatever integer type the driver
        // gives.
        return r.isEmpty() ? -1 : ((Number) r.get(0).get("world_tick")).longValue();
    }

    /** 월드 틱 ↔ 현실 시각 대응점, 고르게 솎아 최대 maxPoints개 (처음과 끝은 남긴다). */
    public static List<Map<String, Object>> tickClock(Connection c, int maxPoints) throws SQLException {
        List<Map<String, Object>> all = rows(c, "SELECT world_tick, at FROM econ_history ORDER BY world_tick, id");
        // With fewer than two points both ends cannot be kept, so the full list is returned
        // unthinned in that case too.
        if (all.size() <= maxPoints || maxPoints < 2) return all;
        List<Map<String, Object>> out = new ArrayList<>(maxPoints);
        // Index i*(n−1)/(m−1) runs from 0 to n−1. Example: with 10 rows and 4 points the picks are
        // 0, 3, 6 and 9. The long cast keeps the product from overflowing int.
        for (int i = 0; i < maxPoints; i++) out.add(all.get((int) ((long) i * (all.size() - 1) / (maxPoints - 1))));
        return out;
    }

    /** tick 이후 경제 기록, 오름차순. Long.MIN_VALUE는 전부. */
    public static List<Map<String, Object>> econSeriesSinceTick(Connection c, long tick) throws SQLException {
        // Passing Long.MIN_VALUE makes the condition hold for every row. id orders records that
        // share a tick.
        return rows(c, "SELECT world_tick, at, treasury, players_total, circulating, index_bps FROM econ_history"
                + " WHERE world_tick >= ? ORDER BY world_tick, id", tick);
    }

    public static List<Map<String, Object>> playerSeriesSinceTick(Connection c, String uuid, long tick)
            throws SQLException {
        // A single player's history, matched by exact uuid.
        return rows(c, "SELECT world_tick, total FROM econ_player_history WHERE uuid = ? AND world_tick >= ?"
                + " ORDER BY world_tick", uuid, tick);
    }

    /** 모든 플레이어의 재산 기록. 사람별로 묶이고, 한 사람 안에서는 틱 오름차순. */
    public static List<Map<String, Object>> allPlayerSeriesSinceTick(Connection c, long tick) throws SQLException {
        // Ordering by uuid first keeps each person's rows contiguous, so a caller can split the
        // series at each change of uuid.
        return rows(c, "SELECT h.uuid, COALESCE(p.name, h.uuid) AS name, h.world_tick, h.total"
                + " FROM econ_player_history h LEFT JOIN players p ON p.uuid = h.uuid"
                + " WHERE h.world_tick >= ? ORDER BY h.uuid, h.world_tick", tick);
    }

    /** Appends the LedgerFilter conditions for a ledger-shaped table aliased t. */
    private static void filter(StringBuilder sql, List<Object> args, LedgerFilter f, String t) {
        // Each condition appends its placeholders and pushes its arguments in the same order. An
        // empty string or a value of 0 or less skips that condition.
        if (f.player() != null && !f.player().isEmpty()) {
            sql.append(" AND (").append(t).append(".from_account IN ").append(ACCOUNTS_OF)
                    .append(" OR ").append(t).append(".to_account IN ").append(ACCOUNTS_OF).append(')');
            // Four copies, because ACCOUNTS_OF appears twice with two placeholders each.
            for (int i = 0; i < 4; i++) args.add(f.player());
        }
        if (f.reason() != null && !f.reason().isEmpty()) {
            // Example: reason "tax" matches "tax" exactly and "tax.income" through LIKE 'tax.%',
            // but not "taxes".
            sql.append(" AND (").append(t).append(".reason = ? OR ").append(t).append(".reason LIKE ? ESCAPE '\\')");
            args.add(f.reason());
            args.add(escapeLike(f.reason()) + ".%");
        }
        if (f.min() > 0) { sql.append(" AND ").append(t).append(".amount >= ?"); args.add(f.min()); }
        if (f.max() > 0) { sql.append(" AND ").append(t).append(".amount <= ?"); args.add(f.max()); }
        if (f.since() > 0) { sql.append(" AND ").append(t).append(".at >= ?"); args.add(f.since()); }
        // since is inclusive and until exclusive, so back-to-back ranges never count a row twice.
        if (f.until() > 0) { sql.append(" AND ").append(t).append(".at < ?"); args.add(f.until()); }
    }

    /** afterId &gt; 0: rows after it, ascending (a live cursor). Otherwise newest first. */
    private static void page(StringBuilder sql, List<Object> args, String id, long afterId, int limit, int offset) {
        // Cursor mode returns rows with id above afterId in ascending order, so a live view can
        // poll for new rows. Offset is still bound in this mode.
        if (afterId > 0) {
            sql.append(" AND ").append(id).append(" > ? ORDER BY ").append(id).append(" ASC");
            args.add(afterId);
        } else {
            sql.append(" ORDER BY ").append(id).append(" DESC");
        }
        // LIMIT and OFFSET are always bound, so every query built here carries both as its last
        // two arguments.
        sql.append(" LIMIT ? OFFSET ?");
        args.add(limit);
        args.add(offset);
    }
}
