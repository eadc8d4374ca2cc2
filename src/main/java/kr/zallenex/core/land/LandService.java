/*
 * Runs land claims through one JDBC connection: buying an empty height range or a listed claim,
 * extending a claim up or down, selling to the nation or to another player, and owner or admin
 * edits. The steps that move money run their body through transact, which opens a transaction or
 * nests a savepoint inside the caller's. Any later failure throws Tx.Abort with the LandResult to
 * return, which undoes earlier ledger and claim writes. Simpler edits go through update, which
 * loads the claim, checks canManage and, when asked, the bank lock, then applies a Change. Prices
 * are recomputed on the server and compared with the value the client agreed to, so a mismatch
 * returns PRICE_CHANGED instead of charging.
 */
package kr.zallenex.core.land;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Optional;
import java.util.UUID;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.bank.Bank;
import kr.zallenex.core.db.Tx;
import kr.zallenex.core.market.LandTax;
import kr.zallenex.core.market.PriceIndex;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.TransferError;
import kr.zallenex.core.money.TransferResult;
import kr.zallenex.core.party.Parties;
import kr.zallenex.core.party.Party;

/**
 * 땅 거래 오케스트레이션. 구매·판매·확장·관리자 동작을 트랜잭션 안에서 처리한다.
 */
public final class LandService {

    private LandService() {}

    /**
     * With autocommit on there is no enclosing transaction, so Tx.runOrAbort handles the body.
     * Otherwise a savepoint scopes this body inside the caller's transaction. On success the
     * savepoint is released. A Tx.Abort rolls back to the savepoint and returns the result it
     * carries. Any other exception rolls back to the savepoint and is rethrown. Either way the
     * caller's earlier work survives a failed land step.
     */
    @SuppressWarnings("SavepointNoTransaction")
    private static LandResult transact(Connection c, Tx.Body<LandResult> body) throws Exception {
        if (c.getAutoCommit()) return Tx.runOrAbort(c, body);
        Savepoint savepoint = c.setSavepoint();
        try {
            LandResult result = body.run();
            c.releaseSavepoint(savepoint);
            return result;
        } catch (Tx.Abort abort) {
            c.rollback(savepoint);
            c.releaseSavepoint(savepoint);
            return (LandResult) abort.result;
        } catch (Exception failure) {
            c.rollback(savepoint);
            c.releaseSavepoint(savepoint);
            throw failure;
        }
    }

    /** 월드 수직 범위. minY 포함, maxY 포함. */
    public record Bounds(int minY, int maxY) {
        /**
         * Equal minY and maxY is accepted, which gives a world exactly one block tall.
         */
        public Bounds {
            if (maxY < minY) throw new IllegalArgumentException("높이 한계 오류");
        }
    }

    /** 확장 방향. UP=위로(y max 증가), DOWN=아래로(y min 감소). */
    public enum Side { UP, DOWN }

    /** 새 땅 구매 계획. 기본 범위는 서버가 계산한다. */
    public record Site(int yMin, int yMax, LandPricing.Quote quote) {}

    /** 확장 견적. OK 이외는 price=0 + 해당 code. OK 이외는 실행 금지. */
    public record ExtendQuote(LandResult.Code code, int yMin, int yMax, long price, int maxLayers) {
        /**
         * Only an OK quote may be passed on to extend; every other code carries price 0.
         */
        public boolean ok() { return code == LandResult.Code.OK; }
    }

    /** 갱신 콜백. */
    private interface Change { void apply(ClaimInfo claim) throws Exception; }

    /** y를 기준으로 기본 높이 범위를 잡고, 월드 범위를 넘으면 반대쪽으로 밀어 맞춘다. */
    public static int[] defaultRange(int y, LandPricing.Vertical v, Bounds b) {
        // Centres the default height range on y. Example: y=60, below=3, above=5 gives 57..65.
        int lo = y - v.below(), hi = y + v.above();
        // If the range hits the floor, the overshoot is moved to the top so the height stays the
        // same. Example: y=1 with world minY 0 gives -2..6, which becomes 0..8.
        if (lo < b.minY()) { hi += b.minY() - lo; lo = b.minY(); }
        if (hi > b.maxY()) { lo -= hi - b.maxY(); hi = b.maxY(); }
        // If the range is taller than the world, the second shift can push lo under minY again, so
        // both ends are clamped once more.
        return new int[]{Math.max(lo, b.minY()), Math.min(hi, b.maxY())};
    }

