/*
 * Carries out vending-machine trades and quest deliveries. Each action is split into a
 * server-thread part and a DB-thread part. The server-thread part counts, removes or gives plain
 * items in the inventory's f_35974_ list. The DB-thread part runs MarketService or Quests and
 * reads the new balance. sell and deliver take items out before the DB call and give back whatever
 * the DB did not accept. buy gives items only after MarketService.buy reports success. A
 * successful sell or buy pushes the balance to the player and rebroadcasts the item's price
 * through MarketSync.
 */
package kr.zallenex.mod.market;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.core.market.Market;
import kr.zallenex.core.market.MarketResult;
import kr.zallenex.core.market.MarketRules;
import kr.zallenex.core.market.MarketService;
import kr.zallenex.core.market.OreBalance;
import kr.zallenex.core.market.Quests;
import kr.zallenex.core.time.WorldTime;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.TreasuryPolicy;
import kr.zallenex.mod.land.LandCache;
import kr.zallenex.mod.net.SyncBalancePacket;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.server.WorldClock;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * 자판기 판매/구매 — 인벤토리가 건드려지는 쪽이라 서버 스레드 전용.
 *
 * 판매는 먼저 아이템을 지우고 돈을 받는다 —
 * DB 쪽이 실패하면 아이템을 돌려준다.
 */
public final class MarketActions {
    private MarketActions() {}

    public static String key(MarketResult result) {
        // Example: a code named NOT_OWN_LAND becomes utopia.market.result.not_own_land.
        // Locale.ROOT keeps the lowercasing the same under any default locale.
        return "utopia.market.result." + result.code().name().toLowerCase(Locale.ROOT);
    }

    public static Item item(String id) {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
    }

    /** 플레이어가 들고 있는 해당 아이템 개수 (NBT 없는 것만). */
    public static int count(ServerPlayer player, Item item) {
        int n = 0;
        Inventory inv = player.m_150109_();
        // count and remove use the same list and the same filter, so remove(count(...)) takes
        // every stack count saw.
        for (int i = 0; i < inv.f_35974_.size(); i++) {
            ItemStack stack = inv.f_35974_.get(i);
            if (stack.m_150930_(item) && !stack.m_41782_()) n += stack.m_41613_();
        }
        return n;
    }

    /** 인벤토리에서 해당 아이템을 qty개 꺼낸다 — 실제로 꺼낸 개수. */
    private static int remove(ServerPlayer player, Item item, int qty) {
        int left = qty;
        Inventory inv = player.m_150109_();
        // Stops once qty is met. If fewer matching items exist, the return value is below qty.
        // Example: stacks of 64 and 10 with qty 70 take 64 and then 6, returning 70.
        for (int i = 0; i < inv.f_35974_.size() && left > 0; i++) {
            ItemStack stack = inv.f_35974_.get(i);
            if (stack.m_150930_(item) && !stack.m_41782_()) {
                int take = Math.min(left, stack.m_41613_());
                stack.m_41774_(take);
                left -= take;
            }
        }
        inv.m_6596_();
        return qty - left;
    }

    /** 인벤토리에 지급 — 안 들어가면 땅에 떨군다. */
    private static void give(ServerPlayer player, Item item, int qty) {
        int left = qty;
        while (left > 0) {
            // Hands out stacks no larger than m_41459_. Example: 150 with a limit of 64 gives 64,
            // 64 and then 22. A qty of 0 or less gives nothing.
            int n = Math.min(left, item.m_41459_());
            ItemStack stack = new ItemStack(item, n);
            if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
            left -= n;
        }
    }

    private static MarketRules rules() {
        // Built fresh on each call from the server config, so config changes apply to the next
        // trade.
        return new MarketRules(UtopiaConfig.SERVER.taxMarketSell.get(),
            UtopiaConfig.SERVER.dailySellLimit.get());
    }

    /** 판매. 보유량 전체를 팔려면 qty < 0. */
    public static CompletableFuture<MarketResult> sell(ServerPlayer player, String itemId, int qty) {
        // version -1 turns off the strict quantity check, and minNet 0 sets no floor.
        return sell(player, itemId, qty, -1, 0);
    }

