/*
 * Carries the land feature's client-server traffic. The client sends request records; the server
 * decodes them, checks them and answers with model records built from LandCache, the database and
 * the server config. Map requests go through sendMap, which walks a square of chunks around a
 * center, classifies each parcel against the asking player with kindOf and manageable, then reads
 * the balance asynchronously before replying on the server executor. The owned-land tab and the
 * sale board work the same way through sendMine and salePage. Action.handle applies distance,
 * ownership and terms checks, delegates to LandActions or LandTradeActions, and follows each
 * answer with a fresh map of radius 4.
 */
package kr.zallenex.mod.net;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import kr.zallenex.core.bank.Bank;
import kr.zallenex.core.db.Kv;
import kr.zallenex.core.land.ChunkKey;
import kr.zallenex.core.land.ClaimInfo;
import kr.zallenex.core.land.Claims;
import kr.zallenex.core.land.LandPricing;
import kr.zallenex.core.land.LandResult;
import kr.zallenex.core.land.LandService;
import kr.zallenex.core.land.OwnerType;
import kr.zallenex.core.land.ParcelRef;
import kr.zallenex.core.land.TrustLevel;
import kr.zallenex.core.market.LandTax;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.client.land.ClientLand;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.invite.PendingPlayers;
import kr.zallenex.mod.land.LandActions;
import kr.zallenex.mod.land.LandCache;
import kr.zallenex.mod.land.LandPolicy;
import kr.zallenex.mod.land.LandProtection;
import kr.zallenex.mod.land.LandTradeActions;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 토지 모드의 C2S/S2C 패킷. 클라는 요청만 보내고, 서버가 검증·권한 판정을 한 뒤 GUI 모델을 돌려준다.
 *
 * <p>지도는 중심 청크 둘레 (2·반경+1)² 격자를 한 패킷으로 내린다.
 * 소유자 권한 판정은 여기서 끝내 클라는 결과(등급·관리 가능 여부)만 받는다.</p>
 */
public final class LandPackets {

    private LandPackets() {}

    /** 지도 반경의 최대값이자 근처로 인정하는 청크 거리. */
    public static final int MAX_RADIUS = 8;

    /** ‘좌표로 보기’가 허용되는 최대 청크 거리. */
    public static final int VIEW_REACH = 64;

    /** 지도 셀 소유 등급 — 클라가 색을 고르는 데 쓴다. */
    public static final byte FREE = 0, MINE = 1, PARTY = 2, OTHER = 3, SERVER = 4;

    /** 공개 매물 한 페이지의 행 수. */
    public static final int SALE_PAGE_SIZE = 4;

    /**
     * Classifies a claim from the viewer's side. Server claims are SERVER. Player claims are MINE
     * only when the owner id equals the viewer's UUID string. Party claims are PARTY only when the
     * owner id equals the viewer's party id in decimal, e.g. party 42 matches owner id "42".
     * Everything else is OTHER. The switch expression has no default, so a new OwnerType constant
     * must get a case here before the code compiles.
     */
    private static byte kindOf(ClaimInfo ci, UUID me, Optional<Long> myParty) {
        return switch (ci.ownerType()) {
            case SERVER -> SERVER;
            case PLAYER -> ci.ownerId().equals(me.toString()) ? MINE : OTHER;
            case PARTY -> (myParty.isPresent() && ci.ownerId().equals(String.valueOf(myParty.get()))) ? PARTY : OTHER;
        };
    }

    /**
     * True only when the viewer has a party, LandCache knows that party, and its leader is the
     * viewer. Any missing link in that chain yields false.
     */
    private static boolean leads(Optional<Long> myParty, UUID me) {
        return myParty.flatMap(LandCache::party).map(p -> p.leader().equals(me)).orElse(false);
    }

    /** 이 소유 등급의 필지를 플레이어가 관리할 수 있는가 — 개인 소유이거나 파티 대표자일 때. */
    private static boolean manageable(byte kind, UUID me, Optional<Long> myParty) {
        // Personal parcels are always manageable. Party parcels are manageable only by the party's
        // leader, so ordinary members see them as PARTY but cannot manage them.
        return kind == MINE || (kind == PARTY && leads(myParty, me));
    }

    /**
     * 이 청크가 플레이어 근처(같은 차원, {@link #MAX_RADIUS} 이내)인가 —
     * 상호작용·거래에 서버가 강제하는 공통 거리 규칙.
     */
    public static boolean near(ChunkKey here, ChunkKey target) {
        // Coordinates are widened to long before subtracting, so far-apart int chunk coordinates
        // cannot overflow and wrap into a small distance. The test is a square, not a circle: with
        // MAX_RADIUS 8 it accepts a 17 by 17 chunk area. An offset of (8, -8) is near, while (9,
        // 0) is not.
        return here.dim().equals(target.dim())
                && java.lang.Math.abs((long) target.cx() - here.cx()) <= MAX_RADIUS
                && java.lang.Math.abs((long) target.cz() - here.cz()) <= MAX_RADIUS;
    }