    public static Optional<Site> planNew(Connection c, ChunkKey k, int y, Bounds b, OwnerType type,
                                         String owner, UUID buyer, LandRules rules) throws SQLException {
        // Returns empty when y is outside the world or a claim already covers y; no site can be
        // planned in either case.
        if (y < b.minY() || y > b.maxY()) return Optional.empty();
        if (Claims.at(c, k, y).isPresent()) return Optional.empty();
        int[] range = defaultRange(y, rules.pricing().vertical(), b);
        int lo = range[0], hi = range[1];
        // Trims the default range against neighbouring claims. A claim wholly below y raises lo to
        // just above it, and one wholly above y lowers hi to just under it. Example: default
        // 57..65 at y=60 with a neighbour at 50..58 gives 59..65.
        for (ClaimInfo other : Claims.overlapping(c, k, lo, hi, 0L)) {
            if (other.yMax() < y) {
                lo = Math.max(lo, other.yMax() + 1);
            } else if (other.yMin() > y) {
                hi = Math.min(hi, other.yMin() - 1);
            }
        }
        // The quote uses the trimmed range, so the price matches the range that buy will insert.
        return Optional.of(new Site(lo, hi, quote(c, k, type, owner, buyer, rules, lo, hi)));
    }

    /** 청크 구매 수수료 10%. 소수점은 정수로 버린다. */
    public static long saleFee(long gross) { return saleFee(gross, 10); }

    /**
     * The percent must be within 0..100 and gross must not be negative; otherwise an
     * IllegalArgumentException is thrown.
     */
    public static long saleFee(long gross, int percent) {
        if (gross < 0 || percent < 0 || percent > 100)
            throw new IllegalArgumentException("땅 거래 금액 또는 비율 범위 오류");
        // Splits gross into hundreds and remainder so gross*percent is never formed, which avoids
        // long overflow. The result is still floor(gross*percent/100). Example: 1234 at 10% is
        // 12*10 + 34*10/100 = 120 + 3 = 123.
        return gross / 100 * percent + gross % 100 * percent / 100;
    }

    /** 국가 환매 금액. 현재 땅 가치에 환매 비율을 적용한다. */
    public static long nationOffer(Connection c, ClaimInfo claim, LandRules rules) throws Exception {
        // The party is looked up only for a player owner; together with the owner it tells
        // LandPricing.mine which nearby claims count as the owner's own.
        Long party = claim.ownerType() == OwnerType.PLAYER
                ? Parties.partyOf(c, UUID.fromString(claim.ownerId())).map(Party::id).orElse(null) : null;
        int others = LandPricing.others(c, claim.key(), rules.pricing().densityRadius(),
                LandPricing.mine(claim.ownerType(), claim.ownerId(), party));
        long value = LandPricing.value(rules.pricing(), others, PriceIndex.current(c),
                claim.yMin(), claim.yMax());
        // Applies the buyback percentage with the same floor rounding as the sale fee; a
        // percentage outside 0..100 throws.
        return saleFee(value, rules.nationBuybackPercent());
    }

    /** 국가 환매와 직거래가 공유하는 판정 — 소유 여부, 관리 권한, 은행 잠금만 본다. */
    public static LandResult saleEligibility(Connection c, ClaimInfo claim, UUID seller) throws Exception {
        // The checks run in a fixed order, so a claim that is both unmanageable and mortgaged
        // reports NOT_OWNER.
        if (claim == null) return LandResult.of(LandResult.Code.NO_CLAIM);
        if (!canManage(c, claim, seller)) return LandResult.of(LandResult.Code.NOT_OWNER);
        if (Bank.locked(c, claim.id())) return LandResult.of(LandResult.Code.MORTGAGED);
        return LandResult.of(LandResult.Code.OK);
    }

