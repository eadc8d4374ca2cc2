/*
 * Carries the market's client–server messages: price board updates, chart detail, admin item
 * changes, quantity quotes, trades and quest board traffic. Each record writes its fields in
 * encode and reads them in decode in exactly the same order, so the two must be changed together.
 * Client-bound handlers pass the record to ClientMarket or ClientNet only on the client side.
 * Server-bound handlers check the sender and inputs on the network thread, then run database work
 * through u.db().submit and send replies from thenAcceptAsync or handleAsync on the server
 * executor. sendDetail and syncQuests are the shared paths for chart and quest replies.
 */
package kr.zallenex.mod.net;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.db.Tx;
import kr.zallenex.core.market.Market;
import kr.zallenex.core.market.MarketItem;
import kr.zallenex.core.market.MarketResult;
import kr.zallenex.core.market.MarketRules;
import kr.zallenex.core.market.MarketService;
import kr.zallenex.core.market.Newbies;
import kr.zallenex.core.market.OreBalance;
import kr.zallenex.core.market.PriceIndex;
import kr.zallenex.core.market.PricePoint;
import kr.zallenex.core.market.PublishedMarket;
import kr.zallenex.core.market.Quest;
import kr.zallenex.core.market.Quests;
import kr.zallenex.core.time.WorldTime;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.client.market.ClientMarket;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.land.LandCache;
import kr.zallenex.mod.market.MarketActions;
import kr.zallenex.mod.market.MarketCharts;
import kr.zallenex.mod.market.MarketSync;
import kr.zallenex.mod.perm.AdminSync;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.server.WorldClock;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class MarketPackets {
    /**
     * Upper bound on any quantity a client may ask about or trade; DetailRequest clamps to it,
     * while QuoteRequest and Trade reject values above it.
     */
    public static final int MAX_QTY = 2304;
    /**
     * Cap on chart line points passed to MarketCharts.chartReal for one Detail.
     */
    private static final int MAX_POINTS = 240;
    /**
     * Number of candles requested for each Detail chart.
     */
    public static final int CANDLES = 36;

    /**
     * One price board row; sellExact and buyExact carry decimal prices as strings next to the long
     * unit prices, and priceVersion is sent as a fixed-width long.
     */
    public record PriceRow(String itemId, long sellUnit, long buyUnit, int changeBp,
                           boolean buyEnabled, boolean sellEnabled, long stock, long target,
                           String sellExact, String buyExact, long priceVersion) {}

    // ============================================================
    // 1) 가격판
    // ============================================================

public record Prices(boolean full, List<PriceRow> rows, int indexBps) {
    /**
     * indexBps is written before the rows, and decode reads it in that same position even though
     * the record lists it last.
     */
    public void encode(FriendlyByteBuf b) {
        b.writeBoolean(full);
        b.m_130130_(indexBps);

        // Each row is written field by field in record order; the three strings are capped at 128
        // characters, and decode must use the same caps.
        b.m_236828_(rows, (bb, r) -> {
            bb.m_130072_(r.itemId(), 128);
            bb.m_130103_(r.sellUnit());
            bb.m_130103_(r.buyUnit());
            bb.m_130130_(r.changeBp());
            bb.writeBoolean(r.buyEnabled());
            bb.writeBoolean(r.sellEnabled());
            bb.m_130103_(r.stock());
            bb.m_130103_(r.target());
            bb.m_130072_(r.sellExact(), 128);
            bb.m_130072_(r.buyExact(), 128);
            bb.writeLong(r.priceVersion());
        });
    }

    /**
     * Mirrors encode: flag, index, then the row list; the index read second is passed as the third
     * constructor argument.
     */
    public static Prices decode(FriendlyByteBuf b) {
        boolean full = b.readBoolean();
        int index = b.m_130242_();

        List<PriceRow> rows = b.m_236845_(bb -> new PriceRow(
                bb.m_130136_(128),
                bb.m_130258_(),
                bb.m_130258_(),
                bb.m_130242_(),
                bb.readBoolean(),
                bb.readBoolean(),
                bb.m_130258_(),
                bb.m_130258_(),
                bb.m_130136_(128),
                bb.m_130136_(128),
                bb.readLong()
        ));

        return new Prices(full, rows, index);
    }

    /**
     * Only the client acts on a price board; on a dedicated server the lambda is never run, but
     * the packet is still marked handled.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientMarket.onPrices(this));
        ctx.get().setPacketHandled(true);
    }
}

    // ============================================================
    // 2) 상세 요청: 플레이어가 차트를 열러가는 요청
    // ============================================================

    public record DetailRequest(String itemId, int minutes, int qty) {
        /**
         * Sends item id, chart range in minutes and the quote quantity; the server clamps both
         * numbers rather than trusting them.
         */
        public void encode(FriendlyByteBuf b) {
            b.m_130072_(itemId, 128);
            b.m_130130_(minutes);
            b.m_130130_(qty);
        }

        public static DetailRequest decode(FriendlyByteBuf b) {
            return new DetailRequest(b.m_130136_(128), b.m_130242_(), b.m_130242_());
        }

        /**
         * Server side: turns a chart request into a Detail reply for the sender.
         */
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();

            // Marked handled before any check, so a dropped request still counts as consumed.
            ctx.get().setPacketHandled(true);

            // Requests from no sender or refused by MarketCharts.allow for this player's id at the
            // current time get no reply at all.
            if (p == null || !MarketCharts.allow(p.m_20148_(), System.currentTimeMillis())) {
                return;
            }

            // minutes is snapped by MarketCharts.clamp to GAME_RANGES and qty is clamped into
            // 1..MAX_QTY; for example qty 0 becomes 1 and qty 5000 becomes 2304.
            sendDetail(
                    p,
                    itemId,
                    MarketCharts.clamp(minutes, MarketCharts.GAME_RANGES),
                    Math.max(1, Math.min(MAX_QTY, qty))
            );
        }
    }

    private MarketPackets() {}

    /**
     * Builds and sends a Detail for one item; it is called by DetailRequest and after every
     * successful admin change, and quietly does nothing for items Market.supportsItem rejects.
     */
    public static void sendDetail(ServerPlayer p, String itemId, int minutes, int qty) {
        if (!Market.supportsItem(itemId)) return;

        UtopiaServer u = UtopiaServer.get();
        // The world tick, the held count and the config values are read here on the calling
        // thread, before the database task, and are captured by the task.
        long worldTick = WorldClock.now(u.server());

        // have counts the item in the player's inventory at call time and is sent as is, not
        // re-read inside the task.
        int have = MarketActions.count(p, MarketActions.item(itemId));
        // set is the item's max stack size, at least 1; a 64-stack item gets quotes for 64 units
        // as the "set" price.
        int set = Math.max(1, MarketActions.item(itemId).getMaxStackSize(MarketActions.item(itemId).m_7968_()));

        // Database rows use the canonical price id from OreBalance.priceId, while the reply keeps
        // the client's itemId so the client can match it.
        String dbId = OreBalance.priceId(itemId);
        // worldDay feeds the daily limits and newbie discount inside MarketService.quote.
        long worldDay = WorldTime.day(worldTick);

        // Sell tax and daily sell limit from the server config, read fresh on each call.
        MarketRules rules = new MarketRules(
                UtopiaConfig.SERVER.taxMarketSell.get(),
                UtopiaConfig.SERVER.dailySellLimit.get()
        );

        Newbies newbies = new Newbies(
                UtopiaConfig.SERVER.newbieDays.get(),
                UtopiaConfig.SERVER.newbieDailyDiscount.get()
        );

        // Runs on the database executor; the returned Detail, or null, goes to thenAcceptAsync on
        // the server thread.
        u.db().submit(c -> {
            // 차트, 현재가, 세트 호가, 지정 수량 호가를
            // 같은 DB 연결 한 번에서 묶어서 읽는다.
            Optional<MarketItem> item = Market.get(c, dbId);
            // A supported item with no market row yields null, and no reply is sent.
            if (item.isEmpty()) return null;

            MarketItem it = item.get();

            // Chart points and candles for the clamped range, ending at worldTick and using the
            // current price.
            MarketCharts.Chart chart =
                    MarketCharts.chartReal(
                            c,
                            dbId,
                            minutes,
                            CANDLES,
                            MAX_POINTS,
                            worldTick,
                            it.price()
                    );

            // Buy and sell quotes for one full stack; the final true or false picks buy or sell.
            MarketService.Quote buyQuote =
                    MarketService.quote(c, p.m_20148_(), dbId, set, true, rules, worldDay, newbies);

            MarketService.Quote sellQuote =
                    MarketService.quote(c, p.m_20148_(), dbId, set, false, rules, worldDay, newbies);

            // A null quote becomes -1, which the client receives as "no price"; buySet is sent as
            // a fixed-width long so -1 keeps its size.
            long buySet =
                    buyQuote == null
                            ? -1L
                            : buyQuote.total();

            long sellSet =
                    sellQuote == null
                            ? -1L
                            : sellQuote.total();

            // When qty equals the stack size the set quotes are reused instead of quoting the same
            // amount twice; otherwise qty gets its own buy and sell quotes.
            MarketService.Quote buyQty =
                    qty == set
                            ? buyQuote
                            : MarketService.quote(c, p.m_20148_(), dbId, qty, true, rules, worldDay, newbies);

            MarketService.Quote sellQty =
                    qty == set
                            ? sellQuote
                            : MarketService.quote(c, p.m_20148_(), dbId, qty, false, rules, worldDay, newbies);

            // Argument order must follow the Detail record components exactly, since they are
            // positional.
            return new Detail(
                    itemId,
                    minutes,
                    chart.points(),
                    chart.candles(),
                    it.sellUnit(),
                    it.buyUnit(),
                    it.price(),
                    buySet,
                    sellSet,
                    it.stock(),
                    it.targetStock(),
                    it.buyEnabled(),
                    it.sellEnabled(),
                    PriceIndex.current(c),
                    have,
                    Market.rawBase(c, dbId),
                    it.sellExact().toPlainString(),
                    it.buyExact().toPlainString(),
                    it.priceVersion(),
                    qty,
                    buyQty == null ? -1L : buyQty.total(),
                    sellQty == null ? -1L : sellQty.total()
            );
        }).thenAcceptAsync(d -> {
            // The reply is dropped when d is null or when p.m_9232_() is true.
            if (d != null && !p.m_9232_()) {
                UtopiaNet.sendTo(p, d);
            }
        }, u.server());
    }

    /**
     * Full chart view for one item: price points, candles, unit and exact prices, stack and custom
     * quantity quotes, stock, trading flags, price index, held count and raw base.
     */
    public record Detail(
            String itemId,
            int minutes,
            List<PricePoint> points,
            List<Market.Candle> candles,
            long sellUnit,
            long buyUnit,
            long mid,
            long buySet,
            long sellSet,
            long stock,
            long target,
            boolean buyEnabled,
            boolean sellEnabled,
            int indexBps,
            int have,
            long rawBase,
            String sellExact,
            String buyExact,
            long priceVersion,
            int qty,
            long buyTotal,
            long sellTotal
    ) {
        /**
         * Field order here defines the wire format; decode reads the same sequence.
         */
        public void encode(FriendlyByteBuf b) {
            b.m_130072_(itemId, 128);
            b.m_130130_(minutes);

            b.m_236828_(points, (bb, pp) -> {
                bb.writeLong(pp.worldTick());
                bb.m_130103_(pp.price());
            });

            b.m_236828_(candles, (bb, candle) -> {
                bb.writeLong(candle.startTick());
                bb.writeLong(candle.endTick());
                bb.m_130103_(candle.open());
                bb.m_130103_(candle.high());
                bb.m_130103_(candle.low());
                bb.m_130103_(candle.close());
                bb.m_130103_(candle.buyQty());
                bb.m_130103_(candle.sellQty());
                bb.writeBoolean(candle.empty());
            });

            b.m_130103_(sellUnit);
            b.m_130103_(buyUnit);
            b.m_130103_(mid);
            // buySet, priceVersion, buyTotal and sellTotal use writeLong, while the other longs
            // share a different writer; decode mirrors each choice one for one.
            b.writeLong(buySet);
            b.m_130103_(sellSet);
            b.m_130103_(stock);
            b.m_130103_(target);
            b.writeBoolean(buyEnabled);
            b.writeBoolean(sellEnabled);
            b.m_130130_(indexBps);
            b.m_130130_(have);
            b.m_130103_(rawBase);
            b.m_130072_(sellExact, 128);
            b.m_130072_(buyExact, 128);
            b.writeLong(priceVersion);
            b.m_130130_(qty);
            b.writeLong(buyTotal);
            b.writeLong(sellTotal);
        }

        /**
         * Reads in encode order: id, minutes, points, candles, then the scalar fields, ending with
         * the three fixed-width longs.
         */
        public static Detail decode(FriendlyByteBuf b) {
            return new Detail(
                    b.m_130136_(128),
                    b.m_130242_(),

                    b.m_236845_(bb -> new PricePoint(
                            bb.readLong(),
                            bb.m_130258_()
                    )),

                    b.m_236845_(bb -> new Market.Candle(
                            bb.readLong(),
                            bb.readLong(),
                            bb.m_130258_(),
                            bb.m_130258_(),
                            bb.m_130258_(),
                            bb.m_130258_(),
                            bb.m_130258_(),
                            bb.m_130258_(),
                            bb.readBoolean()
                    )),

                    b.m_130258_(),
                    b.m_130258_(),
                    b.m_130258_(),
                    b.readLong(),
                    b.m_130258_(),
                    b.m_130258_(),
                    b.m_130258_(),
                    b.readBoolean(),
                    b.readBoolean(),
                    b.m_130242_(),
                    b.m_130242_(),
                    b.m_130258_(),
                    b.m_130136_(128),
                    b.m_130136_(128),
                    b.readLong(),
                    b.m_130242_(),
                    b.readLong(),
                    b.readLong()
            );
        }

        /**
         * Client-only hand-off to ClientNet; the server ignores incoming Detail packets.
         */
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Operator command for one market item; action selects buy/sell toggling, base price, stock
     * reset or price reset, and value is used only by "base".
     */
    public record AdminItem(String itemId, String action, long value) {
        public void encode(FriendlyByteBuf b) {
            b.m_130072_(itemId, 128);
            // Action names are capped at 16 characters, and decode uses the same cap.
            b.m_130072_(action, 16);
            b.writeLong(value);
        }

        public static AdminItem decode(FriendlyByteBuf b) {
            return new AdminItem(
                    b.m_130136_(128),
                    b.m_130136_(16),
                    b.readLong()
            );
        }

        /**
         * Server side: checks permission and input, applies the change in one transaction, then
         * reports, broadcasts the new price and resends Detail.
         */
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);

            if (p == null) return;

            // Non-operators get a no_permission result key and nothing is changed.
            if (!AdminSync.isOp(p)) {
                UtopiaNet.sendTo(p, new CashPackets.Result("utopia.bug.result.no_permission"));
                return;
            }

            // A base value must be within 1..1_000_000_000_000 inclusive; 0 or anything larger is
            // rejected before any database work.
            if (action.equals("base") && (value < 1 || value > 1_000_000_000_000L)) {
                UtopiaNet.sendTo(p, new CashPackets.Result("utopia.settings.result.invalid"));
                return;
            }

            UtopiaServer u = UtopiaServer.get();
            long now = System.currentTimeMillis();
            // Time values and the player name are captured here so the transaction and the audit
            // entries use the same now and worldTick.
            long worldTick = WorldClock.now(u.server());
            String name = p.m_36316_().getName();

            // Tx.run wraps every branch, so a thrown exception aborts the whole change; the
            // lambda's string is a result translation key.
            u.db().submit(c ->
                    Tx.run(c, () -> {
                        Optional<MarketItem> item = Market.get(c, itemId);
                        if (item.isEmpty()) return "utopia.market.result.unknown_item";

                        MarketItem it = item.get();
                        String detail;

                        // it is the row read before the change, so each detail string is built
                        // from the old values.
                        switch (action) {
                            case "buy" -> {
                                // Flips only the buy flag; with buyEnabled true the new state is
                                // false and detail reads "buyEnabled -> false".
                                Market.setEnabled(c, itemId, !it.buyEnabled(), it.sellEnabled());
                                detail = "buyEnabled -> " + !it.buyEnabled();
                            }

                            case "sell" -> {
                                Market.setEnabled(c, itemId, it.buyEnabled(), !it.sellEnabled());
                                detail = "sellEnabled -> " + !it.sellEnabled();
                            }

                            // The old raw base is read before setBase so the audit shows, for
                            // example, "base 120 -> 150".
                            case "base" -> {
                                long before = Market.rawBase(c, itemId);
                                Market.setBase(c, itemId, value);
                                detail = "base " + before + " -> " + value;
                            }

                            // The audit text uses the pre-reset stock and the target stock it is
                            // reset to.
                            case "stock" -> {
                                Market.resetStock(c, itemId);
                                detail = "stock " + it.stock() + " -> " + it.targetStock();
                            }

                            // Fails with its own key when the item has no posted buy price, and
                            // otherwise returns early with a "market.price_reset" audit entry
                            // instead of the shared "market.admin" one below.
                            case "reset_price" -> {
                                if (it.postedBuy() == null) {
                                    return "utopia.market.admin.reset_price_failed";
                                }

                                // Price reset works on the canonical price id, unlike the other
                                // actions, which use itemId as sent.
                                String canonicalId = OreBalance.priceId(itemId);
                                PublishedMarket.reset(c, canonicalId, now);
                                // A chart point is recorded only while PublishedMarket.active
                                // reports true.
                                if (PublishedMarket.active(c)) Market.recordPoint(c, canonicalId, now, worldTick);
                                AuditLog.record(c, now, p.m_20148_(), name, "market.price_reset", canonicalId, "");
                                return "utopia.market.admin.saved";
                            }

                            // An unknown action changes nothing and returns an empty key, so no
                            // result message is sent; the broadcast and Detail refresh below still
                            // run.
                            default -> {
                                return "";
                            }
                        }

                        // Shared audit entry for the buy, sell, base and stock actions.
                        AuditLog.record(c, now, p.m_20148_(), name, "market.admin", itemId, detail);
                        return "utopia.market.admin.saved";
                    })
            ).handleAsync((k, error) -> {
                if (error != null) {
                    Utopia.LOG.error("[Utopia] 시장 품목 조정 실패", error);
                    // Any failure, whatever the action, is reported with the reset_price_failed
                    // key, and no broadcast or refresh follows.
                    UtopiaNet.sendTo(p, new CashPackets.Result("utopia.market.admin.reset_price_failed"));
                    return null;
                }

                // The empty key from an unknown action is skipped here.
                if (!k.isEmpty()) {
                    UtopiaNet.sendTo(p, new CashPackets.Result(k));
                }

                // Every successful path rebroadcasts the item's canonical price to all clients,
                // then sends the operator a fresh Detail at the default range with qty 1.
                MarketSync.broadcast(OreBalance.priceId(itemId));
                sendDetail(p, itemId, MarketCharts.DEFAULT_RANGE, 1);
                return null;
            }, u.server());
        }
    }

    // ============================================================
    // 3) Client -> Server: 수량 견적 요청
    //    qty: -1이면 가방 보유 수량 전체 (판매만)
    // ============================================================

    public record QuoteRequest(long requestId, String itemId, boolean buy, int qty) {
        /**
         * qty uses a fixed-width int so the -1 "everything held" marker round-trips.
         */
        public void encode(FriendlyByteBuf b) {
            b.writeLong(requestId);
            b.m_130072_(itemId, 128);
            b.writeBoolean(buy);
            b.writeInt(qty);
        }

        public static QuoteRequest decode(FriendlyByteBuf b) {
            return new QuoteRequest(b.readLong(), b.m_130136_(128), b.readBoolean(), b.readInt());
        }

        /**
         * Server side: validates the request, resolves -1 to the held amount, and answers with a
         * QuoteData that carries the same requestId so the client can match it.
         */
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);

            if (p == null) return;

            ResourceLocation id = ResourceLocation.m_135820_(itemId);
            // Rejects item ids that fail to parse or are missing from BuiltInRegistries.f_257033_,
            // and any qty that is 0, below -1, above MAX_QTY, or not positive on a buy; -1 passes
            // only for sells.
            if (id == null || !BuiltInRegistries.f_257033_.m_7804_(id) || qty == 0 || qty < -1 || (buy && qty < 1) || qty > MAX_QTY) {
                UtopiaNet.sendTo(p, new QuoteData(requestId, itemId, buy, 0, false, 0, 0, 0));
                return;
            }

            // Quotes are refused off the player's own land, answered with a TradeResult for
            // NOT_OWN_LAND rather than a QuoteData.
            if (!LandCache.onOwnLand(p)) {
                UtopiaNet.sendTo(p, new TradeResult(false, MarketActions.key(MarketResult.of(MarketResult.Code.NOT_OWN_LAND)), buy, 0, 0, 0));
                return;
            }
            // The inventory is counted only for sells; buys leave have at 0.
            int have = buy ? 0 : MarketActions.count(p, MarketActions.item(itemId));
            // -1 means sell everything held; with 40 held n is 40, and with none held n is 0 and
            // is rejected below.
            int n = qty == -1 ? have : qty;
            // A sell larger than the held amount, or a resolved n above MAX_QTY, gets an invalid
            // quote.
            if (n < 1 || n > MAX_QTY || !buy && n > have) {
                UtopiaNet.sendTo(p, new QuoteData(requestId, itemId, buy, 0, false, 0, 0, 0));
                return;
            }

            UtopiaServer u = UtopiaServer.get();
            // The quote is computed asynchronously; errors are logged, and the reply is built on
            // the server thread.
            MarketActions.quote(p, itemId, n, buy).handleAsync((quote, error) -> {
                if (error != null) Utopia.LOG.error("[Utopia] 시장 견적 조회 실패", error);
                if (!p.m_9232_()) {
                    // A valid reply reports n, the resolved amount, not the raw qty, together with
                    // quote version, total and minimum quantity; a null quote or error sends
                    // valid=false with zeros.
                    UtopiaNet.sendTo(p, quote != null && error == null
                            ? new QuoteData(requestId, itemId, buy, n, true, quote.version(), quote.total(), quote.minimumQty())
                            : new QuoteData(requestId, itemId, buy, n, false, 0, 0, 0));
                }
                return null;
            }, u.server());
        }
    }

    /**
     * Reply to QuoteRequest; version lets a later Trade be checked against the quoted price, and
     * valid=false marks a refused or failed quote.
     */
    public record QuoteData(long requestId, String itemId, boolean buy, int qty, boolean valid, long version, long total, int minimumQty) {
        public void encode(FriendlyByteBuf b) {
            b.writeLong(requestId);
            b.m_130072_(itemId, 128);
            b.writeBoolean(buy);
            b.writeInt(qty);
            b.writeBoolean(valid);
            b.writeLong(version);
            b.writeLong(total);
            b.writeInt(minimumQty);
        }

        public static QuoteData decode(FriendlyByteBuf b) {
            return new QuoteData(b.readLong(), b.m_130136_(128), b.readBoolean(), b.readInt(),
                    b.readBoolean(), b.readLong(), b.readLong(), b.readInt());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientMarket.onQuote(this));
            ctx.get().setPacketHandled(true);
        }
    }

    // ============================================================
    // 4) Client -> Server: 거래 버튼
    // ============================================================

    public record Trade(String itemId, boolean buy, int qty, long version, long bound) {
        /**
         * qty uses a fixed-width int here, matched by readInt in decode.
         */
        public void encode(FriendlyByteBuf b) {
            b.m_130072_(itemId, 128);
            b.writeBoolean(buy);
            b.writeInt(qty);
            b.writeLong(version);
            b.writeLong(bound);
        }

        public static Trade decode(FriendlyByteBuf b) {
            return new Trade(b.m_130136_(128), b.readBoolean(), b.readInt(), b.readLong(), b.readLong());
        }

        /**
         * Server side: runs a buy or sell through MarketActions and replies with a TradeResult on
         * the server thread.
         */
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);

            ResourceLocation id = ResourceLocation.m_135820_(itemId);
            // Invalid requests, including a negative version or bound, are dropped with no reply.
            if (p == null || id == null || !BuiltInRegistries.f_257033_.m_7804_(id)
                    || qty < 1 || qty > MAX_QTY || version < 0 || bound < 0) return;

            UtopiaServer u = UtopiaServer.get();

            (buy
                    ? MarketActions.buy(p, itemId, qty, version, bound)
                    : MarketActions.sell(p, itemId, qty, version, bound)
            ).thenAcceptAsync(r -> UtopiaNet.sendTo(p, new TradeResult(
                    r.ok(),
                    MarketActions.key(r),
                    buy,
                    r.qty(),
                    r.total(),
                    buy ? r.discount() : r.tax()
            )), u.server());
        }
    }

    /**
     * Trade outcome for the client; key is a translation key capped at 64 characters, and tax
     * carries the discount on buys.
     */
    public record TradeResult(boolean ok, String key, boolean buy, int qty, long total, long tax) {
        public void encode(FriendlyByteBuf b) {
            b.writeBoolean(ok);
            b.m_130072_(key, 64);
            b.writeBoolean(buy);
            b.writeInt(qty);
            b.writeLong(total);
            b.writeLong(tax);
        }

        public static TradeResult decode(FriendlyByteBuf b) {
            return new TradeResult(
                    b.readBoolean(),
                    b.m_130136_(64),
                    b.readBoolean(),
                    b.readInt(),
                    b.readLong(),
                    b.readLong()
            );
        }

        /**
         * Client-only hand-off to ClientMarket.
         */
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientMarket.onTradeResult(this));
            ctx.get().setPacketHandled(true);
        }
    }

    // ============================================================
    // 5) 퀘스트 보드
    // ============================================================

    public record QuestRequest() {
        /**
         * No payload; the request only asks the server to send the active quest list.
         */
        public void encode(FriendlyByteBuf b) {}

        public static QuestRequest decode(FriendlyByteBuf b) {
            return new QuestRequest();
        }

        /**
         * Server side: answers the sender alone with the current quests.
         */
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (p != null) sendQuests(p);
        }
    }

    /**
     * Active quests plus the world tick the list was queried at, so the client can compare against
     * expiresWorldTick.
     */
    public record QuestData(long worldTick, List<Quest> quests) {
        public void encode(FriendlyByteBuf b) {
            b.writeLong(worldTick);
            b.m_236828_(quests, (bb, q) -> {
                bb.writeLong(q.id());
                bb.m_130072_(q.itemId(), 128);
                bb.m_130130_(q.needed());
                bb.m_130130_(q.delivered());
                bb.m_130103_(q.rewardPerUnit());
                bb.writeLong(q.createdAt());
                bb.writeLong(q.expiresWorldTick());
                // The exact reward goes out as a plain decimal string and is read back with new
                // BigDecimal, keeping every digit.
                bb.m_130072_(q.rewardExact().toPlainString(), 128);
            });
        }

        /**
         * Reads the tick, then each quest in encode field order.
         */
        public static QuestData decode(FriendlyByteBuf b) {
            return new QuestData(
                    b.readLong(),
                    b.m_236845_(bb -> new Quest(
                            bb.readLong(),
                            bb.m_130136_(128),
                            bb.m_130242_(),
                            bb.m_130242_(),
                            bb.m_130258_(),
                            bb.readLong(),
                            bb.readLong(),
                            new BigDecimal(bb.m_130136_(128))
                    ))
            );
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // Both client receivers get the quest list, ClientMarket first and then ClientNet.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                ClientMarket.onQuests(this);
                ClientNet.deliver(this);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Client asks to deliver items of itemId toward one quest; MarketActions.deliver does the
     * checks and the transfer.
     */
    public record Deliver(long questId, String itemId) {
        public void encode(FriendlyByteBuf b) {
            b.writeLong(questId);
            b.m_130072_(itemId, 128);
        }

        public static Deliver decode(FriendlyByteBuf b) {
            return new Deliver(b.readLong(), b.m_130136_(128));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (p == null) return;

            UtopiaServer u = UtopiaServer.get();
            // r holds two numbers: r[0] is the delivered count, narrowed to int, and r[1] is the
            // reward.
            MarketActions.deliver(p, questId, itemId).thenAcceptAsync(r -> {
                UtopiaNet.sendTo(p, new DeliverResult((int) r[0], r[1]));
                // After each delivery the sender gets the refreshed quest list so progress updates
                // right away.
                sendQuests(p);
            }, u.server());
        }
    }

    /**
     * Delivery outcome for the client: units delivered and reward paid.
     */
    public record DeliverResult(int delivered, long reward) {
        public void encode(FriendlyByteBuf b) {
            b.m_130130_(delivered);
            b.writeLong(reward);
        }

        public static DeliverResult decode(FriendlyByteBuf b) {
            return new DeliverResult(b.m_130242_(), b.readLong());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Sends the active quests to one player.
     */
    public static void sendQuests(ServerPlayer p) {
        syncQuests(UtopiaServer.get(), data -> UtopiaNet.sendTo(p, data));
    }

    /**
     * Sends the active quests to every player in the list at send time, which is read on the
     * server thread after the query.
     */
    public static void broadcastQuests() {
        UtopiaServer u = UtopiaServer.get();
        syncQuests(u, data -> u.server().m_6846_().m_11314_().forEach(p -> UtopiaNet.sendTo(p, data)));
    }

    /**
     * Shared path: queries active quests on the database executor and passes the QuestData to send
     * on the server thread.
     */
    private static void syncQuests(UtopiaServer u, Consumer<QuestData> send) {
        // The tick is read once, used both to filter active quests and as the tick sent in
        // QuestData.
        long worldTick = WorldClock.now(u.server());
        u.db().submit(c -> Quests.active(c, worldTick)).thenAcceptAsync(list -> send.accept(new QuestData(worldTick, list)), u.server());
    }
}