    /**
     * 플레이어가 이 원격 좌표를 ‘보고 있어도 되는가’ —
     * 같은 차원에서 {@link #VIEW_REACH} 이내이거나, 그 열에 자기 소유(개인/파티) 필지가 있을 때만.
     */
    static boolean viewable(ServerPlayer p, ChunkKey here, ChunkKey k) {
        // A chunk in another dimension is never viewable, even when the player owns parcels there.
        if (!here.dim().equals(k.dim())) return false;
        // Same square test as near, but with VIEW_REACH and the same widening to long. An offset
        // of (64, 64) passes here, while (65, 0) falls through to the ownership scan.
        if (java.lang.Math.abs((long) k.cx() - here.cx()) <= VIEW_REACH
                && java.lang.Math.abs((long) k.cz() - here.cz()) <= VIEW_REACH) return true;
        Optional<Long> myParty = LandCache.partyOf(p.m_20148_());
        // Scans every parcel stacked in the target column, so owning any single layer there is
        // enough to view it.
        for (ClaimInfo ci : LandCache.column(k)) {
            byte kind = kindOf(ci, p.m_20148_(), myParty);
            if (kind == MINE || kind == PARTY) return true;
        }
        return false;
    }

    /** C2S: 지도 열기 요청 — at이면 (cx, cz) 둘레, 아니면 플레이어 위치 둘레. */
    public record MapRequest(int radius, boolean at, int cx, int cz) {
        /**
         * Player-centered form of the request. cx and cz are zero and ignored because at is false.
         */
        public MapRequest(int radius) { this(radius, false, 0, 0); }
        /**
         * The two coordinates go on the wire only when at is set, so decode must read the flag
         * before it knows whether two ints follow.
         */
        public void encode(FriendlyByteBuf b) {
            b.m_130130_(radius);
            b.writeBoolean(at);
            if (at) {
                b.writeInt(cx);
                b.writeInt(cz);
            }
        }
        public static MapRequest decode(FriendlyByteBuf b) {
            // The radius is clamped on the server to 1..MAX_RADIUS: a client asking for 0 gets 1,
            // and one asking for 50 gets 8. This caps the grid at 17 by 17 chunks whatever the
            // client sends.
            int radius = Math.max(1, Math.min(MAX_RADIUS, b.m_130242_()));
            boolean at = b.readBoolean();
            return at ? new MapRequest(radius, true, b.readInt(), b.readInt()) : new MapRequest(radius);
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            // The packet is marked handled before the sender check, so a packet without a sender
            // is simply dropped.
            ctx.get().setPacketHandled(true);
            if (p == null) return;
            if (!at) {
                sendMap(p, radius);
                return;
            }
            // The remote center takes the player's current dimension; only the chunk coordinates
            // come from the client.
            ChunkKey here = LandCache.key(p.m_9236_(), p.m_20183_());
            ChunkKey center = new ChunkKey(here.dim(), cx, cz);
            // A center that fails viewable gets no reply at all.
            if (viewable(p, here, center)) sendMap(p, radius, center);
        }
    }

    /** 필지에 권한을 받은 플레이어 한 명 — 등급({@code TrustLevel}) 이름과 함께. */
    public record Trust(UUID uuid, String name, String level) {}

    /** 지도 셀 하나. name은 사용자가 붙인 땅 이름(없으면 빈 문자열). {@link #manageable}=관리 가능 여부. */
    public record Parcel(long id, int cx, int cz, int yMin, int yMax, byte kind,
                         Long salePrice, String ownerName, boolean manageable, List<Trust> trusts,
                         String name, OwnerType ownerType, String ownerId, long createdAt) {
        /** 주어진 높이가 이 필지의 수직 범위 안인가. */
        public boolean contains(int y) { return y >= yMin && y <= yMax; }
        /**
         * Counts layers inclusively: yMin 60 and yMax 63 give 4.
         */
        public int layers() { return yMax - yMin + 1; }
        /**
         * True when the range reaches at least both ClaimInfo.Y_ANY_MIN and ClaimInfo.Y_ANY_MAX.
         */
        public boolean fullHeight() { return yMin <= ClaimInfo.Y_ANY_MIN && yMax >= ClaimInfo.Y_ANY_MAX; }
        /** 이 필지를 주어진 차원의 ClaimInfo로 되돌린다. */
        public ClaimInfo snapshot(String dimension) {
            // Rebuilds only the stored claim fields. kind, manageable, the names and the trusts
            // depend on the viewer and are dropped.
            return new ClaimInfo(id, new ChunkKey(dimension, cx, cz),
                    yMin, yMax, ownerType, ownerId, salePrice, createdAt);
        }

        /**
         * The field order here is the wire format that read consumes. The length limits passed
         * with each string (64 for owner and land names, 32 for trust names, 16 for trust levels)
         * must stay identical in read.
         */
        void write(FriendlyByteBuf b) {
            b.m_130103_(id); b.writeInt(cx); b.writeInt(cz); b.writeInt(yMin); b.writeInt(yMax); b.writeByte(kind);
            b.m_236821_(salePrice, FriendlyByteBuf::writeLong);
            b.m_130072_(ownerName, 64);
            b.writeBoolean(manageable);
            b.m_236828_(trusts, (bb, t) -> { bb.m_130077_(t.uuid()); bb.m_130072_(t.name(), 32); bb.m_130072_(t.level(), 16); });
            b.m_130072_(name, 64);
            b.m_130068_(ownerType); b.m_130072_(ownerId, 64); b.writeLong(createdAt);
        }
        /**
         * Constructor arguments are evaluated left to right, which lets this single expression
         * consume the buffer in exactly write's order.
         */
        static Parcel read(FriendlyByteBuf b) {
            return new Parcel(b.m_130258_(), b.readInt(), b.readInt(), b.readInt(), b.readInt(), b.readByte(),
                    b.m_236868_(bb -> bb.readLong()), b.m_130136_(64), b.readBoolean(),
                    b.m_236845_(bb -> new Trust(bb.m_130259_(), bb.m_130136_(32), bb.m_130136_(16))),
                    b.m_130136_(64), b.m_130066_(OwnerType.class), b.m_130136_(64), b.readLong());
        }
    }

