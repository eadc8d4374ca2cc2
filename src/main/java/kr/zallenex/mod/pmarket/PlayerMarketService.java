/*
 * Connects the player market to the game server. Each of list, buy and cancel reads player data on
 * the calling thread, runs the market operation and its audit record in one database task, then
 * returns to the server executor to hand out items, refresh economy state and turn the result code
 * into a translation key. Items given back go to the inventory first, and anything left over is
 * mailed to the same player. A tick handler settles expired listings about once a minute. It mails
 * their items back to sellers, delivers notifications, and uses a volatile flag so only one expiry
 * task runs at a time.
 */
package kr.zallenex.mod.pmarket;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.mail.MailBox;
import kr.zallenex.core.market.Market;
import kr.zallenex.core.pmarket.PlayerMarket;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.EconomyEvents;
import kr.zallenex.mod.economy.NotificationService;
import kr.zallenex.mod.land.LandCache;
import kr.zallenex.mod.mail.ItemCodec;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 플레이어 시장의 게임 내 연결 — 결과 코드를 번역 키로 돌려준다. 돌려줄 아이템은
 * 인벤토리로, 가득 차면 우편으로 보낸다.
 */

@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerMarketService {

    /**
     * Returned without any database work when the player is not on their own land; list and buy
     * check this first, cancel does not.
     */
    private static final String NOT_OWN_LAND = "utopia.pmarket.result.not_own_land";

    private PlayerMarketService() {}

    /**
     * Builds a new policy from config on every call, so config edits apply to the next operation.
     * Days become milliseconds, so 7 days is 604,800,000 ms; fee and limit values pass through
     * unchanged.
     */
    public static PlayerMarket.Policy policy() {
        var s = UtopiaConfig.SERVER;
        return new PlayerMarket.Policy(s.pmarketListFeeBps.get(), s.pmarketListFeeMin.get(),
                s.pmarketBuyFeeBps.get(), s.pmarketDays.get() * 86_400_000L,
                s.pmarketMaxListings.get(), s.pmarketMaxPrice.get());
    }

    /**
     * Splits the comma-separated setting, trims each entry and drops blanks, so " a, ,b " gives
     * {a, b} and an empty setting gives an empty set.
     */
    public static Set<String> serverBlocked() {
        return Arrays.stream(UtopiaConfig.SERVER.pmarketServerBlocked.get().split(","))
                .map(String::strip).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    /**
     * Lower-cases the enum name with the root locale so the key does not depend on the server's
     * default locale; BAD_PRICE becomes utopia.pmarket.result.bad_price.
     */
    public static String key(PlayerMarket.Code c) {
        return "utopia.pmarket.result." + c.name().toLowerCase(java.util.Locale.ROOT);
    }

    /** 인벤토리의 슬롯에서 count개를 떼서 등록한다 — 실패 시 아이템은 돌아온다. */
    public static CompletableFuture<String> list(ServerPlayer p, int slot, int count, long price) {
        if (!LandCache.onOwnLand(p)) return CompletableFuture.completedFuture(NOT_OWN_LAND);
        Inventory inv = p.m_150109_();
        // All validation runs before anything is taken from the slot, so these early returns leave
        // the inventory as it was.
        if (slot < 0 || slot >= inv.m_6643_()) {
            return CompletableFuture.completedFuture("utopia.pmarket.result.bad_item");
        }
        ItemStack in = inv.m_8020_(slot);
        // count must be at least 1 and no more than the slot stack's m_41613_ value; asking for 5
        // from a stack reporting 3 returns bad_item.
        if (in.m_41619_() || count <= 0 || count > in.m_41613_()) {
            return CompletableFuture.completedFuture("utopia.pmarket.result.bad_item");
        }
        // Price is checked after the item checks, so zero or a negative price yields the bad_price
        // key.
        if (price <= 0) return CompletableFuture.completedFuture(key(PlayerMarket.Code.BAD_PRICE));
        // From here the taken stack is out of the inventory, and every failing path below must
        // reach giveBack in the handle stage.
        ItemStack taken = in.m_41620_(count);
        inv.m_6596_();
        // The item id and encoded data are computed on the calling thread, so the database task
        // only captures strings and plain values.
        String itemId = BuiltInRegistries.f_257033_.m_7981_(taken.m_41720_()).toString();
        String data = ItemCodec.encode(java.util.List.of(taken));
        UtopiaServer u = UtopiaServer.get();
        // Time, policy, UUID and name are captured once, so the market call and the audit record
        // share one timestamp.
        long now = System.currentTimeMillis();
        PlayerMarket.Policy pol = policy();
        UUID me = p.m_20148_();
        String name = p.m_36316_().getName();
        // The listing and its audit entry use the same connection c, and the audit row is written
        // only for an OK result.
        return u.db().submit(c -> {
            PlayerMarket.Result r = PlayerMarket.list(c, me, itemId, data, taken.m_41613_(), price, pol, now);
            if (r.code() == PlayerMarket.Code.OK) {
                AuditLog.record(c, now, me, name, "pmarket.list", "#" + r.listing().id(),
                        itemId + " x" + taken.m_41613_() + " price=" + price + " fee=" + r.fee());
            }
            return r;
        }).handleAsync((r, err) -> {
            // handleAsync runs on the server executor for both success and exception. Only an OK
            // result with no error counts as listed; an exception or any other code falls through
            // and returns the items.
            if (err == null && r != null && r.code() == PlayerMarket.Code.OK) {
                EconomyEvents.refresh(me);
                return "utopia.pmarket.result.listed";
            }
            giveBack(p, taken); // 실패 — 아이템을 되돌린다
            if (err != null) {
                Utopia.LOG.error("[Utopia] 플레이어 시장 등록 실패", err);
                return "utopia.pmarket.result.error";
            }
            // err is null here, so r holds a non-OK code, which is mapped to its key.
            return key(r.code());
        }, u.server());
    }

    /**
     * Buying runs in one database task that records the sale and stages the seller's notification.
     * The two are passed on as a two-element array, and the bought items are decoded and handed
     * out only after an OK result.
     */
    public static CompletableFuture<String> buy(ServerPlayer p, long id) {
        if (!LandCache.onOwnLand(p)) return CompletableFuture.completedFuture(NOT_OWN_LAND);
        UtopiaServer u = UtopiaServer.get();
        long now = System.currentTimeMillis();
        PlayerMarket.Policy pol = policy();
        UUID me = p.m_20148_();
        String name = p.m_36316_().getName();
        return u.db().submit(c -> {
            PlayerMarket.Result r = PlayerMarket.buy(c, me, id, pol, now);
            NotificationService.Delivery d = null;
            if (r.code() == PlayerMarket.Code.OK) {
                PlayerMarket.Listing l = r.listing();
                AuditLog.record(c, now, me, name, "pmarket.buy", "#" + id,
                        l.itemId() + " x" + l.count() + " price=" + l.price() + " fee=" + r.fee()
                                + " seller=" + l.seller());
                // The seller notification is only staged on the connection here; delivery happens
                // later on the server executor.
                d = NotificationService.stage(c, l.seller(), now, "pmarket.sold",
                        java.util.List.of(l.itemId(), String.valueOf(l.count()),
                                String.valueOf(l.price()), name));
            }
            return new Object[] {r, d};
        }).thenApplyAsync(o -> {
            PlayerMarket.Result r = (PlayerMarket.Result) o[0];
            if (r.code() != PlayerMarket.Code.OK) return key(r.code());
            // Items come from the stored listing data, and each goes through giveBack so a full
            // inventory sends the rest to mail.
            for (ItemStack s : ItemCodec.decode(r.listing().itemData())) giveBack(p, s);
            EconomyEvents.refresh(me);
            EconomyEvents.refresh(r.listing().seller());
            // o[1] is null unless the code was OK, and the instanceof test is false for null.
            if (o[1] instanceof NotificationService.Delivery d) NotificationService.deliver(u, d);
            return "utopia.pmarket.result.bought";
        }, u.server());
    }

    /**
     * Cancel has no own-land check; the caller's UUID is passed to PlayerMarket.cancel together
     * with the listing id.
     */
    public static CompletableFuture<String> cancel(ServerPlayer p, long id) {
        UtopiaServer u = UtopiaServer.get();
        long now = System.currentTimeMillis();
        UUID me = p.m_20148_();
        String name = p.m_36316_().getName();
        return u.db().submit(c -> {
            PlayerMarket.Result r = PlayerMarket.cancel(c, me, id, now);
            if (r.code() == PlayerMarket.Code.OK) {
                AuditLog.record(c, now, me, name, "pmarket.cancel", "#" + id,
                        r.listing().itemId() + " x" + r.listing().count());
            }
            return r;
        }).thenApplyAsync(r -> {
            if (r.code() != PlayerMarket.Code.OK) return key(r.code());
            for (ItemStack s : ItemCodec.decode(r.listing().itemData())) giveBack(p, s);
            return "utopia.pmarket.result.cancelled";
        }, u.server());
    }

    /** 아이템을 플레이어에게: 가득 차면 자기 우편으로. */
    static void giveBack(ServerPlayer p, ItemStack s) {
        // An empty stack returns at once and sends no mail.
        if (s.m_41619_()) return;
        // left starts from s.m_41777_(). The inventory step runs only when p.m_9232_() is false,
        // and whatever left still holds afterwards is mailed with the player as both sender and
        // recipient.
        ItemStack left = s.m_41777_();
        if (!p.m_9232_()) p.m_150109_().m_36054_(left);
        if (!left.m_41619_()) {
            UUID me = p.m_20148_();
            String items = ItemCodec.encode(java.util.List.of(left));
            // The mail task is submitted but not awaited, so giveBack returns before the mail is
            // written.
            UtopiaServer.get().db().submit(c -> MailBox.send(c, me, me, 0L, items,
                    "장터: 인벤토리가 가득 차 우편으로 보냅니다", 0L, System.currentTimeMillis()));
        }
    }

    /**
     * Counts END-phase server ticks between expiry runs; it is read and written only in onTick.
     */
    private static int ticks;
    /**
     * Set on the tick thread when an expiry task starts and cleared on the server executor when it
     * completes, so runs never overlap.
     */
    private static volatile boolean expiring;

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        // At 20 ticks per second, 1200 END-phase ticks is about one minute.
        if (e.phase != TickEvent.Phase.END || ++ticks < 1200) return; // ~1분마다 만료 정산
        ticks = 0;
        UtopiaServer u = UtopiaServer.running().orElse(null);
        // The counter was reset above, so a skipped run waits another full 1200 ticks.
        if (u == null || expiring) return;
        expiring = true;
        long now = System.currentTimeMillis();
        u.db().submit(c -> {
            java.util.List<NotificationService.Delivery> out = new java.util.ArrayList<>();
            // Each expired listing is mailed back to its seller with its stored item data and gets
            // a staged notification, all on one connection.
            for (PlayerMarket.Listing l : PlayerMarket.expireDue(c, now)) {
                MailBox.send(c, l.seller(), l.seller(), 0L, l.itemData(),
                        "장터: 기간이 지나 돌려드립니다", 0L, now);
                out.add(NotificationService.stage(c, l.seller(), now, "pmarket.expired",
                        java.util.List.of(l.itemId(), String.valueOf(l.count()))));
            }
            return out;
        }).whenCompleteAsync((d, err) -> {
            expiring = false;
            if (err != null) Utopia.LOG.error("[Utopia] 플레이어 시장 만료 처리 실패", err);
            else if (!d.isEmpty()) NotificationService.deliver(u, d);
        }, u.server());
    }

    /** 설정의 서버 차단 목록에 있는 품목은 시장 매입을 끈다. */
    public static void applyServerBlock(java.sql.Connection c) throws SQLException {
        // Only switches buying off. Ids missing from the market table or already not buyable are
        // skipped, and the sell flag is written back as it was.
        for (String id : serverBlocked()) {
            var it = Market.get(c, id);
            if (it.isPresent() && it.get().buyEnabled()) {
                Market.setEnabled(c, id, false, it.get().sellEnabled());
            }
        }
    }

    public static String name(UUID uuid) {
        // Looks the UUID up in the player cache and returns "?" when it is not there.
        return UtopiaServer.get().players().byUuid(uuid).map(kr.zallenex.core.player.PlayerInfo::name).orElse("?");
    }
}