    /** 빈 자리는 새로 구매하고, 이미 땅이 있으면 판매 중인 땅을 산다. partyId가 있으면 단체 소유로 산다. */
    public static LandResult buy(Connection c, ChunkKey k, int y, Bounds bounds, UUID buyer, Long partyId,
                                 LandRules rules, long now) throws Exception {
        return transact(c, () -> {
            // Defaults to personal ownership. With partyId set, the buyer must lead that party, or
            // NO_PARTY is returned before anything is read or paid.
            OwnerType newType = OwnerType.PLAYER; String newOwner = buyer.toString();
            if (partyId != null) {
                Optional<Party> p = Parties.byId(c, partyId);
                if (p.isEmpty() || !p.get().leader().equals(buyer)) return LandResult.of(LandResult.Code.NO_PARTY);
                newType = OwnerType.PARTY; newOwner = String.valueOf(partyId);
            }

            // Both cases in which planNew returns empty are checked here and in the seller lookup
            // below. orElseThrow can only fire if Claims.at answers differently on its second
            // lookup, and transact then rolls back.
            if (y < bounds.minY() || y > bounds.maxY()) return LandResult.of(LandResult.Code.OUT_OF_RANGE);
            ClaimInfo seller = Claims.at(c, k, y).orElse(null);
            Site site = null;
            if (seller == null) {
                site = planNew(c, k, y, bounds, newType, newOwner, buyer, rules).orElseThrow();
                // Free rules charge 0, and transfer skips a zero amount entirely.
                long price = rules.free() ? 0L : site.quote().price();
                LandResult eligible = buyerEligibility(c, newType, newOwner, rules);
                if (!eligible.ok()) return eligible;
                // A personal purchase pays from the buyer's own account; a party purchase pays
                // from the party's account.
                long payer = partyId == null
                        ? Accounts.playerAccount(c, buyer, now)
                        : Accounts.account(c, AccountType.PARTY, newOwner, now);
                // Payment comes before the insert, so an abort for insufficient funds leaves no
                // claim row behind.
                transfer(c, payer, Accounts.system(c, AccountType.TREASURY), price,
                        "land.buy", k, buyer, now, LandResult.Code.INSUFFICIENT_FUNDS);
                ClaimInfo created = Claims.insert(c, k, site.yMin(), site.yMax(), newType, newOwner, null, now);
                return new LandResult(LandResult.Code.OK, price, created.id());
            }
            // If y is already claimed, the request becomes a purchase of that claim, which must be
            // listed for sale.
            return purchaseListed(c, seller, buyer, partyId, newType, newOwner, rules, now);
        });
    }

    /** 저장된 클릭 참조가 구매 확인 사이에 바뀌지 않았을 때만 같은 id를 산다. */
    public static LandResult buyListed(Connection c, ClaimInfo expected, UUID buyer, Long partyId,
                                       LandRules rules, long now) throws Exception {
        return transact(c, () -> {
            // The stored click must still equal the current row. Any change to the price or the
            // owner gives CLAIM_CHANGED, so the buyer is charged the price they confirmed.
            if (expected == null || expected.salePrice() == null || expected.salePrice() < 1
                    || !expected.equals(Claims.byId(c, expected.id()).orElse(null))) {
                return LandResult.of(LandResult.Code.CLAIM_CHANGED);
            }
            OwnerType newType = OwnerType.PLAYER; String newOwner = buyer.toString();
            if (partyId != null) {
                Optional<Party> party = Parties.byId(c, partyId);
                if (party.isEmpty() || !party.get().leader().equals(buyer)) return LandResult.of(LandResult.Code.NO_PARTY);
                newType = OwnerType.PARTY; newOwner = String.valueOf(partyId);
            }
            return purchaseListed(c, expected, buyer, partyId, newType, newOwner, rules, now);
        });
    }

    /**
     * The checks run in this order: bank lock, server ownership, self-dealing, listing, price,
     * then buyer eligibility. The first failure decides the code returned. The listed price is the
     * gross that settlePlayerSale charges.
     */
    private static LandResult purchaseListed(Connection c, ClaimInfo seller, UUID buyer, Long partyId,
                                             OwnerType newType, String newOwner, LandRules rules, long now) throws Exception {
        if (Bank.locked(c, seller.id())) return LandResult.of(LandResult.Code.MORTGAGED);
        if (seller.ownerType() == OwnerType.SERVER) return LandResult.of(LandResult.Code.NOT_FOR_SALE);
        if (selfDealing(c, seller, buyer, partyId)) return LandResult.of(LandResult.Code.ALREADY_OWNER);
        if (seller.salePrice() == null) return LandResult.of(LandResult.Code.NOT_FOR_SALE);
        if (seller.salePrice() < 1) return LandResult.of(LandResult.Code.INVALID_PRICE);
        LandResult eligible = buyerEligibility(c, newType, newOwner, rules);
        if (!eligible.ok()) return eligible;
        long payer = partyId == null
                ? Accounts.playerAccount(c, buyer, now)
                : Accounts.account(c, AccountType.PARTY, newOwner, now);
        return settlePlayerSale(c, seller, buyer, payer, newType, newOwner,
                seller.salePrice(), rules, now, "land.sale");
    }

