/*
 * Answers two kinds of land preview from the client: inspecting or buying the chunk at a position,
 * and extending an owned claim up or down. Each request handler checks the sender on the calling
 * thread and reads the world day, pricing and tax policy, rules and world bounds there. It then
 * runs every lookup in one database task and returns a reply record on the server executor. Quote
 * and ExtendQuote carry the results back, and their handle methods pass them to ClientNet on the
 * client only. Each encode must write fields in exactly the order its paired decode reads them.
 */
package kr.zallenex.mod.net;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import kr.zallenex.core.bank.Bank;
import kr.zallenex.core.db.Kv;
import kr.zallenex.core.land.ChunkKey;
import kr.zallenex.core.land.ClaimInfo;
import kr.zallenex.core.land.Claims;
import kr.zallenex.core.land.LandPricing;
import kr.zallenex.core.land.LandResult;
import kr.zallenex.core.land.LandRules;
import kr.zallenex.core.land.LandService;
import kr.zallenex.core.land.OwnerType;
import kr.zallenex.core.land.ParcelRef;
import kr.zallenex.core.market.LandTax;
import kr.zallenex.core.market.PriceIndex;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.party.Parties;
import kr.zallenex.core.party.Party;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.invite.PendingPlayers;
import kr.zallenex.mod.land.LandActions;
import kr.zallenex.mod.land.LandCache;
import kr.zallenex.mod.land.LandPolicy;
import kr.zallenex.mod.land.LandTradeActions;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 땅 구매·수직 확장 미리보기 패킷 묶음 — 서버 처리와 응답 타입을 한곳에 둔다. */
public final class LandQuotePackets {

    /**
     * Holds only nested records and static helpers, so it is never instantiated.
     */
    private LandQuotePackets() {}

    /** 서버가 한 번의 조회로 계산한 땅 미리보기 묶음. */
    private record Preview(Quote quote, ClaimInfo nationClaim) {}

