/*
 * Runs land-collateral loans and savings deposits and withdrawals over one JDBC connection. view
 * lists the parcels a player can still pledge and works out a loan ceiling. borrow and repay move
 * money between the treasury system account and the player's wallet through Ledger, and write or
 * change loan and collateral rows inside Tx.run. tick pays savings interest, flags each overdue
 * loan once and forecloses loans past their foreclosure tick by giving every pledged parcel to the
 * server. A parcel stays locked while it has a collateral, foreclosure or land-tax seizure row,
 * and closeLoan frees it. Deadlines are world ticks, and migrateWorldTime converts the older
 * millisecond deadlines once, guarded by a key-value version marker.
 */
package kr.zallenex.core.bank;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.credit.Credit;
import kr.zallenex.core.db.Kv;
import kr.zallenex.core.db.Tx;
import kr.zallenex.core.land.ChunkKey;
import kr.zallenex.core.land.ClaimInfo;
import kr.zallenex.core.land.Claims;
import kr.zallenex.core.land.LandPricing;
import kr.zallenex.core.land.OwnerType;
import kr.zallenex.core.land.ParcelRef;
import kr.zallenex.core.market.LandTax;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.TransferError;
import kr.zallenex.core.money.TransferResult;
import kr.zallenex.core.money.Treasury;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.core.player.PlayerRepository;
import kr.zallenex.core.time.WorldTime;

/**
 * 은행 — 토지(Land) 담보 대출과 저축 입출금 창구.
 *
 * 담보는 한 개 이상이며 상환 또는 압류 전까지 유지된다. 원장 이동과 대출 상태 변경은
 * 하나의 DB 트랜잭션 안에서 실행된다.
 */
public final class Bank {
    /**
     * Key-value marker: once it holds 1, migrateWorldTime returns without touching anything.
     */
    private static final String TIME_VERSION = "bank.world_time_version";
    /**
     * Milliseconds in one day, used to turn a wall-clock time into a legacy day index.
     */
    private static final long LEGACY_DAY_MS = 86400000L;

    /**
     * BANK_FUNDS means the treasury could not pay out. INSUFFICIENT_FUNDS means the player's
     * wallet could not pay. LOAN_EXISTS is returned when the player already holds maxLoans loans.
     */
    public enum Result { OK, INVALID_AMOUNT, INSUFFICIENT_FUNDS, BANK_FUNDS, NO_COLLATERAL,
                         LOAN_EXISTS, NO_LOAN, LIMIT, EXPIRED, COLLATERAL_LIMIT, TAX_ARREARS }
    /**
     * tick in this class emits OVERDUE and FORECLOSED events.
     */
    public enum Kind { INTEREST, OVERDUE, FORECLOSED }

    public record Loan(long id, List<ParcelRef> collateral, long balance, long dueTick,
                       long foreclosureTick) {
        /**
         * List.copyOf makes the collateral list immutable and throws on a null list or null
         * element.
         */
        public Loan { collateral = List.copyOf(collateral); }

        /**
         * Returns null for a loan with no collateral rows.
         */
        public ParcelRef first() { return collateral.isEmpty() ? null : collateral.get(0); }
    }

    /**
     * A pledgeable parcel paired with its market value for the current world day.
     */
    public record Pledge(ParcelRef parcel, long value) {}

    public record Snapshot(long wallet, long savings, long maxLoan, List<Pledge> available,
                           List<Loan> loans, long treasury, int maxLoans, int maxChunksPerLoan) {
        /**
         * These accessors are shortcuts: the parcels alone, and the earliest-due loan or null.
         */
        public List<ParcelRef> collateral() {
            return available.stream().map(Pledge::parcel).toList();
        }
        public Loan loan() { return loans.isEmpty() ? null : loans.get(0); }
    }

    public record Event(UUID player, Kind kind, long amount, ParcelRef collateral,
                        int chunks, long loanId) {
        /**
         * Shorter form: chunks is 1 when a parcel is given and 0 for null, and loanId is 0.
         */
        public Event(UUID player, Kind kind, long amount, ParcelRef collateral) {
            this(player, kind, amount, collateral, collateral == null ? 0 : 1, 0);
        }
    }
    /**
     * Row from a due-loan query, including whether the overdue notice has already gone out.
     */
    private record Borrower(UUID player, Loan loan, boolean overdueNotified) {}

    private Bank() {}