    /**
     * 판매. version 이 -1 이 아니면 보유량보다 많은 qty 는 기각한다.
     * minNet: "이것보다는 더 받아야"의 바닥.
     */
    public static CompletableFuture<MarketResult> sell(ServerPlayer player, String itemId,
                                                       int qty, long version, long minNet) {
        if (!Market.supportsItem(itemId)) {
            return CompletableFuture.completedFuture(MarketResult.of(MarketResult.Code.UNKNOWN_ITEM));
        }
        // 자기 땅에서만 거래한다.
        if (!LandCache.onOwnLand(player)) {
            return CompletableFuture.completedFuture(MarketResult.of(MarketResult.Code.NOT_OWN_LAND));
        }

        UtopiaServer server = UtopiaServer.get();
        Item item = item(itemId);
        int have = count(player, item);
        // With version -1, a negative qty means everything held. With a version set, a negative
        // qty stays negative and fails want < 1. Example: have 40, qty -1, version -1 gives want
        // 40. Have 40, qty 50, version 7 is rejected. Have 40, qty 50, version -1 is cut to 40 on
        // the next line.
        int want = qty < 0 && version == -1 ? have : qty;
        if (want < 1 || version != -1 && want > have) {
            return CompletableFuture.completedFuture(MarketResult.of(MarketResult.Code.INVALID_QTY));
        }
        want = Math.min(want, have);
        // Items leave the inventory before the DB call. removed is both what the DB is asked to
        // pay for and what is given back on failure.
        int removed = remove(player, item, want);
        // The world day is worked out on the server thread and captured, because the DB lambda
        // runs on another thread.
        long tick = WorldClock.now(server.server());
        long day = WorldTime.day(tick);
        String priceId = OreBalance.priceId(itemId);
        return server.db().submit(c -> {
            long now = System.currentTimeMillis();
            var result = MarketService.sell(c, player.m_20148_(), priceId, removed, rules(),
                now, day, version, minNet);
            return new Object[] { result,
                kr.zallenex.core.money.Accounts.balance(c,
                    kr.zallenex.core.money.Accounts.playerAccount(c, player.m_20148_(), now)) };
        }).handleAsync((data, err) -> {
            // When err is set, data is not dereferenced, because the err check short-circuits.
            boolean ok = err == null && ((MarketResult) data[0]).ok();
            // 기각되거나 실패하면 꺼낸 만큼 도로 돌려준다.
            if (!ok) { give(player, item, removed); }
            if (err != null) {
                Utopia.LOG.error("[Utopia] 판매 처리 실패", err);
                // A DB exception reaches the caller as INVALID_QTY after the items were returned.
                return MarketResult.of(MarketResult.Code.INVALID_QTY);
            }
            if (ok) {
                UtopiaNet.sendTo(player, new SyncBalancePacket((long) data[1]));
                MarketSync.broadcast(priceId); // 바뀐 가격을 알린다
            }
            // A refusal from MarketService passes through with its own code; its items were
            // already returned above.
            return (MarketResult) data[0];
        }, server.server());
    }

    /** 구매. */
    public static CompletableFuture<MarketResult> buy(ServerPlayer player, String itemId, int qty) {
        return buy(player, itemId, qty, -1, 0);
    }

