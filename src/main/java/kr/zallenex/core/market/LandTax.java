/*
 * Bills owners of non-server land a periodic tax on market value, moves what their balances allow
 * into the TREASURY account, and carries any shortfall as arrears. collect gathers every land
 * owner plus everyone in land_tax_arrears, prices each owner's parcels through amount and values,
 * adds a late fee on old arrears, and records the last collection day that due and daysUntilNext
 * read back. Unpaid balances live in land_tax_arrears, one row per owner. Once the grace period
 * passes, one parcel moves to server ownership and gets a land_tax_seizures record. pay, forgive
 * and a fully paid collect all hand seized parcels back through release.
 */
package kr.zallenex.core.market;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.bank.Bank;
import kr.zallenex.core.credit.Credit;
import kr.zallenex.core.db.Kv;
import kr.zallenex.core.db.Tx;
import kr.zallenex.core.land.ChunkKey;
import kr.zallenex.core.land.ClaimInfo;
import kr.zallenex.core.land.Claims;
import kr.zallenex.core.land.LandPricing;
import kr.zallenex.core.land.OwnerType;
import kr.zallenex.core.land.ParcelRef;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.tax.TaxLedger;

/**
 * 보유세 — 소유 땅의 시가에 비례해 주기적으로 징수.
 *
 * <p>각 땅의 납부액은 시가 × rateBps / 10,000 이고, 복수 보유는 growthPercent% 누진·
 * maxMultiplier 상한이 적용된다. 저가 필지부터 freeChunks개까지 면세되고, 납부액은 국고로
 * 들어간다. 체납이 있으면 체납금 × lateFeeBps 연체료와 이번 회차 세액을 더한 합계를 부과한다.
 * 합계를 완납하면 체납 기록을 지우고 압류된 땅을 돌려준다. 완납하지 못한 채 seizeAfterDays가
 * 지나면 시가가 가장 큰 땅(은행에 잠긴 땅 제외) 1개를 국가로 환수한다(소유권 이전·신탁 제거,
 * land_tax_seizures 기록, AuditLog). 날짜는 월드 일수, 체납 장부는 land_tax_arrears.
 */
public final class LandTax {
    private LandTax() {}

    /** 이번 회차 청구 결과. seized가 있으면 이번 회차 압류 1개, released는 완납으로 풀려난 땅. */
    public record Charge(OwnerType ownerType, String owner, int chunks, long amount, boolean paid,
                         long paidNow, long arrears, ParcelRef seized, List<ParcelRef> released) {
        /**
         * Shorthand for a charge with no seizure or release: paid means the whole amount was
         * taken, otherwise the whole amount becomes arrears.
         */
        public Charge(OwnerType ownerType, String owner, int chunks, long amount, boolean paid) {
            this(ownerType, owner, chunks, amount, paid, paid ? amount : 0L, paid ? 0L : amount, null, List.of());
        }
    }

    /**
     * paid is what this call took, remaining is the arrears still owed, and released lists the
     * parcels handed back.
     */
    public record Payment(long paid, long remaining, List<ParcelRef> released) {}

    /** rateBps = 시가의 bps/10,000 (350이면 3.5%). growthPercent는 복수 보유 누진 계수. */
    public record Policy(int rateBps, int growthPercent, int maxMultiplier,
                         int freeChunks, int periodDays, LandPricing.Policy land,
                         int lateFeeBps, int seizeAfterDays) {
        /**
         * growthPercent of at least 100 keeps the multiplier from shrinking; lateFeeBps 0 means no
         * fee, and seizeAfterDays 0 turns seizure off because collect only seizes when it is
         * positive.
         */
        public Policy {
            if (rateBps < 0 || growthPercent < 100 || maxMultiplier < 1 || freeChunks < 0 || periodDays < 1
                    || land == null || lateFeeBps < 0 || seizeAfterDays < 0)
                throw new IllegalArgumentException("\ubcf4\uc720\uc138 \uc124\uc815 \ubc94\uc704 \uc624\ub958");
        }
        /** 연체료·압류를 끈 정책. */
        public Policy(int rateBps, int growthPercent, int maxMultiplier,
                      int freeChunks, int periodDays, LandPricing.Policy land) {
            // Zero late fee and zero seizeAfterDays, so arrears grow without a fee and no land is
            // ever seized.
            this(rateBps, growthPercent, maxMultiplier, freeChunks, periodDays, land, 0, 0);
        }
        /** 레거시 호환 — 땅 한 칸당 고정가, 100% 세율, 누진 없음. */
        public static Policy flat(long perChunk) {
            // 10,000 bps taxes 100% of each parcel's market value, growth 100 keeps the multiplier
            // at 1, and period 1 makes collection due every day.
            return new Policy(10_000, 100, 1, 0, 1, LandPricing.Policy.flat(perChunk));
        }
    }