    /** Converts pre-world-clock bank terms to canonical tick deadlines once. */
    public static void migrateWorldTime(Connection c, BankRules baseline,
                                        long worldTick, long nowMs) throws Exception {
        // The version check runs inside the transaction, so repeated calls after the first success
        // do nothing.
        Tx.run(c, () -> {
            if (Kv.getLong(c, TIME_VERSION, 0) >= 1) return null;
            // floorDiv rounds down for negative times too; for example, nowMs 172800000 gives
            // legacy day 2.
            long legacyDay = Math.floorDiv(nowMs, LEGACY_DAY_MS);
            Savings.migrateWorldTime(c, BankRates.legacySavingsRules(c, baseline),
                legacyDay, worldTick);
            BankRates.migrateSchedule(c, legacyDay, WorldTime.day(worldTick));
            migrateLoanDeadlines(c, worldTick, nowMs);
            // Written only after every conversion step above has returned.
            Kv.setLong(c, TIME_VERSION, 1);
            return null;
        });
    }

    private static void migrateLoanDeadlines(Connection c, long worldTick, long nowMs)
            throws SQLException {
        // Holds the raw millisecond deadlines of one loan row.
        record Deadline(long id, long dueMs, long foreclosureMs) {}
        // All rows are read and the cursor is closed before any UPDATE touches the same table.
        List<Deadline> deadlines = new ArrayList<>();
        try (Statement statement = c.createStatement();
             ResultSet result = statement.executeQuery(
                 "SELECT id, due_at, foreclosure_at FROM bank_loans")) {
            while (result.next()) {
                deadlines.add(new Deadline(result.getLong(1),
                    result.getLong(2), result.getLong(3)));
            }
        }
        try (PreparedStatement update = c.prepareStatement("""
            UPDATE bank_loans SET due_at=?, foreclosure_at=? WHERE id=?""")) {
            for (Deadline deadline : deadlines) {
                // Each millisecond deadline is converted using the current time and tick as the
                // shared reference point.
                update.setLong(1, WorldTime.fromLegacyDeadline(
                    deadline.dueMs(), nowMs, worldTick));
                update.setLong(2, WorldTime.fromLegacyDeadline(
                    deadline.foreclosureMs(), nowMs, worldTick));
                update.setLong(3, deadline.id());
                update.addBatch();
            }
            update.executeBatch();
        }
    }

    public static Snapshot view(Connection c, UUID player, BankRules rules, long nowMs)
            throws SQLException {
        // Passes world tick 0, so land prices are taken for WorldTime.day(0).
        return view(c, player, rules, 0, nowMs);
    }

    public static Snapshot view(Connection c, UUID player, BankRules rules, long worldTick,
                                long nowMs) throws SQLException {
        long wallet = Accounts.balance(c, Accounts.playerAccount(c, player, nowMs));
        long treasury = Accounts.balance(c, Accounts.system(c, AccountType.TREASURY));
        List<Loan> loans = loans(c, player);
        List<Pledge> available = new ArrayList<>();
        long day = WorldTime.day(worldTick);
        // Pledgeable parcels are listed only while the player is below maxLoans; otherwise
        // available stays empty and maxLoan becomes 0.
        if (loans.size() < rules.maxLoans()) {
            for (var claim : Claims.byOwner(c, OwnerType.PLAYER, player.toString())) {
                // Parcels listed for sale, or already locked by a loan, foreclosure or tax
                // seizure, are excluded.
                if (claim.salePrice() == null && !locked(c, claim.id())) {
                    available.add(new Pledge(claim.ref(),
                        LandPricing.market(c, claim, rules.land(), day)));
                }
            }
        }
        // Sorted by descending value, so the first maxChunksPerLoan entries give the highest
        // collateral total.
        available.sort((a, b) -> Long.compare(b.value(), a.value()));
        long best = 0;
        // Example: values 500, 300 and 200 with maxChunksPerLoan 2 give best = 800.
        for (int i = 0; i < Math.min(rules.maxChunksPerLoan(), available.size()); i++) {
            // addExact throws ArithmeticException on overflow instead of wrapping.
            best = Math.addExact(best, available.get(i).value());
        }
        // The ceiling is further capped by the treasury's balance, and it is 0 when nothing can be
        // pledged.
        long maxLoan = available.isEmpty() ? 0 : Math.min(rules.maxPrincipal(best), treasury);
        // Math.max clamps a negative result, such as from a negative treasury balance, to 0.
        return new Snapshot(wallet, Savings.balance(c, player), Math.max(0, maxLoan),
            List.copyOf(available), loans, treasury, rules.maxLoans(),
            rules.maxChunksPerLoan());
    }

