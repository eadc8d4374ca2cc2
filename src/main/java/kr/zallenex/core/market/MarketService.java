/*
 * Executes player buys and sells against the market. Prices come from posted unit prices when set,
 * otherwise from the MarketMath curve. Money moves through Ledger between the player's account and
 * the MINT and TREASURY system accounts, after which stock, the trade log and the chart are
 * updated. quote() computes the same amounts without writing, and buy/sell can compare their fresh
 * total with a quoted one to reject a price that moved against the player. transact() gives each
 * trade its own transaction, or a savepoint when the caller already has one open.
 */
package kr.zallenex.core.market;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Optional;
import java.util.UUID;

import kr.zallenex.core.db.Kv;
import kr.zallenex.core.db.Tx;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.TransferError;
import kr.zallenex.core.money.TransferResult;

/** 시장 매매 규칙: 가격 계산, 대금 이체, 재고와 거래 기록. */
public final class MarketService {
    private MarketService() {}

    /**
     * total is the net amount after tax or discount; minimumQty is the smallest sell quantity
     * whose net total is positive, and 1 for buys.
     */
    public record Quote(long version, long total, int minimumQty) {}

    /** 이미 트랜잭션 안이면 세이브포인트로 감싸 실패 시 이 거래만 되돌린다. */
    private static MarketResult transact(Connection c, Tx.Body<MarketResult> body)
            throws Exception {
        // With auto-commit on, there is no outer transaction, so Tx.runOrAbort runs the body in
        // its own.
        if (c.getAutoCommit()) return Tx.runOrAbort(c, body);
        Savepoint savepoint = c.setSavepoint();
        try {
            MarketResult result = body.run();
            c.releaseSavepoint(savepoint);
            return result;
        } catch (Tx.Abort aborted) {
            c.rollback(savepoint);
            c.releaseSavepoint(savepoint);
            return (MarketResult) aborted.result;
        } catch (Exception ex) {
            c.rollback(savepoint);
            c.releaseSavepoint(savepoint);
            throw ex;
        }
    }

    /**
     * Returns null for any case buy or sell would reject before pricing; the daily sell limit is
     * not checked here, so sell() can still refuse a quoted sale.
     */
    public static Quote quote(Connection c, UUID player, String itemId, int qty, boolean buying,
                              MarketRules rules, long worldDay, Newbies newbies) throws SQLException {
        if (qty < 1) return null;
        Optional<MarketItem> found = Market.get(c, itemId);
        if (found.isEmpty()) return null;
        MarketItem it = found.get();
        if (buying ? (!it.buyEnabled() || it.stock() < qty)
                : (!it.sellEnabled() || it.stock() > Long.MAX_VALUE - qty)) return null;
        try {
            Amount amount = buying ? buyAmount(c, player, it, qty, worldDay, newbies)
                    : sellAmount(it, qty, rules);
            // The version is returned to the caller; buy and sell use a non-negative expected
            // version only to switch on the comparison of totals.
            return new Quote(it.priceVersion(), amount.total(), amount.minimumQty());
        } catch (ArithmeticException overflow) {
            // 금액이 long 범위를 넘으면 견적을 내지 않는다.
            return null;
        }
    }

    /** 현재 가격으로 체결한다. */
    public static MarketResult sell(Connection c, UUID player, String itemId, int qty,
                                    MarketRules rules, long now, long worldDay) throws Exception {
        // -1 turns the quoted-price check off.
        return sell(c, player, itemId, qty, rules, now, worldDay, -1, 0);
    }