    /**
     * Rounds half-up to two decimals, then drops trailing zeros and prints without exponent: 1.255
     * gives "1.26", 1.50 gives "1.5", 2.00 gives "2".
     */
    private static String multiplier(BigDecimal m) {
        return m.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** 높이 배율은 1/10000 단위(bps)로 온다. */
    private static String heightMultiplier(long heightBps) {
        // The long is read as an unscaled value with scale 4, so 12500 becomes 1.2500 and prints
        // as "1.25".
        return multiplier(BigDecimal.valueOf(heightBps, 4));
    }

    // --- 땅 미리보기: 실제 구매와 같은 서버 계산 결과를 버튼 클릭 전에 보여준다 ---

    public record Request(long claimId, int cx, int cz, int y) {

        /**
         * Field order here must match decode below, since both sides read the buffer positionally.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_130103_(claimId);
            buf.writeInt(cx);
            buf.writeInt(cz);
            buf.writeInt(y);
        }

        public static Request decode(FriendlyByteBuf buf) {
            return new Request(buf.m_130258_(), buf.readInt(), buf.readInt(), buf.readInt());
        }

        /**
         * The packet is marked handled before any early return, so dropped requests still count as
         * handled.
         */
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (player == null || PendingPlayers.isPending(player.m_20148_())) return;

            // 플레이어가 볼 수 없는 위치에 대한 요청은 처리하지 않는다.
            ChunkKey here = LandCache.key(player.m_9236_(), player.m_20183_());
            // With a positive claimId that the cache knows, the target is that claim's own chunk
            // and cx/cz are ignored. Otherwise the target is chunk cx,cz in the player's current
            // dimension.
            ClaimInfo cached = claimId > 0 ? LandCache.byId(claimId).orElse(null) : null;
            ChunkKey target = cached != null ? cached.key() : new ChunkKey(here.dim(), cx, cz);
            if (!LandPackets.viewable(player, here, target)) return;

            // These values are read before the database task and captured by its lambda, so the
            // whole preview uses one day, policy and rule snapshot.
            UUID me = player.m_20148_();
            UtopiaServer server = UtopiaServer.get();
            long day = Fees.worldDay();
            LandPricing.Policy pricing = LandPolicy.pricing();
            LandTax.Policy tax = LandPolicy.tax();
            LandRules rules = LandActions.rules(day, false);
            LandService.Bounds bounds = LandActions.bounds(player.m_9236_());
            boolean firstFree = UtopiaConfig.SERVER.firstLandFree.get();
            // 내 보유 땅 가치·체납액·압류 건수·지수는 어느 경우에나 함께 보낸다.
            server.db().submit(conn -> {
                // The player's own parcel values are copied into a mutable list. It is reused when
                // the player owns the claim, and copied again for the purchase projection.
                List<Long> mine = new ArrayList<>(LandTax.values(conn, OwnerType.PLAYER, me.toString(), tax, day));
                long arrears = LandTax.arrears(conn, OwnerType.PLAYER, me.toString());
                long until = LandTax.daysUntilNext(conn, tax, day);
                List<ParcelRef> held = LandTax.seized(conn, OwnerType.PLAYER, me.toString());
                int index = PriceIndex.current(conn);
                // A claim found in the database yields an inspection quote. A missing or
                // non-positive claimId falls through to planning a new purchase at the target
                // chunk.
                ClaimInfo ci = claimId > 0 ? Claims.byId(conn, claimId).orElse(null) : null;
                if (ci != null) {
                    boolean manage = LandService.canManage(conn, ci, me);
                    long market = LandPricing.market(conn, ci, pricing, day);
                    long taxNow = 0;
                    long taxThis = 0;
                    // The tax breakdown is computed only for someone who can manage the claim;
                    // everyone else sees taxNow and taxThis as 0.
                    if (manage) {
                        // 소유자 전체 세액과 이 땅 자신이 기여하는 세액 차이를 구분해 보여 준다.
                        List<Long> values = ci.ownerType() == OwnerType.PLAYER && ci.ownerId().equals(me.toString())
                            ? mine : new ArrayList<>(LandTax.values(conn, ci.ownerType(), ci.ownerId(), tax, day));
                        taxNow = LandTax.amount(tax, values);
                        List<Long> without = new ArrayList<>(values);
                        // This removes one element equal to the market value, not an index. For
                        // example, values [500, 300, 500] with market 500 give [300, 500], and
                        // taxThis is the tax on all values minus the tax on the rest. If no value
                        // equals market, nothing is removed and taxThis is 0.
                        without.remove(Long.valueOf(market));
                        taxThis = taxNow - LandTax.amount(tax, without);
                    }
                    // A nation offer is computed only when the sale eligibility check passes;
                    // otherwise it stays 0.
                    long offer = LandService.saleEligibility(conn, ci, me).ok()
                        ? LandService.nationOffer(conn, ci, rules) : 0;
                    // A fresh id is made only for a positive offer, and the claim rides along in
                    // Preview only then. The server thread can then store both before the client
                    // sees the id.
                    UUID nationId = offer > 0 ? UUID.randomUUID() : null;
                    // Marks the quote when this claim appears among the player's own seized
                    // parcels.
                    boolean seizedHere = held.stream().anyMatch(parcel -> parcel.id() == ci.id());
                    // An existing claim is not buyable, so price and purchase multipliers are
                    // empty. taxAfter repeats taxNow because nothing would change.
                    return new Preview(new Quote(claimId, cx, cz, y, ci.key().dim(), true, false,
                        false, 0, ci.yMin(), ci.yMax(), false, "", 0, "", 0, 0, index,
                        heightMultiplier(LandPricing.heightBps(pricing, ci)), market, taxNow, taxNow,
                        taxThis, tax.periodDays(), until, arrears, held.size(), seizedHere,
                        Bank.locked(conn, ci.id()), offer, rules.saleFeePercent(),
                        rules.nationBuybackPercent(), nationId), nationId == null ? null : ci);
                }
                // planNew is tried on the target chunk whenever no claim was found in the
                // database, including when claimId pointed to a claim that no longer exists.
                Optional<LandService.Site> site = LandService.planNew(
                    conn, target, y, bounds, OwnerType.PLAYER, me.toString(), me, rules);
                // With no viable site, the reply is marked unbuyable and the height range
                // collapses to y..y.
                if (site.isEmpty()) return new Preview(new Quote(claimId, cx, cz, y, target.dim(), false,
                    false, false, 0, y, y, false, "", 0, "", 0, 0, index, "", 0, 0, 0, 0, tax.periodDays(),
                    until, arrears, held.size(), false, false, 0, rules.saleFeePercent(),
                    rules.nationBuybackPercent(), null), null);
                LandService.Site chosen = site.get();
                LandPricing.Quote priceQuote = chosen.quote();
                // trimmed is set when the planned range differs from the default range. For
                // example, default [60, 90] and planned [64, 90] gives trimmed = true.
                int[] standard = LandService.defaultRange(y, pricing.vertical(), bounds);
                // The first parcel is free when the config flag is on and the per-player
                // "firstland:" counter reads 0, which is also the default when the key is absent.
                // Only the displayed price drops to 0; the parcel value is still computed.
                boolean free = firstFree && Kv.getLong(conn, "firstland:" + me, 0) == 0;
                Long party = Parties.partyOf(conn, me).map(Party::id).orElse(null);
                // The new parcel's value counts other claims within the density radius, excluding
                // the player's and their party's, and uses the current index and the planned
                // height range.
                long value = LandPricing.value(pricing,
                    LandPricing.others(conn, target, pricing.densityRadius(),
                        LandPricing.mine(OwnerType.PLAYER, me.toString(), party)),
                    index, chosen.yMin(), chosen.yMax());
                // Tax projection: taxNow is the tax on the current holdings and taxAfter is the
                // tax on them plus the new parcel's value.
                List<Long> after = new ArrayList<>(mine);
                after.add(value);
                return new Preview(new Quote(claimId, cx, cz, y, target.dim(), false, true, free,
                    free ? 0 : priceQuote.price(), chosen.yMin(), chosen.yMax(),
                    chosen.yMin() != standard[0] || chosen.yMax() != standard[1],
                    multiplier(priceQuote.ownedMultiplier()), priceQuote.owned(),
                    multiplier(priceQuote.densityMultiplier()), priceQuote.others(), priceQuote.cells(),
                    priceQuote.indexBps(), heightMultiplier(priceQuote.heightBps()), value,
                    LandTax.amount(tax, mine), LandTax.amount(tax, after), 0, tax.periodDays(),
                    until, arrears, held.size(), false, false, 0, rules.saleFeePercent(),
                    rules.nationBuybackPercent(), null), null);
            }).thenAcceptAsync(preview -> {
                // This runs on the server executor, so remembering the nation quote and sending
                // happen on the server thread, not the database thread.
                if (player.m_9232_()) return;
                Quote quote = preview.quote();
                // The generated id is stored with the claim and offer before the quote carrying it
                // is sent.
                if (quote.nationQuoteId() != null)
                    LandTradeActions.rememberNationQuote(player, quote.nationQuoteId(),
                        preview.nationClaim(), quote.nationOffer());
                UtopiaNet.sendTo(player, quote);
            }, server.server());
        }
    }