    /** S2C: 격자 + 콘솔 모델 재료. */
    public record MapData(int centerCx, int centerCz, int radius, boolean remote, List<Parcel> parcels,
                          int myCount, int maxParcels, long basePrice, long balance, boolean partyLeader,
                          boolean firstFree, ResourceLocation dimension, int playerY,
                          int minY, int maxY, int yBelow, int yAbove) {
        /**
         * Writes the center, radius, remote flag, parcels, counts, prices, flags, dimension and
         * vertical bounds. decode reads them back in the same order, so adding a field means
         * touching both methods.
         */
        public void encode(FriendlyByteBuf b) {
            b.writeInt(centerCx);
            b.writeInt(centerCz);
            b.m_130130_(radius);
            b.writeBoolean(remote);
            b.m_236828_(parcels, (bb, p) -> p.write(bb));
            b.m_130130_(myCount);
            b.m_130130_(maxParcels);
            b.writeLong(basePrice);
            b.writeLong(balance);
            b.writeBoolean(partyLeader);
            b.writeBoolean(firstFree);
            b.m_130085_(dimension);
            b.writeInt(playerY);
            b.writeInt(minY);
            b.writeInt(maxY);
            b.m_130130_(yBelow);
            b.m_130130_(yAbove);
        }
        /**
         * Relies on left-to-right argument evaluation to read the buffer in encode's order.
         */
        public static MapData decode(FriendlyByteBuf b) {
            return new MapData(b.readInt(), b.readInt(), b.m_130242_(), b.readBoolean(), b.m_236845_(Parcel::read),
                    b.m_130242_(), b.m_130242_(), b.readLong(), b.readLong(), b.readBoolean(), b.readBoolean(),
                    b.m_130281_(), b.readInt(), b.readInt(), b.readInt(), b.m_130242_(), b.m_130242_());
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The inner lambda runs only on the physical client, so ClientLand.onMap is never
            // invoked on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientLand.onMap(this));
            ctx.get().setPacketHandled(true);
        }
        /** 주어진 청크의 필지들, yMin 오름차순. */
        public List<Parcel> column(int cx, int cz) {
            // A column can hold several parcels at different heights. Sorting by yMin returns them
            // bottom to top.
            return parcels.stream().filter(p -> p.cx() == cx && p.cz() == cz)
                    .sorted(Comparator.comparingInt(Parcel::yMin)).toList();
        }
        /** 청크+높이로 필지를 찾는다 — 층 단위 조회의 기본. */
        public Optional<Parcel> parcelAt(int cx, int cz, int y) {
            // Returns the first parcel, in list order, whose inclusive yMin..yMax range holds y.
            return parcels.stream().filter(p -> p.cx() == cx && p.cz() == cz && p.contains(y)).findFirst();
        }
        public Optional<Parcel> byId(long id) {
            // Linear scan over this map's parcels. The result is empty when the id is not in the
            // grid that was sent.
            return parcels.stream().filter(p -> p.id() == id).findFirst();
        }
        /**
         * 빈 높이 y에 새 필지를 만들 수 있는 [lo, hi] 범위 — 열의 기본 창을 이웃 필지와 겹치지 않게 줄인다.
         * y가 범위 밖이거나 이미 필지가 있으면 null.
         */
        public int[] site(int cx, int cz, int y) {
            // Rejects heights outside the dimension bounds sent by the server, and heights already
            // covered by a parcel.
            if (y < minY || y > maxY || parcelAt(cx, cz, y).isPresent()) return null;
            // Asks LandService for the default window around y, built from yBelow and yAbove and
            // limited to [minY, maxY]. The other policy figures are fixed constants here.
            int[] r = LandService.defaultRange(y, new LandPricing.Vertical(yBelow, yAbove, 0, 0, 100, 100, yBelow + yAbove + 1),
                    new LandService.Bounds(minY, maxY));
            int lo = r[0], hi = r[1];
            // Each parcel below y pulls lo up to just above its top, and each parcel above y
            // pushes hi down to just below its bottom. For y 64 and a default window of [54, 80],
            // a parcel spanning 70..75 makes the result [54, 69].
            for (Parcel o : column(cx, cz)) {
                if (o.yMax() < y) lo = Math.max(lo, o.yMax() + 1);
                else if (o.yMin() > y) hi = Math.min(hi, o.yMin() - 1);
            }
            return new int[] {lo, hi};
        }
    }

    /** 플레이어가 선 청크 둘레 격자를 모아 보낸다. */
    public static void sendMap(ServerPlayer p, int radius) { sendMap(p, radius, null); }