    /**
     * Sorts values ascending, exempts the first freeChunks, then weights each remaining value by a
     * multiplier that starts at 1 and grows by growthPercent/100 per parcel up to maxMultiplier,
     * and takes rateBps/10,000 of the sum, floored. Example: rate 350, growth 150, max 2, one
     * free, values 100,200,300,400 gives 200×1 + 300×1.5 + 400×2 = 1450, and 1450×350/10,000 =
     * 50.75, which floors to 50.
     */
    public static long amount(Policy p, List<Long> values) {
        // A zero rate or a zero base price means no tax, and no pricing work is done.
        if (p.rateBps() == 0 || p.land().basePrice() == 0L) return 0L;
        // Sorting a copy leaves the caller's list in its original order.
        List<Long> ordered = new ArrayList<>(values);
        ordered.sort(Long::compare);   // 저가 필지부터 면세
        BigDecimal growth = BigDecimal.valueOf(p.growthPercent()).divide(BigDecimal.valueOf(100));
        BigDecimal max = BigDecimal.valueOf(p.maxMultiplier());
        BigDecimal multiplier = BigDecimal.ONE;
        BigDecimal taxable = BigDecimal.ZERO;
        for (int i = p.freeChunks(); i < ordered.size(); i++) {
            taxable = taxable.add(BigDecimal.valueOf(ordered.get(i)).multiply(multiplier));
            // Once the cap is reached the multiplier stops changing; rounding to 8 decimals keeps
            // its scale from growing with every multiplication.
            if (multiplier.compareTo(max) < 0) {
                multiplier = multiplier.multiply(growth).setScale(8, RoundingMode.HALF_UP).min(max);
            }
        }
        // The cap keeps longValueExact from throwing, and four capped amounts still fit in a long.
        return taxable.multiply(BigDecimal.valueOf(p.rateBps()))
                .divide(BigDecimal.valueOf(10_000L), 0, RoundingMode.FLOOR)
                .min(BigDecimal.valueOf(Long.MAX_VALUE / 4)).longValueExact();
    }
    /**
     * Gives one market price per claim the owner holds, priced on the given world day, in the
     * order Claims.byOwner returns them.
     */
    public static List<Long> values(Connection c, OwnerType type, String owner, Policy p, long worldDay) throws SQLException {
        List<Long> result = new ArrayList<>();
        for (ClaimInfo ci : Claims.byOwner(c, type, owner)) {
            result.add(LandPricing.market(c, ci, p.land(), worldDay));
        }
        return result;
    }
    /**
     * A missing key (read as Long.MIN_VALUE) means collection has never run, so it is due;
     * otherwise it is due once periodDays have passed. Example: last day 10 and period 7 make it
     * due from day 17.
     */
    public static boolean due(Connection c, Policy p, long worldDay) throws SQLException {
        long last = Kv.getLong(c, LAST, Long.MIN_VALUE);
        return last == Long.MIN_VALUE || worldDay - last >= p.periodDays();
    }
    /**
     * Returns 0 when collection has never run or is overdue. Example: last day 10, period 7,
     * current day 12 leaves 5 days.
     */
    public static long daysUntilNext(Connection c, Policy p, long worldDay) throws SQLException {
        long last = Kv.getLong(c, LAST, Long.MIN_VALUE);
        return last == Long.MIN_VALUE ? 0 : Math.max(0, last + p.periodDays() - worldDay);
    }

    /**
     * Kv key holding the world day of the latest collect run; collect writes it before charging
     * anyone.
     */
    private static final String LAST = "landtax.lastDay";

    /** 레거시 호환 — 누진 없는 고정가 징수. */
    public static List<Charge> collect(Connection c, long perChunk, long now) throws Exception {
        // The flat policy has no late fee and no seizure, and world day 0 is what gets stored as
        // the last collection day.
        return collect(c, Policy.flat(perChunk), 0L, now);
    }