    public static ExtendQuote quoteExtend(Connection c, ClaimInfo claim, Side side, int layers,
                                          Bounds bounds, LandRules rules) throws SQLException {
        // The maximum is computed first so that every quote, failed or not, reports how many
        // layers are still possible.
        int max = maxExtend(c, claim, side, bounds, rules);
        if (layers < 1) return new ExtendQuote(LandResult.Code.INVALID_LAYERS, claim.yMin(), claim.yMax(), 0L, max);
        // Example: a claim at 60..65 extended UP by 3 becomes 60..68; DOWN by 3 it becomes 57..65.
        int newMin = side == Side.DOWN ? claim.yMin() - layers : claim.yMin();
        int newMax = side == Side.UP ? claim.yMax() + layers : claim.yMax();
        // Checked before NO_ROOM, so exceeding the height cap reports MAX_HEIGHT even though max
        // also includes the cap.
        if (claim.height() + layers > rules.pricing().vertical().maxHeight())
            return new ExtendQuote(LandResult.Code.MAX_HEIGHT, newMin, newMax, 0L, max);
        if (layers > max) return new ExtendQuote(LandResult.Code.NO_ROOM, newMin, newMax, 0L, max);

        // Only the added slice is priced: 66..68 for the UP example, 57..59 for DOWN.
        int addMin = side == Side.DOWN ? newMin : claim.yMax() + 1;
        int addMax = side == Side.UP ? newMax : claim.yMin() - 1;
        Long party = claim.ownerType() == OwnerType.PLAYER
                ? Parties.partyOf(c, UUID.fromString(claim.ownerId())).map(Party::id).orElse(null) : null;
        int others = LandPricing.others(c, claim.key(), rules.pricing().densityRadius(),
                LandPricing.mine(claim.ownerType(), claim.ownerId(), party));
        // The claim being extended is not counted among the owner's holdings; the count is floored
        // at 0.
        int owned = Math.max(0, Claims.countByOwner(c, claim.ownerType(), claim.ownerId()) - 1);
        long price = LandPricing.extensionPrice(rules.pricing(), owned, others,
                PriceIndex.current(c), addMin, addMax);
        return new ExtendQuote(LandResult.Code.OK, newMin, newMax, price, max);
    }

    public static int maxExtend(Connection c, ClaimInfo claim, Side side, Bounds bounds, LandRules rules)
            throws SQLException {
        // Starts from the layers still allowed by maxHeight. It is then narrowed by the world edge
        // and by the nearest other claim in the same column on the chosen side.
        int limit = rules.pricing().vertical().maxHeight() - claim.height();
        if (side == Side.UP) {
            limit = Math.min(limit, bounds.maxY() - claim.yMax());
            for (ClaimInfo other : Claims.column(c, claim.key())) {
                if (other.id() != claim.id() && other.yMin() > claim.yMax())
                    limit = Math.min(limit, other.yMin() - claim.yMax() - 1);
            }
        } else {
            limit = Math.min(limit, claim.yMin() - bounds.minY());
            for (ClaimInfo other : Claims.column(c, claim.key())) {
                if (other.id() != claim.id() && other.yMax() < claim.yMin())
                    limit = Math.min(limit, claim.yMin() - other.yMax() - 1);
            }
        }
        // A claim already taller than maxHeight yields a negative limit, which is reported as 0.
        return Math.max(0, limit);
    }

    /** 서버가 다시 계산한 가격이 클라이언트가 동의한 값과 같을 때만 확장한다. */
    public static LandResult extend(Connection c, long claimId, UUID actor, Side side, int layers,
                                    Bounds bounds, long expectedPrice, LandRules rules,
                                    long now) throws Exception {
        return transact(c, () -> {
            ClaimInfo claim = Claims.byId(c, claimId).orElse(null);
            // The row is reloaded inside the transaction, so the checks below see current
            // ownership, lock, listing and tax state.
            if (claim == null) return LandResult.of(LandResult.Code.NO_CLAIM);
            if (!canManage(c, claim, actor)) return LandResult.of(LandResult.Code.NOT_OWNER);
            if (Bank.locked(c, claimId)) return LandResult.of(LandResult.Code.MORTGAGED);
            if (claim.salePrice() != null) return LandResult.of(LandResult.Code.ON_SALE);
            if (LandTax.arrears(c, claim.ownerType(), claim.ownerId()) > 0L)
                return LandResult.of(LandResult.Code.TAX_ARREARS);

            ExtendQuote q = quoteExtend(c, claim, side, layers, bounds, rules);
            if (!q.ok()) return LandResult.of(q.code());
            // On a mismatch nothing is charged and the fresh price is returned, so the client can
            // confirm again.
            if (q.price() != expectedPrice)
                return new LandResult(LandResult.Code.PRICE_CHANGED, q.price(), claimId);

            // The owner pays, not the actor. A party claim is charged to the party's account even
            // when its leader acts.
            transfer(c, ownerAccount(c, claim, now), Accounts.system(c, AccountType.TREASURY), q.price(),
                    "land.extend", claim.key(), actor, now, LandResult.Code.INSUFFICIENT_FUNDS);
            // Payment happens first. If the move fails, Tx.Abort rolls the payment back through
            // transact.
            if (!Claims.move(c, claimId, claim.key(), q.yMin(), q.yMax()))
                throw new Tx.Abort(LandResult.of(LandResult.Code.OVERLAP));
            AuditLog.record(c, now, actor, actor.toString(), "land.extend", claim.ref().toString(),
                    "side=" + side + " layers=" + layers + " y=" + claim.yMin() + "~" + claim.yMax()
                            + "->" + q.yMin() + "~" + q.yMax() + " price=" + q.price());
            return new LandResult(LandResult.Code.OK, q.price(), claimId);
        });
    }

