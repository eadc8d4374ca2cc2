/*
 * Runs player shops on the server: it opens the owner's settings screen, builds the view packet,
 * applies owner settings and carries out trades between a visiting player and the owner. The
 * settings and trade entry points look up the shop through at, which turns away players who are
 * too far and blocks that are not shops. A trade checks the shop, pulls the goods out of the shop
 * or the player's inventory, marks the shop busy, then pays on the database executor. The result
 * is handled back on the server thread, where goods are delivered or returned, busy is cleared and
 * reply sends the result key with a fresh view.
 */
package kr.zallenex.mod.shop;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.shop.ShopPayment;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.EconomyEvents;
import kr.zallenex.mod.economy.NotificationService;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ShopPackets;
import kr.zallenex.mod.net.SyncBalancePacket;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 상점 거래 로직. 클라이언트와는 커스텀 패킷으로 통신한다.
 */
public final class ShopService {

    /** 한 번에 거래할 수 있는 최대 수량. */
    public static final int MAX_QTY = 2304;

    private ShopService() {}

    /** 주인이 상점을 연다 (설정 화면). */
    public static void openOwner(ServerPlayer p, ShopBlockEntity be) {
        // The buffer writer puts the shop's block position into the open-screen packet alongside
        // the owner menu.
        NetworkHooks.openScreen(p,
                new SimpleMenuProvider((id, inv, pl) -> new ShopOwnerMenu(id, inv, be),
                        Component.m_237115_("block.utopia.shop")),
                buf -> buf.m_130064_(be.m_58899_()));
    }

    /**
     * 이용 대상 상점. 블록 중심에서 8칸보다 멀면 서버가 거부한다.
     */
    static ShopBlockEntity at(ServerPlayer p, BlockPos pos) {
        // 64.0 is a squared distance, so anything beyond 8 blocks from the block's centre is
        // treated as no shop, and callers get null just as for a missing block.
        if (p.m_20238_(pos.m_252807_()) > 64.0) return null;
        // Also null when the block entity at that position is not a ShopBlockEntity.
        return p.m_9236_().m_7702_(pos) instanceof ShopBlockEntity be ? be : null;
    }

    /** 플레이어 인벤에서 품목과 같은 아이템 개수를 센다. */
    public static int countIn(ServerPlayer p, ItemStack template) {
        int n = 0;
        // Only the main inventory list is scanned, and a stack must have the same item and the
        // same tags to count; stacks of 64 and 10 give 74. An empty template gives 0.
        for (ItemStack s : p.m_150109_().f_35974_) {
            if (!template.m_41619_() && ItemStack.m_150942_(s, template)) n += s.m_41613_();
        }
        return n;
    }

    /**
     * Stock, free space and the player's held count are read on the server thread first; the
     * balance comes from the database executor, and the packet is sent from the server thread
     * through thenAcceptAsync.
     */
    public static void sendView(ServerPlayer p, ShopBlockEntity be) {
        UtopiaServer u = UtopiaServer.get();
        int stock = be.count();
        int space = be.space();
        int have = countIn(p, be.template());
        u.db().submit(c -> Accounts.balance(c, Accounts.playerAccount(c, p.m_20148_(), System.currentTimeMillis())))
                .thenAcceptAsync(bal -> UtopiaNet.sendTo(p, new ShopPackets.View(
                        be.m_58899_(), be.ownerName(), be.template(), be.price(), be.buying(),
                        stock, space, have, bal, be.isOwner(p.m_20148_()))), u.server());
    }

    /* ===== 설정 (주인) ===== */

