package kr.zallenex.core.pmarket;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.zallenex.core.db.Tx;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.TransferError;
import kr.zallenex.core.money.TransferResult;

/**
 * The player market's {@code java.sql} core: listing, buying, cancelling, expiring and browsing
 * listings. Money moves through the {@link Ledger} to the TREASURY (listing + buy fees) and between
 * players (the sale).
 */
public final class PlayerMarket {

    /**
     * Reason tags attached to each ledger move this class makes.
     */
    public static final String LIST_FEE = "pmarket.list_fee";
    public static final String SALE = "pmarket.sale";
    public static final String BUY_FEE = "pmarket.buy_fee";

    /**
     * The column order must match the indexes read() uses.
     */
    private static final String COLS =
            "id, seller, item_id, item_data, count, price, created_at, expires_at, status, buyer, sold_at";

    public enum Code { OK, NOT_FOUND, NOT_OPEN, OWN_LISTING, INSUFFICIENT_FUNDS, LIMIT, BAD_PRICE }

    /** Fee/duration/limit knobs. */
    public record Policy(int listFeeBps, long listFeeMin, int buyFeeBps, long durationMs, int maxListings, long maxPrice) {}

    public record Listing(long id, UUID seller, String itemId, String itemData, int count, long price,
                          long createdAt, long expiresAt, String status, UUID buyer, long soldAt) {}

    /** Outcome of a state change, with the resulting listing where one applies. */
    public record Result(Code code, Listing listing, long fee) {
        static Result of(Code c) { return new Result(c, null, 0L); }
    }

    private PlayerMarket() {}

    /** {@code v × bps / 10000}, split so the multiplication does not overflow. */
    static long part(long v, int bps) {
        // Equals floor(v × bps / 10000) for non-negative v. Example: v=123456, bps=250 gives
        // 12×250 + 3456×250/10000 = 3000 + 86 = 3086 (exact value 3086.4).
        return (v / 10000L) * bps + (v % 10000L) * bps / 10000L;
    }

    public static long listFee(Policy p, long price) {
        // The minimum applies even when the percentage rounds down. Example: min 10, 100 bps,
        // price 500 gives part 5, so the fee is 10.
        return Math.max(p.listFeeMin(), part(price, p.listFeeBps()));
    }

    public static long buyFee(Policy p, long price) {
        return part(price, p.buyFeeBps());
    }

    private static Listing read(ResultSet rs) throws SQLException {
        // The buyer stays NULL until sold. A NULL sold_at reads as 0 through getLong.
        String buyer = rs.getString(10);
        return new Listing(rs.getLong(1), UUID.fromString(rs.getString(2)), rs.getString(3), rs.getString(4),
                rs.getInt(5), rs.getLong(6), rs.getLong(7), rs.getLong(8), rs.getString(9),
                buyer == null ? null : UUID.fromString(buyer), rs.getLong(11));
    }

