/*
 * Drives the player market screen. Every action travels in one Request whose op field selects
 * list, buy or cancel in PlayerMarketService. After the action's future completes, or immediately
 * for "view" and unknown ops, send returns the page the client asked for. send clamps the page
 * size, fetches one row more than a page to learn whether a next page exists, turns listings into
 * Rows on the server thread, and replies with Data. Data also carries the fee settings, so the
 * client can preview fees with listFee and buyFee.
 */
package kr.zallenex.mod.net;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import kr.zallenex.core.pmarket.PlayerMarket;
import kr.zallenex.mod.mail.ItemCodec;
import kr.zallenex.mod.pmarket.PlayerMarketService;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 유저 상점 — 등록·구매·취소 요청(+보기 조회 요청)과 결과(같은 Data). */
public final class PlayerMarketPackets {

    private PlayerMarketPackets() {}

    /** C→S 조작. op = "view"/"list"/"buy"/"cancel". */
    public record Request(String op, String tab, String query, int page, int size,
                          int slot, int count, long price, long id) {
        /**
         * Builds a read-only page request. The action fields (slot, count, price, id) are zero
         * because a "view" op never reaches the service.
         */
        public static Request view(String tab, String query, int page, int size) {
            return new Request("view", tab, query, page, size, 0, 0, 0, 0);
        }

        /**
         * The field order and the length limits (16, 16, 32) here must match decode exactly.
         */
        public void encode(FriendlyByteBuf b) {
            b.m_130072_(op, 16); b.m_130072_(tab, 16); b.m_130072_(query, 32);
            b.m_130130_(page); b.m_130130_(size); b.m_130130_(slot);
            b.m_130130_(count); b.m_130103_(price); b.m_130103_(id);
        }

        public static Request decode(FriendlyByteBuf b) {
            return new Request(b.m_130136_(16), b.m_130136_(16), b.m_130136_(32),
                    b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(),
                    b.m_130258_(), b.m_130258_());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (p == null) return;
            // Any op outside the three cases, "view" included, yields null and only triggers a
            // page resend.
            CompletableFuture<String> f = switch (op) {
                case "list" -> PlayerMarketService.list(p, slot, count, price);
                case "buy" -> PlayerMarketService.buy(p, id);
                case "cancel" -> PlayerMarketService.cancel(p, id);
                default -> null;
            };
            if (f == null) send(p, tab, query, page, size);
            else f.thenAccept(k -> {
                UtopiaNet.sendTo(p, new CashPackets.Result(k));
                send(p, tab, query, page, size);
            });
        }
    }

    /** 한 페이지 최대 행 수. */
    public static final int MAX_PAGE = 20;

    /** 서버→클라 조회 결과를 보낸다(op 처리 후도 동일). */
    static void send(ServerPlayer p, String tab, String query, int page, int size) {
        UtopiaServer u = UtopiaServer.get();
        long now = System.currentTimeMillis();
        PlayerMarket.Policy pol = PlayerMarketService.policy();
        boolean mine = "mine".equals(tab);
        // The page size is clamped to 1..MAX_PAGE whatever the client sends: 0 becomes 1, and 50
        // becomes 20.
        int n = Math.max(1, Math.min(MAX_PAGE, size)); // 서버가 한도를 강제
        // A negative page is treated as page 0. With page 3 and n = 20, the offset is 60.
        int offset = Math.max(0, page) * n;
        // n + 1 rows are requested so the extra row can reveal a following page. The "mine" tab
        // lists the requester's own listings and ignores the query; other tabs browse with the
        // query and the current time.
        u.db().submit(c -> mine
                ? PlayerMarket.mine(c, p.m_20148_(), n + 1, offset)
                : PlayerMarket.browse(c, query, now, n + 1, offset))
                .thenAcceptAsync(list -> {
                    List<Row> rows = new ArrayList<>();
                    // Only the first n rows are shown. For example, with n = 20 and 21 rows
                    // returned, 20 rows are sent and hasNext is true.
                    for (PlayerMarket.Listing l : list.subList(0, Math.min(list.size(), n))) {
                        List<ItemStack> items = ItemCodec.decode(l.itemData());
                        // Only the first decoded item is shown; an empty decode falls back to a
                        // fixed ItemStack constant. mine is true when the listing's seller is the
                        // requester.
                        rows.add(new Row(l.id(), items.isEmpty() ? ItemStack.f_41583_ : items.get(0),
                                l.price(), PlayerMarketService.name(l.seller()), l.expiresAt(),
                                l.status(), l.seller().equals(p.m_20148_())));
                    }
                    if (!p.m_9232_()) UtopiaNet.sendTo(p,
                            new Data(tab, page, list.size() > n, rows, pol.listFeeBps(), pol.listFeeMin(), pol.buyFeeBps()));
                }, u.server());
    }

    /** 목록 한 줄: 가격·만료·등록자 + 첫 아이템. */
    public record Row(long id, ItemStack item, long price, String seller, long expiresAt,
                      String status, boolean mine) {}

    public record Data(String tab, int page, boolean hasNext, List<Row> rows,
                       int listFeeBps, long listFeeMin, int buyFeeBps) {
        /** 등록 수수료: price×listFeeBps/10000, 최소 listFeeMin. */
        public long listFee(long price) {
            // Splits the price into the part divisible by 10,000 and the remainder so price × rate
            // is never formed whole. For price 25,000 at 250 bps: 2 × 250 + 5,000 × 250 / 10,000 =
            // 500 + 125 = 625. The result is then raised to listFeeMin if lower.
            return Math.max(listFeeMin, price / 10_000 * listFeeBps + price % 10_000 * listFeeBps / 10_000);
        }

        /** 구매 수수료: price×buyFeeBps/10000. */
        public long buyFee(long price) {
            // Same split arithmetic as listFee, but without a minimum, so a small price can give a
            // fee of 0.
            return price / 10_000 * buyFeeBps + price % 10_000 * buyFeeBps / 10_000;
        }

        /**
         * Each row's fields are written in the order the decode lambda reads them. The fee
         * settings follow the row list.
         */
        public void encode(FriendlyByteBuf b) {
            b.m_130072_(tab, 16); b.m_130130_(page); b.writeBoolean(hasNext);
            b.m_236828_(rows, (buf, r) -> {
                buf.m_130103_(r.id()); buf.m_130055_(r.item()); buf.m_130103_(r.price());
                buf.m_130072_(r.seller(), 32); buf.writeLong(r.expiresAt()); buf.m_130072_(r.status(), 16); buf.writeBoolean(r.mine());
            });
            b.m_130130_(listFeeBps); b.m_130103_(listFeeMin); b.m_130130_(buyFeeBps);
        }

        public static Data decode(FriendlyByteBuf b) {
            return new Data(b.m_130136_(16), b.m_130242_(), b.readBoolean(),
                    b.m_236845_(bb -> new Row(bb.m_130258_(), bb.m_130267_(), bb.m_130258_(),
                            bb.m_130136_(32), bb.readLong(), bb.m_130136_(16), bb.readBoolean())),
                    b.m_130242_(), b.m_130258_(), b.m_130242_());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // Delivery runs only on a client distribution. Elsewhere the packet is just marked
            // handled.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }
}