    /**
     * 설정 한 가지를 바꾼다.
     *
     * @return 결과 메시지 키
     */
    public static String configure(ServerPlayer p, BlockPos pos, String action, long value) {
        ShopBlockEntity be = at(p, pos);
        // A missing shop, a player who is too far and a non-owner all get the not_owner key.
        if (be == null || !be.isOwner(p.m_20148_())) return "utopia.shop.result.not_owner";
        switch (action) {
            case "price" -> {
                // The price must be 1 to 10^12 inclusive; 0 or 1_000_000_000_001 returns
                // invalid_amount and nothing is saved.
                if (value < 1 || value > 1_000_000_000_000L) return "utopia.cash.result.invalid_amount";
                be.price = value;
            }
            // Each mode request flips between selling and buying, so value is ignored here.
            case "mode" -> be.buying = !be.buying;
            case "template" -> {
                ItemStack carried = p.f_36096_.m_142621_();
                // An empty cursor clears the item, which is allowed only while the shop holds no
                // stock.
                if (carried.m_41619_()) {
                    // 재고가 남아 있으면 품목을 지울 수 없다
                    if (be.count() > 0) return "utopia.shop.result.stock_not_empty";
                    be.template = ItemStack.f_41583_;
                } else {
                    // A new item is accepted only if every non-empty stock slot already matches
                    // it, so the stored stock stays the same item as the template.
                    for (int i = 0; i < ShopBlockEntity.SIZE; i++) {
                        ItemStack s = be.stock.m_8020_(i);
                        if (!s.m_41619_() && !ItemStack.m_150942_(s, carried)) {
                            return "utopia.shop.result.stock_not_empty";
                        }
                    }
                    // Stores a one-item copy of the cursor stack as the template.
                    be.template = carried.m_255036_(1);
                }
            }
            // Unknown actions return an empty key and skip sync.
            default -> {
                return "";
            }
        }
        // Reached only after a change has been accepted.
        be.sync();
        return "utopia.shop.result.saved";
    }

    /* ===== 거래 ===== */

    /** 아이템을 인벤에 넣고, 들어가지 않는 것은 떨군다. */
    private static void give(ServerPlayer p, List<ItemStack> items) {
        for (ItemStack s : items) {
            // If add reports failure, the stack as it then stands is dropped at the player.
            if (!p.m_150109_().m_36054_(s)) p.m_36176_(s, false);
        }
    }

    /** 인벤에서 품목과 같은 아이템을 qty 개 빼낸다. */
    private static List<ItemStack> takeFromPlayer(ServerPlayer p, ItemStack template, int qty) {
        List<ItemStack> out = new ArrayList<>();
        var items = p.m_150109_().f_35974_;
        // Walks slots in order, splitting up to the remaining qty off each matching stack; qty 70
        // against two stacks of 64 returns 64 and 6 and leaves 58 in the second slot. A shortfall
        // just returns fewer items, so callers check countIn first.
        for (int i = 0; i < items.size() && qty > 0; i++) {
            ItemStack s = items.get(i);
            if (ItemStack.m_150942_(s, template)) {
                int n = Math.min(qty, s.m_41613_());
                out.add(s.m_41620_(n));
                qty -= n;
            }
        }
        // Marks the inventory changed, since the split shrank stacks in place.
        p.m_150109_().m_6596_();
        return out;
    }

    private static void reply(ServerPlayer p, ShopBlockEntity be, String key) {
        UtopiaNet.sendTo(p, new CashPackets.Result(key));
        // The view is refreshed only while the shop block entity has not been removed.
        if (!be.m_58901_()) sendView(p, be);
    }