    /** 클릭했던 땅이 바뀌지 않았고 환매가가 동의값과 같을 때만 국고에서 대금을 주고 땅을 삭제한다. */
    public static LandResult sellToNation(Connection c, ClaimInfo expected, UUID seller,
                                          long expectedPayout, LandRules rules, long now) throws Exception {
        return transact(c, () -> {
            if (expected == null) return LandResult.of(LandResult.Code.NO_CLAIM);
            ChunkKey k = expected.key();
            ClaimInfo claim = Claims.byId(c, expected.id()).orElse(null);
            // sameClaim matches id, owner and createdAt only. A height change passes this check,
            // but the payout is recomputed and compared below.
            if (!sameClaim(claim, expected)) return LandResult.of(LandResult.Code.CLAIM_CHANGED);
            LandResult eligible = saleEligibility(c, claim, seller);
            if (!eligible.ok()) return eligible;
            long payout = nationOffer(c, claim, rules);
            // A zero or negative payout is rejected with INVALID_PRICE; this covers a buyback
            // percentage of 0.
            if (payout <= 0L) return LandResult.of(LandResult.Code.INVALID_PRICE);
            if (payout != expectedPayout) {
                return new LandResult(LandResult.Code.PRICE_CHANGED, payout);
            }
            long treasury = Accounts.system(c, AccountType.TREASURY);
            // The treasury is checked first to return a plain result. transfer maps the same
            // shortfall to the same code if the balance moves in between.
            if (Accounts.balance(c, treasury) < payout) {
                return LandResult.of(LandResult.Code.TREASURY_INSUFFICIENT_FUNDS);
            }
            transfer(c, treasury, ownerAccount(c, claim, now), payout, "land.sell_nation",
                    k, seller, now, LandResult.Code.TREASURY_INSUFFICIENT_FUNDS);
            // The claim is deleted only after the payout succeeds, inside the same transaction.
            Claims.delete(c, claim.id());
            AuditLog.record(c, now, seller, seller.toString(), "land.sell_nation",
                    claim.ref().toString(), "owner=" + claim.ownerType() + ":" + claim.ownerId()
                            + " payout=" + payout);
            return new LandResult(LandResult.Code.OK, payout);
        });
    }

    /** 플레이어끼리 청크를 직접 거래한다. 구매자는 개인 소유로 받는다. */
    public static LandResult directSale(Connection c, ClaimInfo expectedClaim, UUID seller,
                                        UUID buyer, long gross, LandRules rules, long now) throws Exception {
        return transact(c, () -> {
            // The price is validated before any lookup.
            if (gross < 1) return LandResult.of(LandResult.Code.INVALID_PRICE);
            if (expectedClaim == null) return LandResult.of(LandResult.Code.NO_CLAIM);
            ClaimInfo current = Claims.byId(c, expectedClaim.id()).orElse(null);
            if (!sameClaim(current, expectedClaim)) return LandResult.of(LandResult.Code.CLAIM_CHANGED);
            LandResult eligible = saleEligibility(c, current, seller);
            if (!eligible.ok()) return eligible;
            // The buyer is rejected if they are the seller, the player owner, or a member of the
            // owning party. No buyer party is passed, so the buyer always receives the claim
            // personally.
            if (seller.equals(buyer) || selfDealing(c, expectedClaim, buyer, null)) {
                return LandResult.of(LandResult.Code.ALREADY_OWNER);
            }
            eligible = buyerEligibility(c, OwnerType.PLAYER, buyer.toString(), rules);
            if (!eligible.ok()) return eligible;
            long payer = Accounts.playerAccount(c, buyer, now);
            return settlePlayerSale(c, current, buyer, payer, OwnerType.PLAYER,
                    buyer.toString(), gross, rules, now, "land.direct_sale");
        });
    }

    private static boolean sameClaim(ClaimInfo current, ClaimInfo expected) {
        // Compares identity and ownership, not the full record. A listing or range change alone
        // does not count as a different claim here.
        return current != null && current.id() == expected.id()
                && current.ownerType() == expected.ownerType()
                && current.ownerId().equals(expected.ownerId())
                && current.createdAt() == expected.createdAt();
    }