    public static Result deposit(Connection c, UUID player, long amount, BankRules rules,
                                 long worldTick, long nowMs) throws Exception {
        // deposit and withdraw share Savings.move, and the last flag picks the direction.
        return Savings.move(c, player, amount, rules, worldTick, nowMs, true);
    }

    public static Result withdraw(Connection c, UUID player, long amount, BankRules rules,
                                  long worldTick, long nowMs) throws Exception {
        return Savings.move(c, player, amount, rules, worldTick, nowMs, false);
    }

    public static Result borrow(Connection c, UUID player, long collateralId, long amount,
                                BankRules rules, long worldTick, long nowMs)
            throws Exception {
        // An id of 0 or less means no collateral, which the list overload reports as
        // NO_COLLATERAL.
        return borrow(c, player, collateralId <= 0 ? List.of() : List.of(collateralId),
            amount, rules, worldTick, nowMs);
    }

    public static Result borrow(Connection c, UUID player, List<Long> collateral, long amount,
                                BankRules rules, long worldTick, long nowMs)
            throws Exception {
        // Cheap argument checks run before any transaction is opened.
        if (amount < 1) return Result.INVALID_AMOUNT;
        // Duplicate ids are rejected: for example, [4, 4] has 1 distinct id against a size of 2.
        if (collateral.isEmpty() || collateral.stream().distinct().count()
                != collateral.size()) return Result.NO_COLLATERAL;
        if (collateral.size() > rules.maxChunksPerLoan()) {
            return Result.COLLATERAL_LIMIT;
        }
        long dueTick;
        long foreclosureTick;
        try {
            // Tick overflow in the term or grace addition is reported as INVALID_AMOUNT.
            dueTick = Math.addExact(worldTick, rules.termTicks());
            foreclosureTick = Math.addExact(dueTick, rules.graceTicks());
        } catch (ArithmeticException e) {
            return Result.INVALID_AMOUNT;
        }
        long day = WorldTime.day(worldTick);
        return Tx.run(c, () -> {
            // The loan count is checked inside the transaction, together with the writes that
            // follow.
            if (loans(c, player).size() >= rules.maxLoans()) return Result.LOAN_EXISTS;
            // Any unpaid land tax on the player's land blocks new borrowing.
            if (LandTax.arrears(c, OwnerType.PLAYER, player.toString()) > 0) {
                return Result.TAX_ARREARS;
            }
            long value = 0;
            List<ParcelRef> pledged = new ArrayList<>();
            for (long id : collateral) {
                var claim = Claims.byId(c, id).orElse(null);
                // Each id must exist, be owned by this player, not be for sale and not be locked.
                // The first failure rejects the whole request before anything is written.
                if (!canPledge(claim, player) || locked(c, id)) {
                    return Result.NO_COLLATERAL;
                }
                pledged.add(claim.ref());
                // Values are market prices for the current world day, summed with an overflow
                // check.
                value = Math.addExact(value,
                    LandPricing.market(c, claim, rules.land(), day));
            }
            // The request is compared with the principal limit that BankRules derives from the
            // combined collateral value.
            if (amount > rules.maxPrincipal(value)) return Result.LIMIT;
            // The stored debt is loanTotal(amount, rate), while the wallet receives only amount.
            long total = BankRules.loanTotal(amount, rules.loanRateBps());
            long treasury = Accounts.system(c, AccountType.TREASURY);
            long wallet = Accounts.playerAccount(c, player, nowMs);
            // Money moves first. If the transfer fails, the method returns before any loan row is
            // inserted.
            var paid = Ledger.transferInTransaction(c, treasury, wallet, amount,
                "bank.borrow", describe(pledged), player, null, nowMs);
            if (!paid.ok()) {
                // A treasury shortfall becomes BANK_FUNDS. Any other ledger error becomes
                // INVALID_AMOUNT.
                return paid.error() == TransferError.INSUFFICIENT_FUNDS
                    ? Result.BANK_FUNDS : Result.INVALID_AMOUNT;
            }

            long id;
            try (PreparedStatement ps = c.prepareStatement("""
                    INSERT INTO bank_loans(player_uuid, balance, due_at, foreclosure_at)
                    VALUES (?, ?, ?, ?)""", Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, player.toString());
                ps.setLong(2, total);
                ps.setLong(3, dueTick);
                ps.setLong(4, foreclosureTick);
                ps.executeUpdate();
                try (var keys = ps.getGeneratedKeys()) {
                    // Relies on the insert returning a generated key row.
                    keys.next();
                    id = keys.getLong(1);
                }
            }
            try (PreparedStatement ps = c.prepareStatement("""
                    INSERT INTO bank_loan_collateral(loan_id, claim_id) VALUES (?, ?)""")) {
                // Collateral rows are inserted in request order, so collateralOf returns the first
                // requested parcel as first().
                for (long claim : collateral) {
                    ps.setLong(1, id);
                    ps.setLong(2, claim);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            // The audit entry records the principal paid out, not the stored total.
            audit(c, player, "bank.borrow", amount, pledged, nowMs);
            return Result.OK;
        });
    }

    public static Result repay(Connection c, UUID player, long amount, long worldTick,
                               long nowMs) throws Exception {
        // With no loan id, the earliest-due loan is repaid.
        return repay(c, player, null, amount, worldTick, nowMs);
    }

    public static Result repay(Connection c, UUID player, Long loanId, long amount,
                               long worldTick, long nowMs) throws Exception {
        if (amount < 1) return Result.INVALID_AMOUNT;
        return Tx.run(c, () -> {
            var mine = loans(c, player);
            // loans orders by due_at then id, so get(0) is the earliest due. A loanId the player
            // does not own gives NO_LOAN.
            Loan loan = loanId == null
                ? (mine.isEmpty() ? null : mine.get(0))
                : mine.stream().filter(value -> value.id() == loanId).findFirst().orElse(null);
            if (loan == null) return Result.NO_LOAN;
            // Repayment is refused from the foreclosure tick onward, and tick forecloses such
            // loans.
            if (worldTick >= loan.foreclosureTick()) return Result.EXPIRED;
            // Overpayment is capped: with a balance of 1200 and an amount of 1500, only 1200 is
            // taken and the loan closes.
            long actual = Math.min(amount, loan.balance());
            long wallet = Accounts.playerAccount(c, player, nowMs);
            long treasury = Accounts.system(c, AccountType.TREASURY);
            var paid = Ledger.transferInTransaction(c, wallet, treasury, actual,
                "bank.repay", "#" + loan.id() + " " + describe(loan.collateral()),
                player, null, nowMs);
            if (!paid.ok()) return transferFailure(paid);
            // Full payoff deletes the loan and its collateral rows, which unlocks the parcels. The
            // credit note is on time when worldTick is at or before dueTick.
            if (loan.balance() == actual) {
                closeLoan(c, loan.id());
                Credit.note(c, player, worldTick <= loan.dueTick()
                    ? "loan.ontime" : "loan.late", nowMs, "#" + loan.id());
            } else {
                try (PreparedStatement ps = c.prepareStatement(
                        "UPDATE bank_loans SET balance=? WHERE id=?")) {
                    // Partial payment only lowers the balance; for example, 1200 - 500 leaves 700.
                    ps.setLong(1, loan.balance() - actual);
                    ps.setLong(2, loan.id());
                    ps.executeUpdate();
                }
            }
            audit(c, player, "bank.repay", actual, loan.collateral(), nowMs);
            return Result.OK;
        });
    }

    private static String describe(List<ParcelRef> keys) {
        // Example: three parcels read as the first parcel followed by " 외 2개".
        return keys.size() == 1 ? keys.get(0).toString()
            : keys.get(0) + " 외 " + (keys.size() - 1) + "개";
    }

    /** 대출 담보 · 압류 · 토지세 압류 중 하나에 등록된 부지인지 확인한다. */
    public static boolean locked(Connection c, long claimId) throws SQLException {
        // UNION ALL with LIMIT 1 stops at the first matching row in any of the three tables.
        try (PreparedStatement ps = c.prepareStatement("""
                SELECT 1 FROM bank_loan_collateral WHERE claim_id=?
                UNION ALL
                SELECT 1 FROM bank_foreclosures WHERE claim_id=?
                UNION ALL
                SELECT 1 FROM land_tax_seizures WHERE claim_id=?
                LIMIT 1
                """)) {
            ps.setLong(1, claimId);
            ps.setLong(2, claimId);
            ps.setLong(3, claimId);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        }
    }

    /** 저축 이자와 연체 · 압류 처리를 실행하고 발생한 이벤트를 반환한다. */
    public static List<Event> tick(Connection c, BankRules rules, long worldTick, long nowMs)
            throws Exception {
        // Runs tick with Treasury.Policy.OFF.
        return tick(c, rules, worldTick, nowMs, Treasury.Policy.OFF);
    }

    public static List<Event> tick(Connection c, BankRules rules, long worldTick, long nowMs,
                                   Treasury.Policy treasury) throws Exception {
        return Tx.run(c, () -> {
            // When TermDeposits.legacyClosed is true, savings interest is skipped and the event
            // list starts empty.
            var events = TermDeposits.legacyClosed(c)
                ? new java.util.ArrayList<Event>()
                : Savings.payInterest(c, rules, worldTick, nowMs, treasury);
            for (Borrower borrower : dueLoans(c, worldTick)) {
                UUID player = borrower.player();
                Loan loan = borrower.loan();
                // The OVERDUE event and credit note are issued once per loan. A loan first seen
                // after its foreclosure tick gets both OVERDUE and FORECLOSED in the same pass.
                if (!borrower.overdueNotified()) {
                    events.add(new Event(player, Kind.OVERDUE, loan.balance(), loan.first(),
                        loan.collateral().size(), loan.id()));
                    Credit.note(c, player, "loan.overdue", nowMs, "#" + loan.id());
                }
                if (worldTick >= loan.foreclosureTick()) {
                    // Parcels pass to the server before the FORECLOSED event and credit note are
                    // recorded.
                    foreclose(c, player, loan, nowMs);
                    Credit.note(c, player, "loan.foreclosed", nowMs, "#" + loan.id());
                    events.add(new Event(player, Kind.FORECLOSED, loan.balance(), loan.first(),
                        loan.collateral().size(), loan.id()));
                } else {
                    // The flag keeps the loan out of later due queries until its foreclosure tick.
                    try (PreparedStatement ps = c.prepareStatement(
                            "UPDATE bank_loans SET overdue_notified=1 WHERE id=?")) {
                        ps.setLong(1, loan.id());
                        ps.executeUpdate();
                    }
                }
            }
            // The caller receives an immutable copy.
            return List.copyOf(events);
        });
    }

    private static void foreclose(Connection c, UUID player, Loan loan, long nowMs)
            throws SQLException {
        int n = loan.collateral().size();
        // The balance is split across the parcels, and the remainder goes to the first one. For
        // example, 1001 over 3 parcels gives 335, 333, 333.
        long share = loan.balance() / n;
        long rest = loan.balance() - share * n;
        for (int i = 0; i < n; i++) {
            var key = loan.collateral().get(i);
            var claim = Claims.byId(c, key.id()).orElse(null);
            // A parcel that is no longer the borrower's, or is listed for sale, raises an
            // exception that propagates out of tick.
            if (!canPledge(claim, player)) {
                throw new IllegalStateException("압류 부지의 대출 담보 정보가 일치하지 않음: " + key);
            }
            // Ownership passes to the server account and all trusts on the parcel are cleared.
            Claims.update(c, claim.withOwner(OwnerType.SERVER, "server", nowMs));
            Claims.clearTrusts(c, key.id());
            long remaining = share + (i == 0 ? rest : 0);
            // With a balance below the parcel count, shares are 0. For example, 2 over 3 parcels
            // gives 2, 1, 1 after this floor.
            if (remaining <= 0) {
                // 압류 기록에는 최소 1의 잔액을 남긴다
                remaining = 1;
            }
            try (PreparedStatement ps = c.prepareStatement("""
                    INSERT INTO bank_foreclosures(claim_id, former_owner, remaining, seized_at)
                    VALUES (?, ?, ?, ?)""")) {
                ps.setLong(1, key.id());
                ps.setString(2, player.toString());
                ps.setLong(3, remaining);
                ps.setLong(4, nowMs);
                ps.executeUpdate();
            }
        }
        // Collateral rows are removed, but each parcel stays locked through its new foreclosure
        // row.
        closeLoan(c, loan.id());
        // Recorded with a null actor id under the bank's name.
        AuditLog.record(c, nowMs, null, "은행", "bank.foreclose", player.toString(),
            "loan=#" + loan.id() + " amount=" + loan.balance() +
            " collateral=" + loan.collateral());
    }

    /**
     * Shared by borrow and foreclose: the claim must exist, be player-owned by this UUID and have
     * no sale price.
     */
    private static boolean canPledge(ClaimInfo claim, UUID player) {
        return claim != null && claim.ownerType() == OwnerType.PLAYER
            && claim.ownerId().equals(player.toString()) && claim.salePrice() == null;
    }

    private static List<Borrower> dueLoans(Connection c, long worldTick)
            throws SQLException {
        List<Borrower> borrowers = new ArrayList<>();
        // Selects loans at or past foreclosure whatever their flag, plus due loans not yet
        // notified, earliest due first.
        try (PreparedStatement ps = c.prepareStatement("""
                SELECT id, player_uuid, balance, due_at, foreclosure_at, overdue_notified
                FROM bank_loans
                WHERE foreclosure_at<=? OR (overdue_notified=0 AND due_at<=?)
                ORDER BY due_at, id""")) {
            ps.setLong(1, worldTick);
            ps.setLong(2, worldTick);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    borrowers.add(new Borrower(UUID.fromString(rs.getString("player_uuid")),
                        new Loan(rs.getLong("id"), List.of(), rs.getLong("balance"),
                            rs.getLong("due_at"), rs.getLong("foreclosure_at")),
                        rs.getBoolean("overdue_notified")));
                }
            }
        }
        // Collateral is loaded in a second pass, after the loan cursor has closed.
        List<Borrower> out = new ArrayList<>();
        for (Borrower b : borrowers) {
            Loan l = b.loan();
            out.add(new Borrower(b.player(), new Loan(l.id(), collateralOf(c, l.id()),
                l.balance(), l.dueTick(), l.foreclosureTick()), b.overdueNotified()));
        }
        return out;
    }