    /**
     * 상점 거래 실행.
     *
     * <p>매입 모드면 주인이 플레이어에게서 사고, 아니면 플레이어가 주인에게서 산다.
     * 돈은 주인 계좌와 오간다.
     *
     * <p>아이템은 미리 빼 두고, 결제 결과가 나온 뒤 서버 스레드에서 넘기거나 돌려준다.
     */
    public static void trade(ServerPlayer p, BlockPos pos, int qty) {
        ShopBlockEntity be = at(p, pos);
        if (be == null) return;
        // A shop with no owner is refused the same way as the player's own shop.
        if (be.owner == null || be.isOwner(p.m_20148_())) {
            reply(p, be, "utopia.shop.result.own_shop");
            return;
        }
        if (be.template.m_41619_() || be.price < 1) {
            reply(p, be, "utopia.shop.result.not_ready");
            return;
        }
        // Quantities outside 1 to MAX_QTY are dropped with no reply.
        if (qty < 1 || qty > MAX_QTY) return;
        // busy stays set while a payment for this shop is in flight, and a second trade is refused
        // until the callback clears it.
        if (be.busy) {
            reply(p, be, "utopia.shop.result.busy");
            return;
        }

        final long total;
        try {
            // multiplyExact throws instead of wrapping; price 5 at qty 64 gives 320.
            total = Math.multiplyExact(be.price, (long) qty);
        } catch (ArithmeticException e) {
            return; // 합계가 넘치면 거래하지 않는다
        }
        // Template, owner and mode are captured now, so a settings change during the payment does
        // not alter this trade.
        ItemStack template = be.template.m_41777_();
        final UUID owner = be.owner;
        boolean buying = be.buying;

        // 거래할 아이템을 먼저 빼 둔다. 결제가 안 되면 돌려준다.
        final List<ItemStack> held;
        if (!buying) {
            if (be.count() < qty) {
                reply(p, be, "utopia.shop.result.no_stock");
                return;
            }
            // Selling mode: the goods leave the shop's stock before payment.
            held = be.take(qty);
        } else {
            if (countIn(p, template) < qty) {
                reply(p, be, "utopia.shop.result.not_enough_items");
                return;
            }
            if (be.space() < qty) {
                reply(p, be, "utopia.shop.result.shop_full");
                return;
            }
            // Buying mode: the player's items are removed now, after both the count and the shop's
            // space were checked.
            held = takeFromPlayer(p, template, qty);
        }
        // DB 작업이 끝날 때까지 다른 거래를 막는다
        be.busy = true;

        // In buying mode the owner pays the player; otherwise the player pays the owner.
        UUID buyer = buying ? owner : p.m_20148_();
        UUID seller = buying ? p.m_20148_() : owner;
        String itemId = String.valueOf(ForgeRegistries.ITEMS.getKey(template.m_41720_()));
        String memo = itemId + " x" + qty;
        var rate = BigDecimal.valueOf(UtopiaConfig.SERVER.taxShop.get());
        long now = System.currentTimeMillis();
        String name = p.m_36316_().getName();
        UtopiaServer u = UtopiaServer.get();

        // On the database executor: the payment, an audit row only on success, and the trading
        // player's balance, returned as an array of the ok flag and the balance.
        u.db().submit(c -> {
                    var r = ShopPayment.pay(c, buyer, seller, total, rate, memo, now);
                    if (r.ok()) {
                        AuditLog.record(c, now, p.m_20148_(), name,
                                buying ? "shop.sell_to" : "shop.buy_from", owner.toString(),
                                memo + " total=" + total + " at " + pos.m_123344_());
                    }
                    return new Object[]{r.ok(), Accounts.balance(c, Accounts.playerAccount(c, p.m_20148_(), now))};
                })
                .handleAsync((r, err) -> {
                    // Runs on the server thread; busy is cleared first, whether the payment
                    // succeeded, failed or threw.
                    be.busy = false;
                    // A thrown error counts as failure, and r is read only when err is null.
                    boolean ok = err == null && (boolean) r[0];
                    if (!buying) {
                        if (ok) {
                            give(p, held);
                        } else {
                            // 상점에 되돌리고, 상점이 없거나 넘치면 상점 위에 떨군다
                            for (ItemStack left : be.m_58901_() ? held : be.insert(held)) {
                                Containers.m_18992_(p.m_9236_(), pos.m_123341_() + 0.5, pos.m_123342_() + 1,
                                        pos.m_123343_() + 0.5, left);
                            }
                        }
                    } else if (ok) {
                        // 산 아이템을 상점 재고에 넣고, 상점이 없거나 넘치면 상점 위에 떨군다
                        for (ItemStack left : be.m_58901_() ? held : be.insert(held)) {
                            Containers.m_18992_(p.m_9236_(), pos.m_123341_() + 0.5, pos.m_123342_() + 1,
                                    pos.m_123343_() + 0.5, left);
                        }
                    } else {
                        // The owner could not pay, so the items go back to the player.
                        give(p, held);
                    }

                    if (!ok) {
                        reply(p, be, buying ? "utopia.shop.result.owner_no_money" : "utopia.shop.result.no_money");
                        return null;
                    }
                    // The synced balance is the trading player's, whichever side of the trade they
                    // were on.
                    UtopiaNet.sendTo(p, new SyncBalancePacket((long) r[1]));
                    EconomyEvents.refresh(owner);
                    // 주인에게 거래 알림
                    NotificationService.notify(owner, buying ? "shop.bought" : "shop.sold",
                            List.of(name, itemId, String.valueOf(qty), String.valueOf(total)));
                    reply(p, be, buying ? "utopia.shop.result.sold" : "utopia.shop.result.bought");
                    return null;
                }, u.server());
    }
}