    public static MarketResult sell(Connection c, UUID player, String itemId, int qty,
                                    MarketRules rules, long now, long worldDay,
                                    long expectedPriceVersion, long expectedTotal) throws Exception {
        // Rejected before touching the database: a version below -1, or a negative expected total
        // when the check is on.
        if (qty < 1 || expectedPriceVersion < -1 || (expectedPriceVersion >= 0 && expectedTotal < 0)) {
            return MarketResult.of(MarketResult.Code.INVALID_QTY);
        }
        return transact(c, () -> {
            Optional<MarketItem> found = Market.get(c, itemId);
            if (found.isEmpty()) return MarketResult.of(MarketResult.Code.UNKNOWN_ITEM);
            MarketItem it = found.get();
            if (!it.sellEnabled()) return MarketResult.of(MarketResult.Code.DISABLED);
            // Written as soldToday > limit - qty to avoid overflow; e.g. limit 64, already sold
            // 60, qty 5 gives 60 > 59, so DAILY_LIMIT.
            if (qty > rules.dailySellLimit()
                    || Market.soldToday(c, player.toString(), itemId, now)
                            > (long) rules.dailySellLimit() - qty) {
                return MarketResult.of(MarketResult.Code.DAILY_LIMIT);
            }
            if (it.stock() > Long.MAX_VALUE - qty) return MarketResult.of(MarketResult.Code.INVALID_QTY);
            Amount amount;
            try { amount = sellAmount(it, qty, rules); }
            catch (ArithmeticException overflow) {
                return MarketResult.of(MarketResult.Code.INVALID_QTY);
            }
            if (amount.total() == 0) {
                // The qty field carries the minimum quantity that would give a positive net total,
                // so the caller can report it.
                return new MarketResult(MarketResult.Code.ZERO_TOTAL, 0, 0, amount.minimumQty());
            }
            // Only a lower net total than quoted is refused; a higher one goes through.
            if (expectedPriceVersion >= 0 && amount.total() < expectedTotal) {
                return new MarketResult(MarketResult.Code.PRICE_CHANGED, amount.total(),
                        amount.tax(), qty);
            }
            // gross is the pre-tax amount: it is minted to the player in full, then the tax is
            // moved from the player to the treasury.
            long gross = Math.addExact(amount.total(), amount.tax());
            // 대금은 새로 주조하고, 세금은 유저가 방금 받은 잔고에서 회수한다.
            long acc = Accounts.playerAccount(c, player, now);
            TransferResult paid = Ledger.transferInTransaction(c, Accounts.system(c, AccountType.MINT),
                    acc, gross, "market.sell", itemId + " x" + qty, player, null, now);
            // The tax failure below also throws, which undoes this mint through the rollback in
            // transact.
            if (!paid.ok()) throw new Tx.Abort(MarketResult.of(MarketResult.Code.INVALID_QTY));
            if (amount.tax() > 0) {
                TransferResult taxed = Ledger.transferInTransaction(c, acc,
                        Accounts.system(c, AccountType.TREASURY), amount.tax(),
                        "tax.market", itemId, player, null, now);
                if (!taxed.ok()) throw new Tx.Abort(MarketResult.of(MarketResult.Code.INVALID_QTY));
            }
            Market.adjustStock(c, itemId, qty);
            Market.recordTrade(c, now, worldDay, player.toString(), itemId, "SELL", qty, gross);
            PublishedMarket.recordTrade(c, itemId, player.toString(), false, qty, now);
            // A chart point is recorded only when the item has no posted sell price.
            if (it.postedSell() == null) {
                Market.recordPoint(c, itemId, now, worldTickOf(c, now));
            }
            return new MarketResult(MarketResult.Code.OK, amount.total(), amount.tax(), qty);
        });
    }

    public static MarketResult buy(Connection c, UUID player, String itemId, int qty,
                                   long now, long worldDay) throws Exception {
        return buy(c, player, itemId, qty, now, worldDay, null);
    }

    /** 현재 가격으로 체결한다. */
    public static MarketResult buy(Connection c, UUID player, String itemId, int qty,
                                   long now, long worldDay, Newbies newbies) throws Exception {
        return buy(c, player, itemId, qty, now, worldDay, newbies, -1, 0);
    }