    /**
     * 지도 격자를 모아 보낸다.
     * @param centerOrNull null이면 플레이어가 서 있는 청크 둘레다. 값이 주어지면 그 청크 둘레(‘좌표로 보기’).
     */
    public static void sendMap(ServerPlayer p, int radius, ChunkKey centerOrNull) {
        // Everything up to the database call is read from LandCache and the player directly. Only
        // the balance and the first-land value need the database.
        UtopiaServer u = UtopiaServer.get();
        // The dimension comes from the player's level even when a remote center is given.
        // MapRequest only passes centers that viewable confirmed are in the player's dimension.
        ResourceLocation dimension = p.m_9236_().m_46472_().m_135782_();
        ChunkKey center = centerOrNull != null ? centerOrNull : LandCache.key(p.m_9236_(), p.m_20183_());
        UUID me = p.m_20148_();
        Optional<Long> myParty = LandCache.partyOf(me);
        List<Parcel> parcels = new ArrayList<>();
        // Walks (2·radius+1)² cells: radius 4 gives 81 chunks and radius 8 gives 289. Each cell
        // can add several parcels.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ChunkKey k = new ChunkKey(center.dim(), center.cx() + dx, center.cz() + dz);
                for (ClaimInfo ci : LandCache.column(k)) {  // 한 셀의 필지 전부 — 층마다 권한이 갈린다
                    byte kind = kindOf(ci, me, myParty);
                    boolean manage = manageable(kind, me, myParty);
                    List<Trust> trusts = new ArrayList<>();
                    // Trust lists are filled only for parcels the viewer can manage, so permission
                    // lists of parcels they cannot manage are not sent. Players the registry does
                    // not know show as "?".
                    if (manage) for (var t : LandCache.trusts(ci.id()).entrySet()) {
                        trusts.add(new Trust(t.getKey(),
                                u.players().byUuid(t.getKey()).map(PlayerInfo::name).orElse("?"),
                                t.getValue().name()));
                    }
                    // Coordinates come from the grid key k. The owner name is resolved through
                    // LandProtection, and a missing land name becomes the empty string.
                    parcels.add(new Parcel(ci.id(), k.cx(), k.cz(), ci.yMin(), ci.yMax(), kind,
                            ci.salePrice(), LandProtection.ownerName(ci).getString(), manage, trusts,
                            LandCache.name(ci.id()).orElse(""),
                            ci.ownerType(), ci.ownerId(), ci.createdAt()));
                }
            }
        }
        // Counts only personally owned parcels across the whole cache; party parcels are not
        // included.
        int myCount = (int) LandCache.all().values().stream()
                .filter(c -> c.ownerType() == OwnerType.PLAYER && c.ownerId().equals(me.toString())).count();
        boolean leader = leads(myParty, me);
        LandService.Bounds bounds = LandActions.bounds(p.m_9236_());
        // playerY and the bounds are read before the asynchronous step, so they reflect the moment
        // of the request.
        int playerY = p.m_20183_().m_123342_();
        // remote tells the client the grid was centered by coordinates rather than on the player.
        // The database step returns the balance and the stored first-land value as a two-element
        // array. firstFree is true only when the config enables it and that value is still 0. The
        // reply is built and sent on the server executor.
        boolean remote = centerOrNull != null;
        // 잔액 + 첫 땅 무료 사용 여부
        u.db().submit(c -> new long[] {
                        Accounts.balance(c, Accounts.playerAccount(c, me, System.currentTimeMillis())),
                        Kv.getLong(c, "firstland:" + me, 0L)
                })
                .thenAcceptAsync(v -> UtopiaNet.sendTo(p,
                        new MapData(center.cx(), center.cz(), radius, remote, parcels, myCount,
                                UtopiaConfig.SERVER.landMaxChunks.get(),
                                UtopiaConfig.SERVER.landBasePrice.get(), v[0], leader,
                                UtopiaConfig.SERVER.firstLandFree.get() && v[1] == 0L,
                                dimension, playerY, bounds.minY(), bounds.maxY(),
                                UtopiaConfig.SERVER.landYBelow.get(), UtopiaConfig.SERVER.landYAbove.get())), u.server());
    }

    /** C2S: '내 영지' 탭 열기 요청. */
    public record MineRequest() {
        /**
         * The record has no fields, so encode writes nothing and decode reads nothing.
         */
        public void encode(FriendlyByteBuf b) {}
        public static MineRequest decode(FriendlyByteBuf b) { return new MineRequest(); }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            // Players still listed in PendingPlayers get no reply.
            if (p != null && !PendingPlayers.isPending(p.m_20148_())) sendMine(p);
        }
    }

    /**
     * 내 영지의 필지 한 줄 — 차원({@code dimension}), 시세({@code market}),
     * 잠금 여부, 세금 압류 여부({@code seized})를 함께 준다.
     */
    public record MineRow(Parcel parcel, String dimension, long market, boolean locked, boolean seized) {
        /**
         * Writes the parcel fields first, then the dimension (limit 64), the market value and the
         * two flags. read consumes them in the same order.
         */
        void write(FriendlyByteBuf b) {
            parcel.write(b); b.m_130072_(dimension, 64); b.m_130103_(market);
            b.writeBoolean(locked); b.writeBoolean(seized);
        }
        static MineRow read(FriendlyByteBuf b) {
            return new MineRow(Parcel.read(b), b.m_130136_(64), b.m_130258_(), b.readBoolean(), b.readBoolean());
        }
    }

    /** S2C: '내 영지' 탭 모델. taxNow는 현재 세금 액수. */
    public record MineData(List<MineRow> rows, int maxParcels, long taxNow,
                           int periodDays, long daysUntil, long arrears) {
        /**
         * Writes the rows first, then the tax summary fields. decode reads them back in this
         * order.
         */
        public void encode(FriendlyByteBuf b) {
            b.m_236828_(rows, (bb, r) -> r.write(bb));
            b.m_130130_(maxParcels); b.m_130103_(taxNow);
            b.m_130130_(periodDays); b.m_130103_(daysUntil); b.m_130103_(arrears);
        }
        public static MineData decode(FriendlyByteBuf b) {
            return new MineData(b.m_236845_(MineRow::read), b.m_130242_(), b.m_130258_(),
                    b.m_130242_(), b.m_130258_(), b.m_130258_());
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // Delivered to ClientNet.deliver only on the physical client.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
        /** 모든 행의 시세 합계. */
        public long totalMarket() { return rows.stream().mapToLong(MineRow::market).sum(); }
    }

    /** 개인 소유 + 내 파티 소유 + 세금 압류된 필지를 모아 행별 시세와 함께 보낸다. */
    public static void sendMine(ServerPlayer p) {
        UtopiaServer u = UtopiaServer.get();
        UUID me = p.m_20148_();
        Optional<Long> myParty = LandCache.partyOf(me);
        leads(myParty, me);
        // The world day and the pricing and tax policies are captured before the database call, so
        // the whole task works from one set of values.
        long day = Fees.worldDay();
        LandPricing.Policy pricing = LandPolicy.pricing();
        LandTax.Policy tax = LandPolicy.tax();
        u.db().submit(c -> {
            // Owned parcels are read from the database, not LandCache. Party parcels are added
            // only when the player belongs to a party.
            List<ClaimInfo> owned = new ArrayList<>(Claims.byOwner(c, OwnerType.PLAYER, me.toString()));
            if (myParty.isPresent()) owned.addAll(Claims.byOwner(c, OwnerType.PARTY, String.valueOf(myParty.get())));
            List<MineRow> rows = new ArrayList<>();
            for (ClaimInfo ci : owned) {
                // Trust lists stay empty in this tab. Market value and lock state come from the
                // same database connection as the parcel list.
                byte kind = kindOf(ci, me, myParty);
                rows.add(new MineRow(new Parcel(ci.id(), ci.key().cx(), ci.key().cz(), ci.yMin(), ci.yMax(), kind,
                        ci.salePrice(), LandProtection.ownerName(ci).getString(), manageable(kind, me, myParty),
                        List.of(), LandCache.name(ci.id()).orElse(""),
                        ci.ownerType(), ci.ownerId(), ci.createdAt()), ci.key().dim(),
                        LandPricing.market(c, ci, pricing, day), Bank.locked(c, ci.id()), false));
            }
            // 세금으로 압류된 필지
            String myName = p.m_36316_().getName();
            // Seized parcels are appended as extra rows: kind MINE, the player's name as owner,
            // not for sale, not manageable, no land name, market 0, and seized set.
            for (ParcelRef ref : LandTax.seized(c, OwnerType.PLAYER, me.toString())) {
                rows.add(new MineRow(new Parcel(ref.id(), ref.key().cx(), ref.key().cz(), ref.yMin(), ref.yMax(),
                        MINE, null, myName, false, List.of(), "", OwnerType.PLAYER, me.toString(), 0L),
                        ref.key().dim(), 0L, false, true));
            }
            // Rows are ordered by dimension, then cx, cz and yMin. A column's parcels therefore
            // appear bottom to top, and seized rows sit among live ones by location.
            rows.sort(Comparator.comparing(MineRow::dimension).thenComparingInt(r -> r.parcel().cx())
                    .thenComparingInt(r -> r.parcel().cz()).thenComparingInt(r -> r.parcel().yMin()));
            // The tax amount, the days until the next period and the arrears are all queried with
            // OwnerType.PLAYER and the player's id.
            long taxNow = LandTax.amount(tax, LandTax.values(c, OwnerType.PLAYER, me.toString(), tax, day));
            // The reply is skipped when p.m_9232_() is true once the task completes.
            return new MineData(rows, UtopiaConfig.SERVER.landMaxChunks.get(), taxNow, tax.periodDays(),
                    LandTax.daysUntilNext(c, tax, day), LandTax.arrears(c, OwnerType.PLAYER, me.toString()));
        }).thenAcceptAsync(d -> { if (!p.m_9232_()) UtopiaNet.sendTo(p, d); }, u.server());
    }

    /**
     * Wire form of a whole ClaimInfo, used by sale rows and purchase requests. readClaim reads the
     * fields back in this order, with the dimension string limited to 128.
     */
    private static void writeClaim(FriendlyByteBuf b, ClaimInfo ci) {
        b.m_130103_(ci.id()); b.m_130072_(ci.key().dim(), 128); b.writeInt(ci.key().cx()); b.writeInt(ci.key().cz());
        b.writeInt(ci.yMin()); b.writeInt(ci.yMax());
        b.m_130068_(ci.ownerType()); b.m_130072_(ci.ownerId(), 64);
        b.writeLong(ci.salePrice()); b.writeLong(ci.createdAt());
    }
    private static ClaimInfo readClaim(FriendlyByteBuf b) {
        // id is read into a local first so it is consumed before the key fields. The remaining
        // reads rely on left-to-right argument evaluation.
        long id = b.m_130258_();
        ChunkKey key = new ChunkKey(b.m_130136_(128), b.readInt(), b.readInt());
        return new ClaimInfo(id, key, b.readInt(), b.readInt(), b.m_130066_(OwnerType.class),
                b.m_130136_(64), b.readLong(), b.readLong());
    }

    /**
     * 공개 매물 한 줄 — {@code kind}는 조회한 플레이어 기준의 소유 등급.
     * {@code name}은 사용자가 붙인 땅 이름(없으면 빈 문자열).
     */
    public record SaleRow(ClaimInfo claim, String name, String seller, byte kind) {
        /**
         * Writes the claim first, then the land name, the seller name and the kind. read mirrors
         * this order.
         */
        void write(FriendlyByteBuf b) { writeClaim(b, claim); b.m_130072_(name, 64); b.m_130072_(seller, 64); b.writeByte(kind); }
        static SaleRow read(FriendlyByteBuf b) {
            return new SaleRow(readClaim(b), b.m_130136_(64), b.m_130136_(64), b.readByte());
        }
    }

    /** 공개 매물 한 페이지를 DB에서 읽어 플레이어 기준 행으로 만든다. */
    public static CompletableFuture<SalePage> salePage(ServerPlayer p, int page) {
        // Party membership is captured once, so every row on the page is classified against the
        // same party.
        UtopiaServer u = UtopiaServer.get();
        UUID me = p.m_20148_();
        Optional<Long> party = LandCache.partyOf(me);
        // The page is fetched in the database task; rows are then built on the server executor,
        // where land names and owner names are resolved. The returned page carries requestId 0.
        return u.db().submit(c -> Claims.forSale(c, page, SALE_PAGE_SIZE)).thenApplyAsync(found -> {
            List<SaleRow> rows = found.rows().stream()
                    .map(ci -> new SaleRow(ci, LandCache.name(ci.id()).orElse(""),
                            LandProtection.ownerName(ci).getString(), kindOf(ci, me, party))).toList();
            return new SalePage(found.page(), found.pages(), rows);
        }, u.server());
    }

    /** C2S: 공개 매물 목록 한 페이지 요청 — ({@code requestId}는 클라만 쓰는 에코값 — 서버는 검증 없이 되돌린다.) */
    public record SaleRequest(int page, int requestId) {
        public void encode(FriendlyByteBuf b) { b.m_130130_(page); b.m_130130_(requestId); }
        public static SaleRequest decode(FriendlyByteBuf b) {
            // Pages below 1 are raised to 1, so 0 or a negative number asks for the first page.
            // requestId is kept exactly as sent.
            return new SaleRequest(Math.max(1, b.m_130242_()), b.m_130242_());
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            // Packets without a sender, and packets from pending players, get no reply.
            if (p == null || PendingPlayers.isPending(p.m_20148_())) return;
            UtopiaServer u = UtopiaServer.get();
            // On success the page is rebuilt with the client's requestId. On failure the error is
            // logged and the client gets page 1 of 1 with no rows and error set. Either reply is
            // skipped when p.m_9232_() is true.
            salePage(p, page).whenCompleteAsync((f, err) -> {
                if (err != null) Utopia.LOG.error("[Utopia] 공개 매물 조회 실패", err);
                // 조회가 실패해도 오류 응답을 보낸다
                if (!p.m_9232_()) UtopiaNet.sendTo(p, err == null
                        ? new SalePage(requestId, f.page(), f.pages(), f.rows(), false)
                        : new SalePage(requestId, 1, 1, List.of(), true));
            }, u.server());
        }
    }

    /**
     * S2C: 공개 매물 한 페이지. error=true면 DB 조회가 실패한 것이다.
     * {@code requestId}는 요청의 값을 그대로 돌려준다.
     */
    public record SalePage(int requestId, int page, int pages, List<SaleRow> rows, boolean error) {
        /** 성공 응답 편의 생성자 — error=false, requestId 미사용(0). */
        public SalePage(int page, int pages, List<SaleRow> rows) { this(0, page, pages, rows, false); }
        /**
         * Field order: requestId, page, page count, rows, error flag. decode reads them in the
         * same order.
         */
        public void encode(FriendlyByteBuf b) {
            b.m_130130_(requestId); b.m_130130_(page); b.m_130130_(pages);
            b.m_236828_(rows, (bb, r) -> r.write(bb));
            b.writeBoolean(error);
        }
        public static SalePage decode(FriendlyByteBuf b) {
            return new SalePage(b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_236845_(SaleRow::read),
                    b.readBoolean());
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // Delivered to ClientNet.deliver only on the physical client.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /** C2S: 공개 매물 구매 요청 — 결과({@link ActionResult#listing})와 새 지도를 돌려받는다. */
    public record BuyListing(ClaimInfo offered) {
        /**
         * The whole claim as the client saw it travels on the wire, price included, and that
         * object is what buyListed receives.
         */
        public void encode(FriendlyByteBuf b) { writeClaim(b, offered); }
        public static BuyListing decode(FriendlyByteBuf b) { return new BuyListing(readClaim(b)); }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (p == null || PendingPlayers.isPending(p.m_20148_())) return;
            // 근처 청크의 매물만 살 수 있다
            ChunkKey here = LandCache.key(p.m_9236_(), p.m_20183_());
            // Distance is measured to the offered claim's own key. A far claim is refused with
            // too_far, MAX_RADIUS in the price field, and a refreshed radius-4 map.
            if (!near(here, offered.key())) {
                UtopiaNet.sendTo(p, ActionResult.listing(false, "utopia.land.app.too_far", MAX_RADIUS));
                sendMap(p, 4);
                return;
            }
            UtopiaServer u = UtopiaServer.get();
            // Errors are logged and reported as listings.error with price 0. Both the result and
            // the refreshed map go out only while p.m_9232_() is false.
            LandActions.buyListed(p, offered).whenCompleteAsync((r, err) -> {
                if (err != null) Utopia.LOG.error("[Utopia] 공개 매물 구매 실패", err);
                if (!p.m_9232_()) {
                    UtopiaNet.sendTo(p, err == null
                            ? ActionResult.listing(r.ok(), LandActions.key(r), r.price())
                            : ActionResult.listing(false, "utopia.land.listings.error", 0));
                    sendMap(p, 4);
                }
            }, u.server());
        }
    }

    /** C2S: 관리 액션(구매·매물 등록/취소·포기·권한 관리·세금 납부·이름·확장·거래). */
    public record Action(String action, long claimId, int cx, int cz, int y, int layers, long price, java.util.UUID target, String level) {
        /** 청크 (cx, cz)의 빈 높이 y에 필지를 사는 요청. */
        public static Action buy(boolean asParty, int cx, int cz, int y) {
            // Buy requests carry the cell coordinates and a height instead of a claim id. asParty
            // selects the party variant.
            return new Action(asParty ? "buyParty" : "buy", 0, cx, cz, y, 0, 0, null, ""); }
        /**
         * Generic form for actions that need only a claim id, such as unsale, abandon or toParty.
         */
        public static Action on(String action, long claimId) { return new Action(action, claimId, 0, 0, 0, 0, 0, null, ""); }
        /**
         * Uses claim id 0 because handle skips the claim lookup for payTax.
         */
        public static Action payTax() { return on("payTax", 0); }
        public static Action sale(long claimId, long price) { return new Action("sale", claimId, 0, 0, 0, 0, price, null, ""); }
        /**
         * The new name travels in the level field.
         */
        public static Action rename(long claimId, String name) { return new Action("rename", claimId, 0, 0, 0, 0, 0, null, name); }
        /**
         * level holds a TrustLevel constant name. handle turns an empty string into null instead
         * of a level.
         */
        public static Action trust(long claimId, java.util.UUID target, String level) {
            return new Action("trust", claimId, 0, 0, 0, 0, 0, target, level); }
        /**
         * The side's enum name travels in level, and the price the client expects to pay travels
         * in price.
         */
        public static Action extend(long claimId, LandService.Side side, int layers, long expectedPrice) {
            return new Action("extend", claimId, 0, 0, 0, layers, expectedPrice, null, side.name()); }
        /** 플레이어 간 땅 판매 제안 — context는 서버가 다시 맞춰 보는 "차원|수수료 퍼센트". */
        public static Action offer(long claimId, java.util.UUID target, long gross, String context) {
            // The gross amount travels in price and the buyer in target.
            return new Action("offer", claimId, 0, 0, 0, 0, gross, target, context); }
        /** 국가에 판매 — dimension은 서버가 현재 차원과 맞춰 본다. price는 0. */
        public static Action nationSale(long claimId, java.util.UUID quoteId, String dimension) {
            // The quote id travels in target and the dimension in level. handle compares that
            // dimension with the player's current one.
            return new Action("nationSale", claimId, 0, 0, 0, 0, 0, quoteId, dimension); }

        /**
         * Field order: action name (limit 16), claimId, cx, cz, y, layers, price, optional target,
         * level. decode must read them in the same order.
         */
        public void encode(FriendlyByteBuf b) {
            b.m_130072_(action, 16); b.m_130103_(claimId); b.writeInt(cx); b.writeInt(cz); b.writeInt(y);
            b.m_130130_(layers); b.writeLong(price); b.m_236821_(target, FriendlyByteBuf::m_130077_);
            b.m_130070_(level);
        }
        public static Action decode(FriendlyByteBuf b) {
            return new Action(b.m_130136_(16), b.m_130258_(), b.readInt(), b.readInt(), b.readInt(),
                    b.m_130242_(), b.readLong(),
                    b.m_236868_(FriendlyByteBuf::m_130259_), b.m_130277_());
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (p == null || PendingPlayers.isPending(p.m_20148_())) return;
            ChunkKey here = LandCache.key(p.m_9236_(), p.m_20183_());
            // offer and nationSale are trade actions. They answer their rejections with
            // trade-flagged results, while other actions are refused silently at the distance
            // checks.
            boolean playerSale = "offer".equals(action);
            boolean tradeAction = playerSale || "nationSale".equals(action);
            // 칸 구매는 대상 좌표가 플레이어 근처여야 한다
            boolean byCell = "buy".equals(action) || "buyParty".equals(action);
            ChunkKey k = null;
            if (byCell) {
                // The target cell is built in the player's own dimension, so a cell purchase can
                // never reach another dimension.
                if (!near(here, new ChunkKey(here.dim(), cx, cz))) return;   // 먼 좌표 — 응답 없음
                k = new ChunkKey(here.dim(), cx, cz);
            } else if (!"payTax".equals(action)) {   // 세금 납부는 대상 필지가 없다(자기 밀린 세금 전체)
                // The claim is looked up in LandCache. An unknown id is answered with no_claim,
                // flagged as a trade result when tradeAction is set, followed by a fresh map.
                ClaimInfo claim = LandCache.byId(claimId).orElse(null);
                if (claim == null) {
                    UtopiaNet.sendTo(p, new ActionResult(false, "utopia.land.result.no_claim", 0L, tradeAction));
                    sendMap(p, 4);
                    return;
                }
                // 같은 차원이어야 하고, 근처가 아니면 자기(개인/파티) 필지일 때만 허용한다
                byte kind = kindOf(claim, p.m_20148_(), LandCache.partyOf(p.m_20148_()));
                // Computed without the dimension test, which the next line performs separately.
                boolean near = java.lang.Math.abs((long) claim.key().cx() - here.cx()) <= MAX_RADIUS
                        && java.lang.Math.abs((long) claim.key().cz() - here.cz()) <= MAX_RADIUS;
                // A claim in another dimension is always refused. A claim within MAX_RADIUS passes
                // for anyone, and a farther one passes only when it is MINE or PARTY, so party
                // members who do not lead also pass here.
                if (!claim.key().dim().equals(here.dim()) || !near && kind != MINE && kind != PARTY) {
                    if (tradeAction) {
                        UtopiaNet.sendTo(p, new ActionResult(false, "utopia.land.trade.too_far", 0L, true));
                        sendMap(p, 4);
                    }
                    return;
                }
            }
            if (tradeAction) {
                // 클라가 본 조건(차원, 플레이어 판매면 수수료 퍼센트까지)이 서버 값과 다르면 ‘조건 변경’으로 돌려보낸다.
                int fee = UtopiaConfig.SERVER.landSaleFeePercent.get();
                // The client must echo the terms it saw. For a player sale that is the dimension
                // and the fee joined by "|", e.g. "minecraft:overworld|5"; for a nation sale it is
                // the dimension alone. Any difference, such as a fee changed since the map was
                // sent, returns terms_changed.
                String dim = playerSale ? here.dim() + "|" + fee : here.dim();
                if (!dim.equals(level)) {
                    UtopiaNet.sendTo(p, new ActionResult(false, "utopia.land.trade.terms_changed", 0L, true));
                    sendMap(p, 4);
                    return;
                }
                UtopiaServer u = UtopiaServer.get();
                // A player sale is made with the server's fee percentage, not with any figure from
                // the client.
                CompletableFuture<ActionResult> trade = playerSale
                        ? LandTradeActions.offer(p, claimId, target, price, fee)
                        : LandTradeActions.sellToNation(p, claimId, target);
                // Errors are logged and reported as trade.error. The result and the refreshed map
                // go out only while p.m_9232_() is false.
                trade.whenCompleteAsync((r, err) -> {
                    if (err != null) Utopia.LOG.error("[Utopia] 땅 거래 패킷 처리 실패", err);
                    if (!p.m_9232_()) {
                        UtopiaNet.sendTo(p, err == null ? r : new ActionResult(false, "utopia.land.trade.error", 0L, true));
                        sendMap(p, 4);
                    }
                }, u.server());
                return;
            }
            CompletableFuture<LandResult> f;
            try {
                // Each case returns a future from LandActions. The trust case yields null when it
                // cannot proceed, and unknown action names also yield null.
                f = switch (action) {
                    case "buy" -> LandActions.buy(p, k, y, false);
                    case "buyParty" -> LandActions.buy(p, k, y, true);
                    case "sale" -> LandActions.setSale(p, claimId, price);
                    case "unsale" -> LandActions.cancelSale(p, claimId);
                    case "abandon" -> LandActions.abandon(p, claimId);
                    case "payTax" -> LandActions.payTax(p);
                    case "toParty" -> LandActions.toParty(p, claimId);
                    case "rename" -> LandActions.rename(p, claimId, level);
                    // A trust request without a target yields null and no reply. An empty level is
                    // passed as null rather than as a TrustLevel.
                    case "trust" -> target == null ? null
                            : LandActions.trust(p, claimId, target, level.isEmpty() ? null : TrustLevel.valueOf(level));
                    // level is parsed as a side name, so an unknown name throws and is caught
                    // below. price is the client's expected price.
                    case "extend" -> LandActions.extend(p, claimId,
                            LandService.Side.valueOf(level), layers, price);
                    default -> null;
                };
            } catch (IllegalArgumentException badEnum) {
                return;     // 알 수 없는 열거 이름 — 응답 없음
            }
            if (f == null) return;   // 알 수 없는 액션 — 응답 없음
            UtopiaServer u = UtopiaServer.get();
            // The result is turned into a translation key by LandActions.key and sent with its
            // price, before the map.
            f.thenAcceptAsync(r -> {
                UtopiaNet.sendTo(p, new ActionResult(r.ok(), LandActions.key(r), r.price()));
                sendMap(p, 4);   // 성공이든 거절이든 지도를 다시 내려보낸다
            }, u.server());
        }
    }

    /**
     * S2C: 액션 결과 — 메시지 대신 번역 키({@code key})와 금액만 보낸다.
     * {@code trade}=true면 땅 거래 화면({@code ClientLand.onTrade})으로 전달한다.
     * listing=true는 공개 매물판 응답이다.
     */
    public record ActionResult(boolean ok, String key, long price, boolean trade, boolean listing) {
        /** 일반 응답 편의 생성자(거래·매물판 아님). */
        public ActionResult(boolean ok, String key, long price) { this(ok, key, price, false, false); }
        /** 거래 응답용 생성자. */
        public ActionResult(boolean ok, String key, long price, boolean trade) { this(ok, key, price, trade, false); }
        /** 공개 매물판 응답. */
        static ActionResult listing(boolean ok, String key, long price) {
            // Sets only the listing flag, so the client routes it to ClientNet.deliver as a
            // sale-board reply.
            return new ActionResult(ok, key, price, false, true);
        }
        /**
         * Writes the ok flag, the key (limit 64), the price and the two flags. decode reads them
         * in this order.
         */
        public void encode(FriendlyByteBuf b) { b.writeBoolean(ok); b.m_130072_(key, 64); b.writeLong(price); b.writeBoolean(trade); b.writeBoolean(listing); }
        public static ActionResult decode(FriendlyByteBuf b) { return new ActionResult(b.readBoolean(), b.m_130136_(64), b.readLong(), b.readBoolean(), b.readBoolean()); }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // Trade results go to ClientLand.onTrade. All other results, listing replies included,
            // go to ClientNet.deliver.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                if (trade) ClientLand.onTrade(this); else ClientNet.deliver(this);
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
