/*
 * Records economy snapshots and reads them back by world-tick range. `snapshot` takes every ranked
 * player's total from Ranking, writes one econ_player_history row per player, then writes one
 * econ_history row holding their sum with the treasury balance, circulating amount and price
 * index. `series` and `playerSeries` return those rows for an inclusive tick range, oldest first.
 * The treasury system account must already exist, or `snapshot` throws IllegalStateException.
 */
package kr.zallenex.core.money;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.zallenex.core.market.PriceIndex;

/**
 * 경제 추이 히스토리 — 주기마다 국고·플레이어 재산·유통량의 스냅샷을 남기고,
 * 기간별로 다시 읽어 준다.
 */
public final class EconHistory {
    /** 한 플레이어의 한 시점 재산 총계 ({@link #playerSeries}용). */
    public record PlayerPoint(long worldTick, long total) {}

    /**
     * One aggregate row per snapshot; the stored price index is not read back into this record.
     */
    public record Point(long worldTick, long treasury, long playersTotal, long circulating) {}

    private EconHistory() {}

    /** 스냅샷 한 번 — 플레이어마다 재산 총계를 한 행씩 남기고, 그 합과 국고 잔고·유통량·
     *  물가지수를 전체 행 하나로 남긴다. */
    public static void snapshot(Connection c, long now, long worldTick) throws SQLException {
        // Integer.MAX_VALUE as the limit fetches every ranked player, not just a leaderboard.
        List<Ranking.Entry> all = Ranking.top(c, Integer.MAX_VALUE);
        long players = 0;
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO econ_player_history(world_tick, uuid, total) VALUES (?,?,?)")) {
            for (Ranking.Entry e : all) {
                // The per-player totals are summed while building the batch, so players_total
                // equals the sum of the rows written here.
                players += e.total();
                ps.setLong(1, worldTick);
                ps.setString(2, e.uuid().toString());
                ps.setLong(3, e.total());
                ps.addBatch();
            }
            // The batch runs once after the loop, so all per-player rows are sent together.
            ps.executeBatch();
        }
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO econ_history(world_tick, at, treasury, players_total, circulating,"
                        + " index_bps) VALUES (?,?,?,?,?,?)")) {
            ps.setLong(1, worldTick);
            ps.setLong(2, now);
            // This lookup happens after the per-player batch has run, so a missing treasury throws
            // only once those rows have been sent.
            ps.setLong(3, Accounts.balance(c, Accounts.system(c, AccountType.TREASURY)));
            ps.setLong(4, players);
            ps.setLong(5, PriceIndex.circulating(c));
            ps.setLong(6, PriceIndex.current(c));
            ps.executeUpdate();
        }
    }

    /** 기간 안의 스냅샷을 시간 오름차순으로. */
    public static List<Point> series(Connection c, long sinceTick, long untilTick) throws SQLException {
        List<Point> points = new ArrayList<>();
        // BETWEEN includes both ends: sinceTick 100 and untilTick 200 return snapshots at 100 and
        // 200 too.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT world_tick, treasury, players_total, circulating FROM econ_history"
                        + " WHERE world_tick BETWEEN ? AND ? ORDER BY world_tick")) {
            ps.setLong(1, sinceTick);
            ps.setLong(2, untilTick);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    points.add(new Point(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4)));
                }
            }
        }
        return points;
    }

    /** 한 플레이어의 기간 안 재산 추이를 시간 오름차순으로. 기록이 없는 시점은 빠진다. */
    public static List<PlayerPoint> playerSeries(Connection c, UUID player, long sinceTick, long untilTick)
            throws SQLException {
        List<PlayerPoint> points = new ArrayList<>();
        // Rows are matched by the uuid's string form, the same form `snapshot` writes.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT world_tick, total FROM econ_player_history"
                        + " WHERE uuid = ? AND world_tick BETWEEN ? AND ? ORDER BY world_tick")) {
            ps.setString(1, player.toString());
            ps.setLong(2, sinceTick);
            ps.setLong(3, untilTick);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    points.add(new PlayerPoint(rs.getLong(1), rs.getLong(2)));
                }
            }
        }
        return points;
    }
}