    public static CompletableFuture<MarketResult> buy(ServerPlayer player, String itemId,
                                                      int qty, long version, long maxTotal) {
        if (!Market.supportsItem(itemId)) {
            return CompletableFuture.completedFuture(MarketResult.of(MarketResult.Code.UNKNOWN_ITEM));
        }
        if (!LandCache.onOwnLand(player)) {
            return CompletableFuture.completedFuture(MarketResult.of(MarketResult.Code.NOT_OWN_LAND));
        }
        UtopiaServer server = UtopiaServer.get();
        Item item = item(itemId);
        long tick = WorldClock.now(server.server());
        long day = WorldTime.day(tick);
        // The newbie settings are read from config on the server thread and handed to
        // MarketService.buy.
        var newbies = new kr.zallenex.core.market.Newbies(
            UtopiaConfig.SERVER.newbieDays.get(), UtopiaConfig.SERVER.newbieDailyDiscount.get());
        String priceId = OreBalance.priceId(itemId);
        return server.db().submit(c -> {
            long now = System.currentTimeMillis();
            // qty goes to MarketService.buy with no local check; give below hands out exactly this
            // qty.
            var result = MarketService.buy(c, player.m_20148_(), priceId, qty, now, day,
                newbies, version, maxTotal);
            return new Object[] { result,
                kr.zallenex.core.money.Accounts.balance(c,
                    kr.zallenex.core.money.Accounts.playerAccount(c, player.m_20148_(), now)) };
        }).thenApplyAsync(data -> {
            MarketResult result = (MarketResult) data[0];
            if (result.ok()) {
                // Items are handed out only after the purchase succeeded, and overflow drops at
                // the player through give.
                give(player, item, qty);
                UtopiaNet.sendTo(player, new SyncBalancePacket((long) data[1]));
                MarketSync.broadcast(priceId); // 바뀐 가격을 알린다
            }
            return result;
        }, server.server());
    }

    /** 가격 미리보기 — 거래는 안 한다. null 이면 다루지 않는 아이템. */
    public static CompletableFuture<MarketService.Quote> quote(ServerPlayer player, String itemId,
                                                               int qty, boolean buy) {
        // Unlike sell and buy, no own-land check is made here.
        if (!Market.supportsItem(itemId)) return CompletableFuture.completedFuture(null);
        UtopiaServer server = UtopiaServer.get();
        long tick = WorldClock.now(server.server());
        long day = WorldTime.day(tick);
        var newbies = new kr.zallenex.core.market.Newbies(
            UtopiaConfig.SERVER.newbieDays.get(), UtopiaConfig.SERVER.newbieDailyDiscount.get());
        String priceId = OreBalance.priceId(itemId);
        return server.db().submit(c -> MarketService.quote(c, player.m_20148_(), priceId, qty,
            buy, rules(), day, newbies));
    }

    /**
     * 납품 퀘스트 — 보유한 itemId를 모두 꺼내 납품하고, 납품되지 않은 만큼은 돌려준다.
     * {납품 개수, 보상} 을 돌려준다.
     */
    public static CompletableFuture<long[]> deliver(ServerPlayer player, long questId, String itemId) {
        UtopiaServer server = UtopiaServer.get();
        Item item = item(itemId);
        int have = count(player, item);
        // Holding none means no DB call and a {0, 0} result.
        if (have < 1) return CompletableFuture.completedFuture(new long[] { 0, 0 });
        // Everything held is taken out; the DB decides how much of it counts as delivered.
        int removed = remove(player, item, have);
        long now = System.currentTimeMillis();
        long worldTick = WorldClock.now(server.server());
        String playerName = player.m_36316_().getName();
        // The treasury policy is read on the server thread and captured for the DB lambda.
        var treasury = TreasuryPolicy.get();
        return server.db().submit(c -> {
            var d = Quests.deliver(c, player.m_20148_(), questId, removed, now, worldTick, treasury);
            // An audit entry is written only when something was actually delivered.
            if (d.delivered() > 0) {
                kr.zallenex.core.audit.AuditLog.record(c, now, player.m_20148_(), playerName,
                    "quest.deliver", String.valueOf(questId), itemId + " x" + d.delivered());
            }
            return new Object[] { d, kr.zallenex.core.money.Accounts.balance(c,
                kr.zallenex.core.money.Accounts.playerAccount(c, player.m_20148_(), now)) };
        }).handleAsync((data, err) -> {
            if (err != null) {
                // On a DB failure every removed item goes back and the result is {0, 0}.
                give(player, item, removed);
                Utopia.LOG.error("[Utopia] 납품 처리 실패", err);
                return new long[] { 0, 0 };
            }
            var d = (Quests.Delivery) data[0];
            // 납품되지 않은 만큼은 돌려준다.
            if (removed > d.delivered()) give(player, item, removed - d.delivered());
            if (d.delivered() > 0) {
                // The balance is synced only when a delivery took place.
                UtopiaNet.sendTo(player, new SyncBalancePacket((long) data[1]));
            }
            return new long[] { d.delivered(), d.reward() };
        }, server.server());
    }
}