    /** 현재 체납 잔액. 없으면 0. */
    public static long arrears(Connection c, OwnerType ownerType, String owner) throws SQLException {
        // The table is upserted on (owner_type, owner_id), so each owner has at most one amount.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT amount FROM land_tax_arrears WHERE owner_type=? AND owner_id=?")) {
            ps.setString(1, ownerType.name());
            ps.setString(2, owner);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : 0; }
        }
    }

    /** 현재 체납이 시작된 월드 일수. 체납이 없으면 -1을 반환한다. */
    public static long arrearsSince(Connection c, OwnerType ownerType, String owner) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT since_day FROM land_tax_arrears WHERE owner_type=? AND owner_id=?")) {
            ps.setString(1, ownerType.name());
            ps.setString(2, owner);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getLong(1) : -1L; }
        }
    }

    /** 체납액을 더한다. 첫 체납이면 시작일을 기록하고, 플레이어면 신용 기록을 남긴다. */
    public static void addArrears(Connection c, OwnerType ownerType, String owner, long amount, long worldDay, long now) throws SQLException {
        // Non-positive amounts change nothing: no row is written and no ledger or credit entry is
        // made.
        if (amount <= 0) return;
        long current = arrears(c, ownerType, owner);
        long since = arrearsSince(c, ownerType, owner);
        // An outstanding balance keeps its start day, and a fresh one starts on worldDay; addExact
        // throws instead of wrapping. Example: 300 owed since day 5 plus 200 on day 9 gives 500
        // since day 5.
        setArrears(c, ownerType, owner, Math.addExact(current, amount), current > 0 && since >= 0 ? since : worldDay);
        TaxLedger.markArrears(c, ownerType.name(), owner, now);
        // The credit note is made only when a player goes from no arrears to arrears; party owners
        // never get one.
        if (ownerType == OwnerType.PLAYER && current <= 0) {
            Credit.note(c, UUID.fromString(owner), "tax.arrears", now, "wealth");
        }
    }

    private static void setArrears(Connection c, OwnerType ownerType, String owner, long amount, long day) throws SQLException {
        // A zero or negative balance deletes the row, so any row present means positive arrears.
        if (amount <= 0) {
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM land_tax_arrears WHERE owner_type=? AND owner_id=?")) {
                ps.setString(1, ownerType.name());
                ps.setString(2, owner);
                ps.executeUpdate();
            }
            return;
        }
        // The upsert overwrites both the amount and the start day, so callers must pass the since
        // day they want kept.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO land_tax_arrears(owner_type, owner_id, amount, since_day) VALUES (?, ?, ?, ?) "
                        + "ON CONFLICT(owner_type, owner_id) DO UPDATE SET amount=excluded.amount, since_day=excluded.since_day")) {
            ps.setString(1, ownerType.name());
            ps.setString(2, owner);
            ps.setLong(3, amount);
            ps.setLong(4, day);
            ps.executeUpdate();
        }
    }

    private static long account(Connection c, OwnerType ownerType, String owner, long now) throws SQLException {
        // Player owners are parsed as UUIDs for their player account; any other owner type uses
        // the PARTY account keyed by the owner string.
        return ownerType == OwnerType.PLAYER
                ? Accounts.playerAccount(c, UUID.fromString(owner), now)
                : Accounts.account(c, AccountType.PARTY, owner, now);
    }

    /**
     * Takes as much as the balance allows, treating a negative balance as 0. Example: balance 70
     * against 100 owed pays 70. A failed transfer returns 0, so the caller treats the full amount
     * as still owed.
     */
    private static long take(Connection c, long account, long amount, String memo, long now) throws Exception {
        long available = Accounts.balance(c, account);
        long paid = Math.min(Math.max(0, available), amount);
        if (paid <= 0) return 0;
        long treasury = Accounts.system(c, AccountType.TREASURY);
        return Tx.run(c, () -> Ledger.transferInTransaction(c, account, treasury, paid,
                "tax.land", memo, null, null, now).ok()) ? paid : 0;
    }

    /** 가능한 금액만 납부하고 남은 체납을 반환한다. 전액 완납 시에만 압류가 해제된다. */
    public static long payArrears(Connection c, OwnerType ownerType, String owner, long now) throws Exception {
        return pay(c, ownerType, owner, now).remaining();
    }

    /**
     * Settles arrears from the owner's balance as one transaction, keeping the original start day
     * for whatever remains. When nothing is left, which includes an owner who had no arrears to
     * begin with, it releases any parcels still recorded as seized.
     */
    public static Payment pay(Connection c, OwnerType ownerType, String owner, long now) throws Exception {
        return Tx.run(c, () -> {
            long current = arrears(c, ownerType, owner);
            long paid = current <= 0 ? 0
                    : take(c, account(c, ownerType, owner, now), current, "\uccb4\ub0a9", now);
            if (current > 0) setArrears(c, ownerType, owner, current - paid, arrearsSince(c, ownerType, owner));
            List<ParcelRef> released = current - paid > 0 ? List.of() : release(c, ownerType, owner, now);
            return new Payment(paid, Math.max(0, current - paid), released);
        });
    }

    /** 체납금을 탕감하고 0이 된 경우 압류된 땅을 소유 당사자에게 반환한다. */
    public static List<ParcelRef> forgive(Connection c, OwnerType ownerType, String owner, long amount, long now) throws SQLException {
        // Does nothing without arrears or with a non-positive amount; forgiving more than is owed
        // clamps to 0. Example: 500 owed, 800 forgiven gives 0 and triggers release.
        long current = arrears(c, ownerType, owner);
        if (current <= 0 || amount <= 0) return List.of();
        long remaining = Math.max(0, current - amount);
        setArrears(c, ownerType, owner, remaining, arrearsSince(c, ownerType, owner));
        return remaining == 0 ? release(c, ownerType, owner, now) : List.of();
    }

    /** 해당 당사자에게서 현재 국가로 압류된 땅 목록. */
    public static List<ParcelRef> seized(Connection c, OwnerType ownerType, String owner) throws SQLException {
        List<ParcelRef> result = new ArrayList<>();
        // The inner join skips seizure records whose claim no longer exists; results come oldest
        // seizure first.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT cl.id, cl.dim, cl.cx, cl.cz, cl.y_min, cl.y_max FROM land_tax_seizures s "
                        + "JOIN claims cl ON cl.id = s.claim_id WHERE s.owner_type=? AND s.owner_id=? ORDER BY s.seized_at, cl.id")) {
            ps.setString(1, ownerType.name());
            ps.setString(2, owner);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(new ParcelRef(rs.getLong(1), new ChunkKey(rs.getString(2),
                        rs.getInt(3), rs.getInt(4)), rs.getInt(5), rs.getInt(6)));
            }
        }
        return result;
    }

    public static boolean isSeized(Connection c, long claimId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM land_tax_seizures WHERE claim_id=?")) {
            ps.setLong(1, claimId);
            try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
        }
    }

    /**
     * Returns each recorded parcel to the owner only if the server still owns it, but deletes
     * every seizure record either way. A parcel that has since changed hands stays with its new
     * owner and stops being tracked. An audit entry is written only when something came back.
     */
    static List<ParcelRef> release(Connection c, OwnerType ownerType, String owner, long now) throws SQLException {
        List<ParcelRef> keys = seized(c, ownerType, owner);
        List<ParcelRef> returned = new ArrayList<>();
        for (ParcelRef key : keys) {
            ClaimInfo current = Claims.byId(c, key.id()).orElse(null);
            if (current != null && current.ownerType() == OwnerType.SERVER) {
                Claims.update(c, current.withOwner(ownerType, owner, now));
                returned.add(key);
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM land_tax_seizures WHERE claim_id=?")) {
                ps.setLong(1, key.id());
                ps.executeUpdate();
            }
        }
        if (!returned.isEmpty()) {
            AuditLog.record(c, now, null, "\uad6d\uc138\uccad",
                    "tax.land_release", ownerType + ":" + owner, "parcels=" + returned);
        }
        return returned;
    }
    public static List<Charge> collect(Connection c, Policy policy, long worldDay, long now) throws Exception {
        List<Charge> out = new ArrayList<>();
        // The last day is recorded first, so due reports not due for this day whatever happens to
        // the charges below.
        Kv.setLong(c, LAST, worldDay);
        // Keys are TYPE:id, and the split on the first colon keeps ids that contain colons intact;
        // LinkedHashMap keeps owners in claim iteration order.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (ClaimInfo ci : Claims.all(c)) {
            // Server-owned land, which includes seized parcels, is never taxed or counted.
            if (ci.ownerType() == OwnerType.SERVER) continue;
            counts.merge(ci.ownerType() + ":" + ci.ownerId(), 1, Integer::sum);
        }
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT owner_type, owner_id FROM land_tax_arrears")) {
            while (rs.next()) counts.putIfAbsent(rs.getString(1) + ":" + rs.getString(2), 0);
        }
        boolean taxable = policy.rateBps() > 0 && policy.land().basePrice() > 0L;
        for (Map.Entry<String, Integer> owner : counts.entrySet()) {
            String[] parts = owner.getKey().split(":", 2);
            OwnerType type = OwnerType.valueOf(parts[0]);
            String id = parts[1];
            long arrears = arrears(c, type, id);
            long since = arrearsSince(c, type, id);
            // The fee rounds up: 1001 owed at 250 bps is 25.025, charged as 26.
            long fee = arrears <= 0 ? 0 : BigDecimal.valueOf(arrears)
                    .multiply(BigDecimal.valueOf(policy.lateFeeBps()))
                    .divide(BigDecimal.valueOf(10_000L), 0, RoundingMode.CEILING).longValueExact();
            // Owners without land owe no new tax for this period.
            long current = taxable && owner.getValue() > 0
                    ? amount(policy, values(c, type, id, policy, worldDay)) : 0L;
            // Example: arrears 1000, fee 25 and current tax 500 give 1525; a balance of 1200 pays
            // 1200 and leaves 325 owed.
            long total = arrears + fee + current;
            // Owners who owe nothing get no Charge entry.
            if (total <= 0) continue;
            long paid = take(c, account(c, type, id, now), total,
                    owner.getValue() + "\uac1c" + (arrears > 0 ? " +\uccb4\ub0a9" : ""), now);
            long remaining = total - paid;
            // The start day is cleared on full payment, kept when arrears already existed, and
            // otherwise set to today.
            long nextSince = remaining <= 0 ? -1L : since >= 0 ? since : worldDay;
            ParcelRef seized = null;
            // Example: arrears since day 10 with seizeAfterDays 14 allow seizure from day 24; new
            // arrears start today, so seizure never happens on the same run.
            if (remaining > 0 && policy.seizeAfterDays() > 0
                    && worldDay - nextSince >= policy.seizeAfterDays()) {
                ClaimInfo best = null;
                long bestValue = -1;
                // The strict comparison keeps the first of equally valued parcels; if every parcel
                // is bank-locked or none remain, nothing is seized and the start day stays
                // unchanged.
                for (ClaimInfo ci : Claims.byOwner(c, type, id)) {
                    if (Bank.locked(c, ci.id())) continue;   // 은행에 잠긴 땅은 제외
                    long value = LandPricing.market(c, ci, policy.land(), worldDay);
                    if (value > bestValue) { best = ci; bestValue = value; }
                }
                if (best != null) {
                    seized = best.ref();
                    // Once server-owned, the parcel drops out of this owner's count in later runs.
                    Claims.update(c, best.withOwner(OwnerType.SERVER, "server", now));
                    Claims.clearTrusts(c, best.id());   // 이전 소유자가 준 신탁 권한 제거
                    try (PreparedStatement ps = c.prepareStatement(
                            "INSERT INTO land_tax_seizures(claim_id, owner_type, owner_id, seized_at) VALUES (?, ?, ?, ?)")) {
                        ps.setLong(1, best.id());
                        ps.setString(2, type.name());
                        ps.setString(3, id);
                        ps.setLong(4, now);
                        ps.executeUpdate();
                    }
                    AuditLog.record(c, now, null, "\uad6d\uc138\uccad",
                            "tax.land_seize", type + ":" + id,
                            "parcel=" + best.ref() + " value=" + bestValue + " arrears=" + remaining);
                    // Restarting the grace period limits seizure to one parcel per seizeAfterDays.
                    nextSince = worldDay;   // 압류 후 유예 기간을 다시 센다
                }
            }
            // The credit note is made only when this run creates arrears for a player who had none
            // before.
            if (type == OwnerType.PLAYER && remaining > 0 && arrears <= 0)
                Credit.note(c, UUID.fromString(id), "tax.arrears", now, "");
            if (type == OwnerType.PLAYER && seized != null)
                Credit.note(c, UUID.fromString(id), "tax.seized", now, seized.toString());
            // A remaining balance of 0 deletes the arrears row.
            setArrears(c, type, id, remaining, nextSince);
            if (remaining > 0) {
                TaxLedger.markArrears(c, type.name(), id, now);
            }
            // Full payment hands back every parcel still recorded as seized from this owner.
            List<ParcelRef> released = remaining == 0 ? release(c, type, id, now) : List.of();
            // chunks is the claim count from the start of this run, so it still includes a parcel
            // seized just now.
            out.add(new Charge(type, id, owner.getValue(), total, remaining == 0,
                    paid, remaining, seized, released));
        }
        return out;
    }
}