    public static MarketResult buy(Connection c, UUID player, String itemId, int qty,
                                   long now, long worldDay, Newbies newbies,
                                   long expectedPriceVersion, long expectedTotal) throws Exception {
        if (qty < 1 || expectedPriceVersion < -1 || (expectedPriceVersion >= 0 && expectedTotal < 0)) {
            return MarketResult.of(MarketResult.Code.INVALID_QTY);
        }
        return transact(c, () -> {
            Optional<MarketItem> found = Market.get(c, itemId);
            if (found.isEmpty()) return MarketResult.of(MarketResult.Code.UNKNOWN_ITEM);
            MarketItem it = found.get();
            if (!it.buyEnabled()) return MarketResult.of(MarketResult.Code.DISABLED);
            // Checked before pricing, which also keeps stock - i at 1 or more inside buyTotal.
            if (it.stock() < qty) return MarketResult.of(MarketResult.Code.NO_STOCK);
            Amount amount;
            try { amount = buyAmount(c, player, it, qty, worldDay, newbies); }
            catch (ArithmeticException overflow) {
                return MarketResult.of(MarketResult.Code.INVALID_QTY);
            }
            // Only a higher total than quoted is refused; a lower one goes through.
            if (expectedPriceVersion >= 0 && amount.total() > expectedTotal) {
                return new MarketResult(MarketResult.Code.PRICE_CHANGED, amount.total(),
                        0, qty, amount.discount());
            }
            // 신규 유저 할인 한도를 이 거래 안에서 소비한다.
            if (newbies != null) {
                // take recomputes the same discount that buyAmount previewed and writes the usage;
                // since it runs before payment, a failed payment's Abort rolls the usage back too.
                newbies.take(c, player, worldDay, amount.undiscounted(), amount.neutral());
            }
            TransferResult paid = Ledger.transferInTransaction(c, Accounts.playerAccount(c, player, now),
                    Accounts.system(c, AccountType.MINT), amount.total(),
                    "market.buy", itemId + " x" + qty, player, null, now);
            if (!paid.ok()) {
                // Only insufficient funds gets its own code; every other transfer error reports
                // INVALID_QTY.
                throw new Tx.Abort(MarketResult.of(paid.error() == TransferError.INSUFFICIENT_FUNDS
                        ? MarketResult.Code.INSUFFICIENT_FUNDS : MarketResult.Code.INVALID_QTY));
            }
            Market.adjustStock(c, itemId, -qty);
            // Recorded at the amount actually paid, after discount.
            Market.recordTrade(c, now, worldDay, player.toString(), itemId, "BUY", qty, amount.total());
            PublishedMarket.recordTrade(c, itemId, player.toString(), true, qty, now);
            if (it.postedBuy() == null) {
                Market.recordPoint(c, itemId, now, worldTickOf(c, now));
            }
            return new MarketResult(MarketResult.Code.OK, amount.total(), 0, qty, amount.discount());
        });
    }

    /**
     * undiscounted and neutral are set only for buys and feed the newbie accounting; sells carry
     * tax and minimumQty instead.
     */
    private record Amount(long total, long tax, long discount, long undiscounted, long neutral,
                          int minimumQty) {}

    /**
     * Uses the posted buy price times qty if one is set, otherwise the curve; neutral is the same
     * cost from the posted neutral price or from Market.rawBase, and preview caps the discount at
     * undiscounted - neutral, so total never drops below neutral.
     */
    private static Amount buyAmount(Connection c, UUID player, MarketItem item, int qty,
                                    long worldDay, Newbies newbies) throws SQLException {
        long undiscounted = 0;
        long neutral = 0;
        if (item.postedBuy() != null) {
            undiscounted = Math.multiplyExact(item.buyUnit(), qty);
            if (newbies != null) {
                neutral = Math.multiplyExact(item.postedNeutralBuy().longValueExact(), qty);
            }
        } else {
            undiscounted = MarketMath.buyTotal(item.basePrice(), item.stock(),
                    item.targetStock(), qty);
            if (newbies != null) {
                neutral = MarketMath.buyTotal(Market.rawBase(c, item.itemId()),
                        item.stock(), item.targetStock(), qty);
            }
        }
        long discount = newbies == null ? 0
                : newbies.preview(c, player, worldDay, undiscounted, neutral);
        return new Amount(undiscounted - discount, 0, discount, undiscounted, neutral, 1);
    }