    private static List<ParcelRef> collateralOf(Connection c, long loanId)
            throws SQLException {
        List<ParcelRef> out = new ArrayList<>();
        // The join with claims drops collateral rows whose claim no longer exists. Ordering by
        // rowid keeps first() stable.
        try (PreparedStatement ps = c.prepareStatement("""
                SELECT cl.id, cl.dim, cl.cx, cl.cz, cl.y_min, cl.y_max
                FROM bank_loan_collateral b JOIN claims cl ON cl.id = b.claim_id
                WHERE b.loan_id=? ORDER BY b.rowid""")) {
            ps.setLong(1, loanId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new ParcelRef(rs.getLong(1), new ChunkKey(rs.getString(2),
                        rs.getInt(3), rs.getInt(4)), rs.getInt(5), rs.getInt(6)));
                }
            }
        }
        return out;
    }

    public static List<Loan> loans(Connection c, UUID player) throws SQLException {
        // Same two-pass pattern: loan rows first, then each loan's collateral.
        List<long[]> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("""
                SELECT id, balance, due_at, foreclosure_at FROM bank_loans
                WHERE player_uuid=? ORDER BY due_at, id""")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add(new long[]{rs.getLong(1), rs.getLong(2),
                    rs.getLong(3), rs.getLong(4)});
            }
        }
        List<Loan> out = new ArrayList<>();
        for (long[] r : rows)
            out.add(new Loan(r[0], collateralOf(c, r[0]), r[1], r[2], r[3]));
        return List.copyOf(out);
    }

    private static void closeLoan(Connection c, long loanId) throws SQLException {
        // Collateral rows are deleted before the loan row itself.
        try (PreparedStatement ps = c.prepareStatement(
                "DELETE FROM bank_loan_collateral WHERE loan_id=?")) {
            ps.setLong(1, loanId);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM bank_loans WHERE id=?")) {
            ps.setLong(1, loanId);
            ps.executeUpdate();
        }
    }

    /**
     * Maps player-side payment failures. borrow maps treasury shortfalls to BANK_FUNDS instead.
     */
    static Result transferFailure(TransferResult paid) {
        return paid.error() == TransferError.INSUFFICIENT_FUNDS
            ? Result.INSUFFICIENT_FUNDS : Result.INVALID_AMOUNT;
    }

    static void audit(Connection c, UUID player, String reason, long amount,
                      List<ParcelRef> collateral, long nowMs) throws SQLException {
        // Falls back to the UUID string when no player record exists.
        String playerName = PlayerRepository.byUuid(c, player)
            .map(PlayerInfo::name).orElse(player.toString());
        String detail = "amount=" + amount;
        if (collateral != null && !collateral.isEmpty()) {
            // A single parcel is printed on its own, and several as the list's toString.
            detail += " collateral=" + (collateral.size() == 1
                ? collateral.get(0).toString() : collateral.toString());
        }
        AuditLog.record(c, nowMs, player, playerName, reason, player.toString(), detail);
    }
}