    /** 땅 미리보기 결과 — 서버가 계산한 가격·세금 내역. */
    public record Quote(long claimId, int cx, int cz, int y, String dimension, boolean claimed,
                        boolean buyable, boolean free, long price, int yMin, int yMax, boolean trimmed,
                        String ownedMul, int owned, String densityMul, int others, int cells,
                        int indexBps, String heightMul, long market, long taxNow, long taxAfter,
                        long taxThis, int periodDays, long daysUntil, long arrears, int seized,
                        boolean seizedHere, boolean locked, long nationOffer, int saleFeePercent,
                        int nationBuybackPercent, UUID nationQuoteId) {

        /** 현재 영역이 덮는 층수. */
        public int layers() { return yMax - yMin + 1; }

        /**
         * The order must stay identical to decode. The three multiplier strings are capped at 16
         * characters, and the nullable nationQuoteId goes last through a writer paired with the
         * final read in decode.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_130103_(claimId);
            buf.writeInt(cx);
            buf.writeInt(cz);
            buf.writeInt(y);
            buf.m_130070_(dimension);
            buf.writeBoolean(claimed);
            buf.writeBoolean(buyable);
            buf.writeBoolean(free);
            buf.m_130103_(price);
            buf.writeInt(yMin);
            buf.writeInt(yMax);
            buf.writeBoolean(trimmed);
            buf.m_130072_(ownedMul, 16);
            buf.m_130130_(owned);
            buf.m_130072_(densityMul, 16);
            buf.m_130130_(others);
            buf.m_130130_(cells);
            buf.m_130130_(indexBps);
            buf.m_130072_(heightMul, 16);
            buf.m_130103_(market);
            buf.m_130103_(taxNow);
            buf.m_130103_(taxAfter);
            buf.m_130103_(taxThis);
            buf.m_130130_(periodDays);
            buf.m_130103_(daysUntil);
            buf.m_130103_(arrears);
            buf.m_130130_(seized);
            buf.writeBoolean(seizedHere);
            buf.writeBoolean(locked);
            buf.m_130103_(nationOffer);
            buf.m_130130_(saleFeePercent);
            buf.m_130130_(nationBuybackPercent);
            buf.m_236821_(nationQuoteId, (out, uuid) -> out.m_130077_(uuid));
        }

        /**
         * A field added to the record must be inserted at the same position here and in encode, or
         * every later field is misread.
         */
        public static Quote decode(FriendlyByteBuf buf) {
            return new Quote(
                buf.m_130258_(), buf.readInt(), buf.readInt(), buf.readInt(), buf.m_130277_(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.m_130258_(),
                buf.readInt(), buf.readInt(), buf.readBoolean(),
                buf.m_130136_(16), buf.m_130242_(), buf.m_130136_(16), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130136_(16), buf.m_130258_(), buf.m_130258_(), buf.m_130258_(), buf.m_130258_(),
                buf.m_130242_(), buf.m_130258_(), buf.m_130258_(), buf.m_130242_(), buf.readBoolean(),
                buf.readBoolean(), buf.m_130258_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_236868_(b -> b.m_130259_()));
        }

        /**
         * The lambda only runs on a client dist, but the packet is marked handled either way.
         */
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    // --- 수직 확장 미리보기: 서버가 계산한 확장 가격과 세금 변화 ---

    public record ExtendRequest(long claimId, String side, int layers) {

        /**
         * side is capped at 8 characters on both encode and decode.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_130103_(claimId);
            buf.m_130072_(side, 8);
            buf.m_130130_(layers);
        }

        public static ExtendRequest decode(FriendlyByteBuf buf) {
            return new ExtendRequest(buf.m_130258_(), buf.m_130136_(8), buf.m_130242_());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (player == null || PendingPlayers.isPending(player.m_20148_())) return;

            // side must exactly match a LandService.Side constant name. Any other string drops the
            // request without a reply.
            LandService.Side direction;
            try {
                direction = LandService.Side.valueOf(side);
            } catch (IllegalArgumentException bad) {
                return;
            }

            ChunkKey here = LandCache.key(player.m_9236_(), player.m_20183_());
            // A claim missing from the cache gets an immediate NO_CLAIM reply without a database
            // round trip.
            ClaimInfo cached = LandCache.byId(claimId).orElse(null);
            if (cached == null) {
                UtopiaNet.sendTo(player, ExtendQuote.failed(claimId, side, layers, LandResult.Code.NO_CLAIM));
                return;
            }
            // A claim the player cannot view is dropped silently, unlike a cache miss.
            if (!LandPackets.viewable(player, here, cached.key())) return;

            UUID me = player.m_20148_();
            UtopiaServer server = UtopiaServer.get();
            long day = Fees.worldDay();
            LandPricing.Policy pricing = LandPolicy.pricing();
            LandTax.Policy tax = LandPolicy.tax();
            LandRules rules = LandActions.rules(day, false);
            LandService.Bounds bounds = LandActions.bounds(player.m_9236_());
            // A single wall-clock timestamp is taken up front and passed to both account lookups.
            long now = System.currentTimeMillis();
            server.db().submit(conn -> {
                // The claim is re-read from the database because the cached copy may be stale or
                // removed.
                ClaimInfo ci = Claims.byId(conn, claimId).orElse(null);
                if (ci == null) return ExtendQuote.failed(claimId, side, layers, LandResult.Code.NO_CLAIM);

                // Blocking reasons are tested in priority order: not a manager, then mortgaged,
                // then listed for sale, then owner tax arrears. The first match wins and null
                // means nothing blocks.
                LandResult.Code blocked = !LandService.canManage(conn, ci, me) ? LandResult.Code.NOT_OWNER
                    : Bank.locked(conn, claimId) ? LandResult.Code.MORTGAGED
                    : ci.salePrice() != null ? LandResult.Code.ON_SALE
                    : LandTax.arrears(conn, ci.ownerType(), ci.ownerId()) > 0 ? LandResult.Code.TAX_ARREARS : null;
                // The extension is quoted even when blocked, so the client still gets the range
                // and price alongside the block reason.
                LandService.ExtendQuote extend = LandService.quoteExtend(conn, ci, direction, layers, bounds, rules);
                // An empty key means success. A block reason takes precedence over an extension
                // failure.
                String key = blocked != null ? LandActions.key(LandResult.of(blocked))
                    : extend.ok() ? "" : LandActions.key(LandResult.of(extend.code()));
                long marketNow = LandPricing.market(conn, ci, pricing, day);
                List<Long> values = new ArrayList<>(LandTax.values(conn, ci.ownerType(), ci.ownerId(), tax, day));
                long taxNow = LandTax.amount(tax, values);
                // When the extension fails, the after values stay equal to the current ones.
                long marketAfter = marketNow;
                long taxAfter = taxNow;
                if (extend.ok()) {
                    marketAfter = LandPricing.market(conn, ci.withRange(extend.yMin(), extend.yMax()), pricing, day);
                    // One value equal to marketNow is swapped for marketAfter. For example, [400,
                    // 250] with marketNow 250 and marketAfter 310 becomes [400, 310], and taxAfter
                    // is the tax on that list.
                    values.remove(Long.valueOf(marketNow));
                    values.add(marketAfter);
                    taxAfter = LandTax.amount(tax, values);
                }
                // The balance shown is the owner's account, player or party, not the requester's,
                // and is 0 for a requester who does not manage the claim; a player owner's id must
                // parse as a UUID.
                long payer = ci.ownerType() == OwnerType.PLAYER
                    ? Accounts.playerAccount(conn, UUID.fromString(ci.ownerId()), now)
                    : Accounts.account(conn, AccountType.PARTY, ci.ownerId(), now);
                // maxHeight comes from the rules' vertical pricing rather than the world bounds.
                return new ExtendQuote(claimId, side, layers, key, ci.yMin(), ci.yMax(),
                    extend.yMin(), extend.yMax(), extend.price(), extend.maxLayers(),
                    rules.pricing().vertical().maxHeight(), marketNow, marketAfter, taxNow, taxAfter,
                    tax.periodDays(), blocked == LandResult.Code.NOT_OWNER ? 0 : Accounts.balance(conn, payer));
            }).thenAcceptAsync(quote -> {
                // The reply is sent from the server executor after the database task completes.
                if (!player.m_9232_()) UtopiaNet.sendTo(player, quote);
            }, server.server());
        }
    }

    /** 땅 확장 요청에 대해 서버가 계산한 미리보기. */
    public record ExtendQuote(
        long claimId, String side, int layers, String key, int curYMin, int curYMax,
        int newYMin, int newYMax, long price, int maxLayers, int maxHeight, long marketNow,
        long marketAfter, long taxNow, long taxAfter, int periodDays, long payerBalance) {

        /**
         * Only the echoed request fields and the result key are filled; every number is 0.
         */
        static ExtendQuote failed(long claimId, String side, int layers, LandResult.Code code) {
            return new ExtendQuote(claimId, side, layers, LandActions.key(LandResult.of(code)),
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }

        /**
         * Success is signalled only by an empty key, which the handler sets only when nothing
         * blocks and the extension is possible.
         */
        public boolean ok() { return key.isEmpty(); }

        /**
         * The key is capped at 64 characters; the order must match decode.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_130103_(claimId);
            buf.m_130072_(side, 8);
            buf.m_130130_(layers);
            buf.m_130072_(key, 64);
            buf.writeInt(curYMin);
            buf.writeInt(curYMax);
            buf.writeInt(newYMin);
            buf.writeInt(newYMax);
            buf.m_130103_(price);
            buf.m_130130_(maxLayers);
            buf.m_130130_(maxHeight);
            buf.m_130103_(marketNow);
            buf.m_130103_(marketAfter);
            buf.m_130103_(taxNow);
            buf.m_130103_(taxAfter);
            buf.m_130130_(periodDays);
            buf.m_130103_(payerBalance);
        }

        /**
         * Reads the fields in exactly encode's order; side and key use the same 8 and 64 caps.
         */
        public static ExtendQuote decode(FriendlyByteBuf buf) {
            return new ExtendQuote(buf.m_130258_(), buf.m_130136_(8), buf.m_130242_(), buf.m_130136_(64),
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.m_130258_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130258_(), buf.m_130258_(), buf.m_130258_(),
                buf.m_130258_(), buf.m_130242_(), buf.m_130258_());
        }

        /**
         * Delivery to ClientNet happens only on a client dist; handling is marked regardless.
         */
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

}
