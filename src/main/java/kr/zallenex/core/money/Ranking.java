/*
 * Ranks every player by net worth, wallet plus savings plus land value minus loan debt, using the
 * figures Assets.of returns for each player. Players are read once, summarised one by one, sorted,
 * then cut to the limit.
 */
package kr.zallenex.core.money;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import kr.zallenex.core.land.LandPricing;

/**
 * 플레이어 전원의 순자산 랭킹.
 * 순자산 = 월렛 + 예금 + 보유 땅 가치 - 대출 부채.
 * 집계는 {@link Assets#of} 를 따른다.
 */
public final class Ranking {
    public record Entry(UUID uuid, String name, long wallet, long savings, long land, long debt) {
        /**
         * Shorter form with land and debt set to zero.
         */
        public Entry(UUID uuid, String name, long wallet, long savings) {
            this(uuid, name, wallet, savings, 0, 0);
        }

        public long total() {
            return wallet + savings + land - debt;
        }
    }

    private Ranking() {
    }

    /**
     * Passes a flat land policy of 0 and world day 0.
     */
    public static List<Entry> top(Connection c, int limit) throws SQLException {
        // 땅 가치 없는 단순 랭킹
        return top(c, limit, LandPricing.Policy.flat(0), 0L);
    }

    /**
     * 순자산 랭킹. 땅은 {@link Assets#of} 의 landValue 로, 빚은 loanDebt 로 계산한다.
     * 동점이면 이름순(대소문자 무시).
     */
    public static List<Entry> top(Connection c, int limit, LandPricing.Policy land,
                                  long worldDay) throws SQLException {
        // All players are read and the result set closed before any per-player query runs on the
        // same connection.
        List<UUID> uuids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT uuid, name FROM players");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                uuids.add(UUID.fromString(rs.getString(1)));
                names.add(rs.getString(2));
            }
        }
        List<Entry> l = new ArrayList<>();
        for (int i = 0; i < uuids.size(); i++) {
            Assets.Summary s = Assets.of(c, uuids.get(i), land, worldDay);
            l.add(new Entry(uuids.get(i), names.get(i), s.wallet(), s.savings(), s.landValue(), s.loanDebt()));
        }
        // Highest total first; equal totals fall back to names ignoring case, so Alice precedes
        // bob.
        l.sort(Comparator.comparingLong(Entry::total).reversed()
                .thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
        // limit must not be negative, as subList would then throw; the returned list is
        // unmodifiable.
        return l.size() > limit ? List.copyOf(l.subList(0, limit)) : List.copyOf(l);
    }
}