    private static LandResult buyerEligibility(Connection c, OwnerType type, String owner, LandRules rules)
            throws SQLException {
        // Tax arrears are checked before the holding limit. Example: with maxChunks 5, an owner
        // who already has 5 claims gets LIMIT.
        if (LandTax.arrears(c, type, owner) > 0L) return LandResult.of(LandResult.Code.TAX_ARREARS);
        return Claims.countByOwner(c, type, owner) >= rules.maxChunks()
                ? LandResult.of(LandResult.Code.LIMIT) : LandResult.of(LandResult.Code.OK);
    }

    private static boolean selfDealing(Connection c, ClaimInfo seller, UUID buyer, Long buyerParty)
            throws SQLException {
        // For a player-owned claim, the buyer is rejected if they are the owner, or if they buy
        // for a party that the owner belongs to.
        if (seller.ownerType() == OwnerType.PLAYER) {
            UUID owner = UUID.fromString(seller.ownerId());
            return owner.equals(buyer) || buyerParty != null && Parties.partyOf(c, owner)
                    .map(Party::id).filter(buyerParty::equals).isPresent();
        }
        if (seller.ownerType() == OwnerType.PARTY) {
            // For a party-owned claim, the buyer is rejected if they buy for that same party, or
            // if they personally belong to it.
            return buyerParty != null && seller.ownerId().equals(String.valueOf(buyerParty))
                    || Parties.partyOf(c, buyer).map(Party::id).map(String::valueOf)
                    .filter(seller.ownerId()::equals).isPresent();
        }
        return false;
    }

    private static LandResult settlePlayerSale(Connection c, ClaimInfo seller, UUID buyer, long payer,
                                               OwnerType newType, String newOwner, long gross,
                                               LandRules rules, long now, String auditAction) throws Exception {
        // The full gross is checked before the first transfer, so a short balance aborts before
        // any money moves.
        if (Accounts.balance(c, payer) < gross) throw new Tx.Abort(LandResult.of(LandResult.Code.INSUFFICIENT_FUNDS));
        // Example: gross 1000 at 10% gives fee 100; the seller's account receives 900 and the
        // treasury 100.
        long fee = saleFee(gross, rules.saleFeePercent());
        transfer(c, payer, ownerAccount(c, seller, now), gross - fee, "land.buy", seller.key(), buyer, now,
                LandResult.Code.INSUFFICIENT_FUNDS);
        transfer(c, payer, Accounts.system(c, AccountType.TREASURY), fee, "land.sale_fee",
                seller.key(), buyer, now, LandResult.Code.INSUFFICIENT_FUNDS);
        // The new owner starts without the old trusts and chunk name.
        Claims.update(c, seller.withOwner(newType, newOwner, now));
        Claims.clearTrusts(c, seller.id());
        ChunkNames.clear(c, seller.id());
        // Records the sale's gross and height factor with LandPricing, together with the world
        // day.
        LandPricing.recordSale(c, seller.key(), gross, LandPricing.heightBps(rules.pricing(), seller),
                rules.worldDay(), now);
        AuditLog.record(c, now, buyer, buyer.toString(), auditAction, seller.ref().toString(),
                "seller=" + seller.ownerType() + ":" + seller.ownerId()
                        + " buyer=" + newType + ":" + newOwner + " gross=" + gross + " fee=" + fee);
        // The result reports the gross paid, not the seller's net amount.
        return new LandResult(LandResult.Code.OK, gross, seller.id());
    }

    private static void transfer(Connection c, long from, long to, long amount, String reason,
                                 ChunkKey k, UUID actor, long now, LandResult.Code insufficient) throws SQLException {
        // A zero amount posts no ledger entry; free purchases rely on this.
        if (amount == 0L) return;
        TransferResult result = Ledger.transferInTransaction(c, from, to, amount, reason,
                k.toString(), actor, null, now);
        // Throwing Tx.Abort makes transact undo the earlier writes. A shortfall maps to the
        // caller's code, and any other ledger error maps to INVALID_PRICE.
        if (!result.ok()) throw new Tx.Abort(LandResult.of(
                result.error() == TransferError.INSUFFICIENT_FUNDS ? insufficient : LandResult.Code.INVALID_PRICE));
    }

    /** price 를 미리 보여 주기 위한 견적. buy 와 같은 보유 수·밀도·가격 지수를 쓴다. */
    public static LandPricing.Quote quote(Connection c, ChunkKey k, OwnerType type, String owner,
                                          UUID buyer, LandRules rules, int yMin, int yMax) throws SQLException {
        // For a personal buyer, their party is passed to LandPricing.mine together with the owner;
        // for a party purchase no extra party is passed.
        Long party = type == OwnerType.PLAYER ? Parties.partyOf(c, buyer).map(Party::id).orElse(null) : null;
        int owned = Claims.countByOwner(c, type, owner);
        int others = LandPricing.others(c, k, rules.pricing().densityRadius(),
                LandPricing.mine(type, owner, party));
        return LandPricing.quote(rules.pricing(), owned, others, PriceIndex.current(c), yMin, yMax);
    }