    /** The listing with this id, or {@code null}. Caller holds the connection. */
    public static Listing get(Connection c, long id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT " + COLS + " FROM pmarket_listings WHERE id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? read(rs) : null; }
        }
    }

    private static Code fail(TransferResult t) {
        // Every ledger error other than insufficient funds is reported as BAD_PRICE.
        return t.error() == TransferError.INSUFFICIENT_FUNDS ? Code.INSUFFICIENT_FUNDS : Code.BAD_PRICE;
    }

    /**
     * Lists an item for {@code price}, paying the listing fee to the TREASURY.
     */
    public static Result list(Connection c, UUID seller, String itemId, String itemData, int count,
                              long price, Policy p, long now) throws Exception {
        // Checked before any database work. A bad count is also reported as BAD_PRICE.
        if (price <= 0 || price > p.maxPrice() || count <= 0) return Result.of(Code.BAD_PRICE);
        // A rolled-back listing must void the ledger move too — same connection, one atomic attempt.
        return Tx.runOrAbort(c, () -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT COUNT(*) FROM pmarket_listings WHERE seller = ? AND status = 'OPEN'")) {
                ps.setString(1, seller.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // Only status is counted, so listings past expiry but not yet moved by
                    // expireDue still use up a slot.
                    if (rs.next() && rs.getInt(1) >= p.maxListings()) return Result.of(Code.LIMIT);
                }
            }
            long fee = listFee(p, price);
            // A zero fee skips the ledger call entirely.
            if (fee > 0) {
                TransferResult t = Ledger.transferInTransaction(c, Accounts.playerAccount(c, seller, now),
                        Accounts.system(c, AccountType.TREASURY), fee, LIST_FEE, itemId + " x" + count, seller, null, now);
                if (!t.ok()) {
                    // Throws instead of returning, so the attempt is voided along with the fee
                    // move.
                    throw new Tx.Abort(Result.of(fail(t)));
                }
            }
            long id;
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO pmarket_listings(seller, item_id, item_data, count, price, created_at, expires_at, status)"
                            + " VALUES (?,?,?,?,?,?,?, 'OPEN')", java.sql.Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, seller.toString());
                ps.setString(2, itemId);
                ps.setString(3, itemData);
                ps.setInt(4, count);
                ps.setLong(5, price);
                ps.setLong(6, now);
                // Example: now=1000 and durationMs=3600000 give expires_at=3601000. buy, browse
                // and expireDue all treat that exact instant as expired.
                ps.setLong(7, now + p.durationMs());
                ps.executeUpdate();
                try (ResultSet k = ps.getGeneratedKeys()) { k.next(); id = k.getLong(1); }
            }
            // Re-read so the Result carries the stored row rather than the inputs.
            return new Result(Code.OK, get(c, id), fee);
        });
    }

    /**
     * Buys a listing: money buyer→seller, fee buyer→TREASURY, listing {@code SOLD}.
     */
    public static Result buy(Connection c, UUID buyer, long id, Policy p, long now) throws Exception {
        // All-or-nothing: a voided ledger move must not leave the listing mutated (would dup/lose the item).
        return Tx.runOrAbort(c, () -> {
            Listing l = get(c, id);
            if (l == null) return Result.of(Code.NOT_FOUND);
            // Also rejects listings that are past expiry but still OPEN because expireDue hasn't
            // run yet.
            if (!"OPEN".equals(l.status()) || now >= l.expiresAt()) return Result.of(Code.NOT_OPEN);
            if (l.seller().equals(buyer)) return Result.of(Code.OWN_LISTING);

            long w = Accounts.playerAccount(c, buyer, now);
            long fee = buyFee(p, l.price());
            // Checks price and fee together, so a buyer who can't cover both never starts the
            // sale. The ledger still validates each move.
            if (Accounts.balance(c, w) < l.price() + fee) return Result.of(Code.INSUFFICIENT_FUNDS);
            // The sale runs before the fee. If the fee fails, the abort voids the sale as well.
            TransferResult sale = Ledger.transferInTransaction(c, w, Accounts.playerAccount(c, l.seller(), now),
                    l.price(), SALE, "#" + id + " " + l.itemId() + " x" + l.count(), buyer, null, now);
            if (!sale.ok()) {
                throw new Tx.Abort(Result.of(fail(sale)));
            }
            if (fee > 0) {
                TransferResult f = Ledger.transferInTransaction(c, w, Accounts.system(c, AccountType.TREASURY),
                        fee, BUY_FEE, "#" + id, buyer, null, now);
                if (!f.ok()) {
                    throw new Tx.Abort(Result.of(fail(f)));
                }
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE pmarket_listings SET status = 'SOLD', buyer = ?, sold_at = ? WHERE id = ? AND status = 'OPEN'")) {
                ps.setString(1, buyer.toString());
                ps.setLong(2, now);
                ps.setLong(3, id);
                // 0 rows = another buyer raced past the status check; void so we never double-sell.
                if (ps.executeUpdate() == 0) throw new Tx.Abort(Result.of(Code.NOT_OPEN));
            }
            return new Result(Code.OK, get(c, id), fee);
        });
    }

    /** Withdraws an {@code OPEN} listing owned by {@code seller}. */
    public static Result cancel(Connection c, UUID seller, long id, long now) throws SQLException {
        Listing l = get(c, id);
        // Someone else's listing reports NOT_FOUND, the same as a missing one.
        if (l == null || !l.seller().equals(seller)) return Result.of(Code.NOT_FOUND);
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE pmarket_listings SET status = 'CANCELLED', sold_at = ? WHERE id = ? AND status = 'OPEN'")) {
            ps.setLong(1, now);
            ps.setLong(2, id);
            // 0 rows means the listing is already SOLD, CANCELLED or EXPIRED, or changed after the
            // read above.
            if (ps.executeUpdate() == 0) return Result.of(Code.NOT_OPEN);
        }
        return new Result(Code.OK, get(c, id), 0L);
    }

    /**
     * Moves {@code OPEN} listings whose duration elapsed to {@code EXPIRED} and returns the ones it changed.
     */
    public static List<Listing> expireDue(Connection c, long now) throws SQLException {
        List<Listing> due = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT " + COLS + " FROM pmarket_listings WHERE status = 'OPEN' AND expires_at <= ?")) {
            ps.setLong(1, now);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) due.add(read(rs)); }
        }
        List<Listing> out = new ArrayList<>();
        for (Listing l : due) {
            // The OPEN guard expires each row once. Rows bought or cancelled after the SELECT
            // update nothing and are left out of the result.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE pmarket_listings SET status = 'EXPIRED', sold_at = ? WHERE id = ? AND status = 'OPEN'")) {
                ps.setLong(1, now);
                ps.setLong(2, l.id());
                if (ps.executeUpdate() > 0) out.add(get(c, l.id()));
            }
        }
        return out;
    }

    /**
     * Open, unexpired listings whose item id contains {@code query} (lowercased; null = all), paged.
     * Every value is a bound parameter; {@code %} is stripped from the query. Cheapest first.
     */
    public static List<Listing> browse(Connection c, String query, long now, int limit, int offset) throws SQLException {
        List<Listing> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT " + COLS + " FROM pmarket_listings WHERE status = 'OPEN' AND expires_at > ?"
                        + " AND item_id LIKE ? ORDER BY price, id LIMIT ? OFFSET ?")) {
            ps.setLong(1, now);
            // A null or blank query becomes "%%" and matches every open listing.
            ps.setString(2, "%" + (query == null ? "" : query.strip().toLowerCase().replace("%", "")) + "%");
            ps.setInt(3, limit);
            ps.setInt(4, offset);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(read(rs)); }
        }
        return out;
    }

    /** {@code seller}'s own listings (any status), paged, open ones first, then newest first. */
    public static List<Listing> mine(Connection c, UUID seller, int limit, int offset) throws SQLException {
        List<Listing> out = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT " + COLS + " FROM pmarket_listings WHERE seller = ?"
                        + " ORDER BY (status = 'OPEN') DESC, id DESC LIMIT ? OFFSET ?")) {
            ps.setString(1, seller.toString());
            ps.setInt(2, limit);
            ps.setInt(3, offset);
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(read(rs)); }
        }
        return out;
    }
}