    private static Amount sellAmount(MarketItem item, int qty, MarketRules rules) {
        long gross = item.postedSell() == null
                ? MarketMath.sellTotal(item.sellBasePrice(), item.stock(),
                        item.targetStock(), qty)
                : Math.multiplyExact(item.sellUnit(), qty);
        // Tax is rounded half-up on the gross; e.g. gross 3 at rate 0.1 gives tax 0 and net 3.
        long tax = Math.round(gross * rules.sellTaxRate());
        return new Amount(gross - tax, tax, 0, 0, 0, minimumSellQuantity(item, rules.sellTaxRate()));
    }

    /** Math.round(n * taxRate)가 n보다 작아지는 최소 gross. 0 또는 음수 세율은 어떤 양도 막지 않는다. */
    private static long minimumGross(double taxRate) {
        if (taxRate >= 1.0) return Long.MAX_VALUE;
        long upper = 1;
        while (Math.round(upper * taxRate) >= upper) {
            // Stops doubling before it could overflow and reports that no gross works.
            if (upper > Long.MAX_VALUE / 2) return Long.MAX_VALUE;
            upper *= 2;
        }
        long lower = 1;
        while (lower < upper) {
            long middle = lower + (upper - lower) / 2;
            if (Math.round(middle * taxRate) < middle) upper = middle;
            else lower = middle + 1;
        }
        return lower;
    }

    /**
     * 세후 대금이 0보다 커지는 최소 판매 수량. 단가가 같은 구간을 이분 탐색으로 건너뛰며
     * 누적 gross를 계산한다.
     */
    private static int minimumSellQuantity(MarketItem item, double taxRate) {
        long target = minimumGross(taxRate);
        if (target == Long.MAX_VALUE) return Integer.MAX_VALUE;
        if (item.postedSell() != null) {
            long unit = item.sellUnit();
            // Ceiling division; e.g. target 2 with unit 1 gives 2.
            long quantity = 1 + (target - 1) / unit;
            return (int) Math.min(quantity, Integer.MAX_VALUE);
        }

        // The quantity must fit in an int and keep stock + quantity from overflowing.
        long maxQuantity = Math.min(Integer.MAX_VALUE, Long.MAX_VALUE - item.stock());
        long quantity = 0;
        long gross = 0;
        while (quantity < maxQuantity) {
            long unit = MarketMath.sellUnit(item.sellBasePrice(),
                    item.stock() + quantity, item.targetStock());
            long remaining = target - gross;
            // Units still needed at the current price, rounded up; sellUnit is at least 1, so
            // there is no division by zero.
            long candidate = remaining / unit + (remaining % unit == 0 ? 0 : 1);
            // The unit price never rises as stock grows, so if the last of the candidate units
            // still has the current price, all of them do.
            if (candidate <= maxQuantity - quantity
                    && MarketMath.sellUnit(item.sellBasePrice(),
                            item.stock() + quantity + candidate - 1, item.targetStock()) == unit) {
                return (int) (quantity + candidate);
            }

            // 같은 단가 구간의 끝을 찾은 뒤, 다음 단가에서 새 목표 gross를 다시 나눈다.
            long low = quantity + 1;
            long high = maxQuantity;
            // Finds the first quantity whose unit price differs; the equal-price quantities form
            // one run because price is non-increasing in stock.
            while (low < high) {
                long middle = low + (high - low) / 2;
                if (MarketMath.sellUnit(item.sellBasePrice(),
                        item.stock() + middle, item.targetStock()) == unit) low = middle + 1;
                else high = middle;
            }
            long span = low - quantity;
            if (candidate <= span) return (int) (quantity + candidate);
            // Adds the whole run at this price, then the loop divides the remaining target by the
            // next, lower price.
            gross += unit * span;
            quantity += span;
        }
        // Nothing within the quantity limit gives a positive net total.
        return Integer.MAX_VALUE;
    }

    /** 마지막 틱 + 경과틱. 스냅샷 주기를 기다리지 않아 거래가 차트에 곧바로 보인다. */
    static long worldTickOf(Connection c, long now) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT world_tick, at FROM market_history ORDER BY at DESC LIMIT 1");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) return rs.getLong(1) + Math.max(0, now - rs.getLong(2)) / 50L;
        }
        return Kv.getLong(c, "market.worldHour", 0) * 1000L;
    }
}