    /** 판매 등록. 관리 권한과 담보 잠금을 확인한다. */
    public static LandResult setSale(Connection c, long id, UUID actor, long price) throws Exception {
        // A price below 1 is rejected; listing also requires the claim not to be bank-locked.
        if (price < 1) return LandResult.of(LandResult.Code.INVALID_PRICE);
        return update(c, id, actor, true, ci -> Claims.update(c, ci.withSalePrice(price)));
    }

    public static LandResult cancelSale(Connection c, long id, UUID actor) throws Exception {
        // Cancelling a listing skips the bank-lock check.
        return update(c, id, actor, false, ci -> Claims.update(c, ci.withSalePrice(null)));
    }

    public static LandResult abandon(Connection c, long id, UUID actor) throws Exception {
        // Abandoning requires the claim to be unlocked, so mortgaged land cannot be dropped.
        return update(c, id, actor, true, ci -> Claims.delete(c, id));
    }

    public static LandResult rename(Connection c, long id, UUID actor, String name, long now) throws Exception {
        // A null or blank name clears the current name. Any other name must pass ChunkNames.valid
        // before the transaction starts.
        boolean clear = name == null || name.isBlank();
        if (!clear && !ChunkNames.valid(name)) return LandResult.of(LandResult.Code.INVALID_NAME);
        return update(c, id, actor, false, ci -> {
            if (clear) ChunkNames.clear(c, id); else ChunkNames.set(c, ci, name, now);
        });
    }

    public static LandResult setTrust(Connection c, long id, UUID actor, UUID target,
                                      TrustLevel level) throws Exception {
        // 신뢰 부여는 땅 소유 단체의 구성원에게만 허용한다.
        Optional<ClaimInfo> o = Claims.byId(c, id);
        // The membership check runs only when level is non-null, the claim exists and the actor
        // may manage it. Any other case falls through to update, which reports NO_CLAIM or
        // NOT_OWNER.
        if (level != null && o.isPresent() && canManage(c, o.get(), actor)) {
            Optional<Long> ownerParty = ownerParty(c, o.get());
            Optional<Long> targetParty = Parties.partyOf(c, target).map(Party::id);
            // Both sides must resolve to the same party. An owner with no party rejects every
            // target.
            if (ownerParty.isEmpty() || !ownerParty.equals(targetParty)) {
                return LandResult.of(LandResult.Code.NOT_PARTY_MEMBER);
            }
        }
        return update(c, id, actor, false, ci -> Claims.setTrust(c, id, target, level));
    }

    public static Optional<Long> ownerParty(Connection c, ClaimInfo ci) throws Exception {
        return switch (ci.ownerType()) {
            case PLAYER -> Parties.partyOf(c, UUID.fromString(ci.ownerId())).map(Party::id);
            // A party claim stores the party id as its ownerId, so it parses directly.
            case PARTY -> Optional.of(Long.parseLong(ci.ownerId()));
            case SERVER -> Optional.empty();
        };
    }

    /** 개인 청크를 단체 소유로 전환 - 돈은 이동하지 않는다. */
    public static LandResult toParty(Connection c, long id, UUID actor) throws Exception {
        // Only the personal owner may convert the claim, and only if they lead their own party.
        // The rebuilt record keeps the id, range and createdAt but changes the owner, so sameClaim
        // treats later requests as a changed claim.
        return Tx.run(c, () -> {
            Optional<ClaimInfo> o = Claims.byId(c, id);
            if (o.isEmpty()) return LandResult.of(LandResult.Code.NO_CLAIM);
            ClaimInfo ci = o.get();
            if (ci.ownerType() != OwnerType.PLAYER || !ci.ownerId().equals(actor.toString())) {
                return LandResult.of(LandResult.Code.NOT_OWNER);
            }
            if (Bank.locked(c, id)) return LandResult.of(LandResult.Code.MORTGAGED);
            Optional<Party> p = Parties.partyOf(c, actor);
            if (p.isEmpty() || !p.get().leader().equals(actor)) return LandResult.of(LandResult.Code.NO_PARTY);
            Claims.update(c, new ClaimInfo(ci.id(), ci.key(), ci.yMin(), ci.yMax(),
                    OwnerType.PARTY, String.valueOf(p.get().id()), null, ci.createdAt()));
            return LandResult.of(LandResult.Code.OK);
        });
    }

    // ---- 내부 ------------------------------------------------------------------------------

