/*
 * Reads market prices from the database and sends them to players. sync loads either every item or
 * one item plus the items that share its price, and computes each row's change against the price
 * one game day earlier. It then hands the finished packet to the caller's sender on the main
 * thread. sendTo and broadcast differ only in the sender they pass.
 */
package kr.zallenex.mod.market;

import java.util.ArrayList;
import java.util.List;

import kr.zallenex.core.market.Market;
import kr.zallenex.core.market.MarketItem;
import kr.zallenex.core.market.PriceIndex;
import kr.zallenex.core.time.WorldTime;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.server.WorldClock;

import net.minecraft.server.level.ServerPlayer;

/** 시세를 DB에서 읽어 접속자에게 전송합니다. */
public final class MarketSync {

    private MarketSync() {
    }

    private static void sync(UtopiaServer u, String itemId, java.util.function.Consumer<kr.zallenex.mod.net.MarketPackets.Prices> send) {
        // Reference point for the change column: the world tick one game day before now.
        long since = WorldClock.now(u.server()) - WorldTime.TICKS_PER_DAY; // 직전 게임 하루
        u.db().submit(c -> {
            boolean full = itemId == null;
            // A null itemId means a full table, and the packet is flagged full; an unknown single
            // id yields only its sharing aliases, if any.
            List<MarketItem> items = new ArrayList<>(full ? Market.all(c) : Market.get(c, itemId).stream().toList());
            if (!full) {
                // 같은 가격을 공유하는 품목도 함께 보냅니다.
                for (String alias : kr.zallenex.core.market.OreBalance.sharing(itemId)) {
                    Market.get(c, alias).ifPresent(items::add);
                }
            }
            List<kr.zallenex.mod.net.MarketPackets.PriceRow> rows = new ArrayList<>();
            for (MarketItem row : items) {
                // Alias rows use the price row of the item whose price they share.
                String priceId = kr.zallenex.core.market.OreBalance.priceId(row.itemId());
                // Price fields come from the price-owning item, falling back to the row itself if
                // that item is missing, while the row keeps its own id.
                MarketItem it = priceId.equals(row.itemId())
                        ? row
                        : Market.get(c, priceId).orElse(row);
                long before = Market.priceAt(c, it.itemId(), since);
                // Change in basis points. For example, with before = 200 and price = 210, the
                // change is (10 × 10000) / 200 = 500. With no earlier price it is 0.
                int changeBp = before > 0
                        ? (int) Math.round((it.price() - before) * 10000.0 / before)
                        : 0;
                // 정확한 가격은 문자열로 함께 보냅니다.
                rows.add(new kr.zallenex.mod.net.MarketPackets.PriceRow(
                        row.itemId(), it.sellUnit(), it.buyUnit(), changeBp, it.buyEnabled(), it.sellEnabled(),
                        it.stock(), it.targetStock(), it.sellExact().toPlainString(), it.buyExact().toPlainString(),
                        it.priceVersion()));
            }
            var prices = new kr.zallenex.mod.net.MarketPackets.Prices(full, rows, PriceIndex.current(c));
            // Sending is moved back to the main thread, since this code runs inside the database
            // task.
            u.onMain(() -> send.accept(prices));
            return null;
        }).exceptionally(err -> {
            Utopia.LOG.error("[Utopia] 시장 시세 동기화 실패", err);
            return null;
        });
    }

    public static void sendTo(ServerPlayer p) {
        sync(UtopiaServer.get(), null, prices -> kr.zallenex.mod.net.UtopiaNet.sendTo(p, prices));
    }

    public static void broadcast() {
        broadcast(null);
    }

    /**
     * 시세를 접속자 전원에게 전송합니다.
     *
     * @param itemId 주어지면 그 품목과 가격을 공유하는 품목만, null이면 전체를 보냅니다
     */
    public static void broadcast(String itemId) {
        UtopiaServer u = UtopiaServer.get();
        // The recipient list is read on the main thread when the packet is ready, not when sync is
        // called.
        sync(u, itemId,
                prices -> u.server().m_6846_().m_11314_().forEach(p -> kr.zallenex.mod.net.UtopiaNet.sendTo(p, prices)));
    }
}
