/*
 * Estimates one player's net worth from several separate reads: the wallet balance, the savings
 * account balance, loan balances plus land-tax arrears as debt, and the market value of every
 * claim the player owns. Each single-value read falls back to 0 when it finds no row, so a player
 * with no wallet or savings still gets a summary. Claims are valued one by one through LandPricing
 * and added up.
 */
package kr.zallenex.core.money;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import kr.zallenex.core.land.ClaimInfo;
import kr.zallenex.core.land.Claims;
import kr.zallenex.core.land.LandPricing;
import kr.zallenex.core.land.OwnerType;
import kr.zallenex.core.market.LandTax;

/**
 * 한 플레이어의 재산 견적 — 지갑 + 저축 + 땅 시세 − (대출잔액 + 땅 체납액).
 */
public final class Assets {
    /**
     * `total` counts land by value only; landChunks is informational. Example: wallet 1000,
     * savings 500, land 2000, debt 300 gives 3200.
     */
    public record Summary(long wallet, long savings, long loanDebt, int landChunks, long landValue) {
        public long total() {
            return wallet + savings + landValue - loanDebt;
        }
    }

    private Assets() {}

    /** 고정 매입가로 땅을 환산한 견적. */
    public static Summary of(Connection c, UUID player, long landBasePrice) throws SQLException {
        // A negative base price is clamped to 0, and the flat policy is evaluated at world day 0.
        return of(c, player, LandPricing.Policy.flat(Math.max(0L, landBasePrice)), 0L);
    }

    public static Summary of(Connection c, UUID player, LandPricing.Policy land, long worldDay)
            throws SQLException {
        // The wallet is read by owner directly rather than through Accounts, so no account is
        // created for a player who has none.
        long wallet = one(c, "SELECT balance FROM accounts WHERE owner_type = 'PLAYER' AND owner_id = ?",
                player);
        long savings = one(c,
                "SELECT a.balance FROM bank_savings s JOIN accounts a ON a.id = s.account_id"
                        + " WHERE s.player_uuid = ?",
                player);
        // Land-tax arrears are folded into loanDebt, so `total` subtracts both loans and arrears.
        long debt = one(c, "SELECT COALESCE(SUM(balance), 0) FROM bank_loans WHERE player_uuid = ?",
                player)
                + LandTax.arrears(c,
                OwnerType.PLAYER, player.toString()); // 체납 가산
        List<ClaimInfo> claims = Claims.byOwner(
                c, OwnerType.PLAYER, player.toString());
        long value = 0;
        for (ClaimInfo ci : claims) {
            // addExact throws ArithmeticException if the summed land value overflows a long,
            // instead of wrapping.
            value = Math.addExact(value, LandPricing.market(c, ci, land, worldDay));
        }
        return new Summary(wallet, savings, debt, claims.size(), value);
    }

    /**
     * Returns the first column of the first row as a long, or 0 when the query returns no row.
     */
    private static long one(Connection c, String sql, UUID p) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, p.toString());
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : 0L; }
        }
    }
}