    public static boolean canManage(Connection c, ClaimInfo ci, UUID actor) throws Exception {
        return switch (ci.ownerType()) {
            // A player claim can be managed only by its owner; a party claim only by the party's
            // current leader; a server claim by no one.
            case PLAYER -> ci.ownerId().equals(actor.toString());
            case PARTY -> Parties.byId(c, Long.parseLong(ci.ownerId()))
                    .map(p -> p.leader().equals(actor)).orElse(false);
            case SERVER -> false;
        };
    }

    /**
     * Applies the change only after the claim exists, the actor may manage it and, when
     * needsUnlocked is set, the claim is not bank-locked. A successful result carries price 0 and
     * the claim id.
     */
    private static LandResult update(Connection c, long id, UUID actor, boolean needsUnlocked, Change change) throws Exception {
        return Tx.run(c, () -> {
            Optional<ClaimInfo> o = Claims.byId(c, id);
            if (o.isEmpty()) return LandResult.of(LandResult.Code.NO_CLAIM);
            if (!canManage(c, o.get(), actor)) return LandResult.of(LandResult.Code.NOT_OWNER);
            // 담보 잡힌 땅은 포기/판매등록 불가.
            if (needsUnlocked && kr.zallenex.core.bank.Bank.locked(c, id))
                return LandResult.of(LandResult.Code.MORTGAGED);
            change.apply(o.get());
            return new LandResult(LandResult.Code.OK, 0L, id);
        });
    }

    // ---- 관리자 동작 -----------------------------------------------------------------------

    /** 청크 전체 높이를 서버 소유로 잠근다. 이미 뭔가 있으면 OVERLAP. */
    public static LandResult adminProtect(Connection c, ChunkKey k, long now) throws Exception {
        return Tx.run(c, () -> {
            // Any claim in the column, at any height, blocks protection. The new claim spans the
            // full Y_ANY range.
            if (!Claims.column(c, k).isEmpty()) return LandResult.of(LandResult.Code.OVERLAP);
            ClaimInfo created = Claims.insert(c, k, ClaimInfo.Y_ANY_MIN, ClaimInfo.Y_ANY_MAX, OwnerType.SERVER, "server", null, now);
            return new LandResult(LandResult.Code.OK, 0L, created.id());
        });
    }

    /** (청크,y)의 클레임을 소유자 무관 즉시 삭제 - 관리자 회수. 담보 잡힌 땅은 MORTGAGED. */
    public static LandResult adminReclaim(Connection c, ChunkKey k, int y) throws Exception {
        // Ignores ownership entirely but still refuses a bank-locked claim.
        return Tx.run(c, () -> {
            ClaimInfo ci = Claims.at(c, k, y).orElse(null);
            if (ci == null) return LandResult.of(LandResult.Code.NO_CLAIM);
            if (Bank.locked(c, ci.id())) return LandResult.of(LandResult.Code.MORTGAGED);
            Claims.delete(c, ci.id());
            return new LandResult(LandResult.Code.OK, 0L, ci.id());
        });
    }

    /** 클레임을 다른 청크·높이로 옮긴다. 소유 권한은 보지 않으며, 겹치면 OVERLAP. */
    public static LandResult adminMove(Connection c, long id, ChunkKey key, int yMin, int yMax,
                                       String actorName, long now) throws Exception {
        return Tx.run(c, () -> {
            ClaimInfo ci = Claims.byId(c, id).orElse(null);
            if (ci == null) return LandResult.of(LandResult.Code.NO_CLAIM);
            // Rejects an inverted range or a blank dimension before attempting the move.
            if (yMax < yMin || key.dim() == null || key.dim().isBlank())
                return LandResult.of(LandResult.Code.INVALID_RANGE);
            // The move is the first write, so a false result needs no rollback and returns OVERLAP
            // directly.
            if (!Claims.move(c, id, key, yMin, yMax)) return LandResult.of(LandResult.Code.OVERLAP);
            kr.zallenex.core.audit.AuditLog.record(c, now, null, actorName, "land.admin_move",
                    ci.ownerType() + ":" + ci.ownerId(),
                    "id=" + id + " " + ci.ref() + " -> " + key + " y" + yMin + "~" + yMax);
            return new LandResult(LandResult.Code.OK, 0L, id);
        });
    }

    /**
     * Any owner type other than PLAYER is resolved as a party account; server claims never reach
     * this method because canManage refuses them.
     */
    private static long ownerAccount(Connection c, ClaimInfo ci, long now) throws Exception {
        return ci.ownerType() == OwnerType.PLAYER
                ? Accounts.playerAccount(c, UUID.fromString(ci.ownerId()), now)
                : Accounts.account(c, AccountType.PARTY, ci.ownerId(), now);
    }
}
