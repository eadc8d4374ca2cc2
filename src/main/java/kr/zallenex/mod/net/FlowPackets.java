/*
 * Carries operator-only money tools between client and server: a paged transfer log and a
 * multi-day trend of balances. Each request is decoded on the server and dropped unless the sender
 * is an operator. Otherwise it runs a query through submit, builds the response on the server
 * executor and sends it back to the same player. Responses are handed to ClientNet on the client.
 * Each encode and decode pair must write and read the same fields, in the same order and with the
 * same length caps.
 */
package kr.zallenex.mod.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import kr.zallenex.core.money.EconHistory;
import kr.zallenex.core.money.MoneyLog;
import kr.zallenex.mod.perm.AdminSync;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * 자금 흐름·추이 패킷 — 돈이 어디서 어디로 흐르고 어떻게 변하는지 보는 도구.
 * <p>요청은 모두 OP 한정.
 */
public final class FlowPackets {

    /** 페이지당 행수. */
    public static final int PAGE = 12;

    /** 서버 사이드 표본 cap(추이 패킷 크기 보호). */
    private static final int MAX = 240;

    private FlowPackets() {}

    /** 송금 이력 한 줄 — UUID 라벨을 ingame-친화 텍스트로 풀어 보낸다. */
    public record Row(long at, String from, String to, long amount, String reason, String memo) {}

    /**
     * 송금 이력 요청 — 사유 프리픽스 + 페이지.
     * @param reasonPrefix 사유 prefix.
     * @param page 페이지 번호(0-base).
     */
    public record LogRequest(String reasonPrefix, int page) {
        /**
         * The prefix is written with a cap of 32, then the page; decode reads them back in this
         * order with the same cap.
         */
        public void encode(FriendlyByteBuf b) {
            b.m_130072_(reasonPrefix, 32);
            b.m_130130_(page);
        }
        public static LogRequest decode(FriendlyByteBuf b) {
            return new LogRequest(b.m_130136_(32), b.m_130242_());
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // Handled is set before the checks, so every early return below still marks the packet
            // as handled.
            var p = ctx.get().getSender(); ctx.get().setPacketHandled(true);
            if (p == null || !AdminSync.isOp(p)) return;
            var u = UtopiaServer.get();
            // A negative page from the client is clamped to 0, so the offset pg * PAGE is never
            // negative.
            int pg = Math.max(0, page);
            // Asks for PAGE + 1 rows at offset pg * PAGE; the extra row only signals that a next
            // page exists. Example: page 2 fetches up to 13 rows starting at row 24.
            u.db().submit(c -> MoneyLog.page(c, reasonPrefix, PAGE + 1, pg * PAGE))
                    .thenAcceptAsync(list -> {
                        var rows = new ArrayList<Row>();
                        // Only the first PAGE rows are sent; a 13th row is dropped here but makes
                        // hasNext true below.
                        for (int i = 0; i < Math.min(PAGE, list.size()); i++) {
                            var r = list.get(i);
                            rows.add(new Row(r.at(),
                                    label(r.fromType(), r.fromId()),
                                    label(r.toType(), r.toId()),
                                    r.amount(), r.reason(),
                                    r.memo() == null ? "" : r.memo()));
                        }
                        var hasNext = list.size() > PAGE;
                        UtopiaNet.sendTo(p, new LogData(reasonPrefix, pg, rows, hasNext));
                    }, u.server());
        }
    }

    /** 한 wallet/party/system 의 라벨. ingame UUID 는 캐시(플레이어)에서 즉석 조회. */
    static String label(String type, String id) {
        // Turns a ledger endpoint type and id into display text. PLAYER looks the name up by UUID,
        // PARTY looks up the party name by numeric id, and the other known types get fixed labels.
        var u = UtopiaServer.get();
        return switch (type) {
            case "PLAYER" -> {
                // A malformed UUID and an unknown player both yield "?" rather than an exception.
                try { var uuid = UUID.fromString(id);
                    yield u.players().byUuid(uuid).map(pl -> pl.name()).orElse("?");
                } catch (IllegalArgumentException e) { yield "?"; }
            }
            case "TREASURY" -> "국고";
            case "MINT" -> "발행(새 돈)";
            case "PARTY" -> {
                try {
                    // A non-numeric party id falls back to the bare party label; a numeric id with
                    // no cached party shows the id itself.
                    long pid = Long.parseLong(id);
                    String name = kr.zallenex.mod.land.LandCache.party(pid)
                            .map(pa -> pa.name()).orElse(id);
                    yield "파티 " + name;
                } catch (NumberFormatException e) { yield "파티"; }
            }
            case "MAIL" -> "우편 보관";
            case "CASH" -> "옛 현금";
            // Any other type shows the type plus the id, with the id left out when it equals
            // "server"; e.g. type X with id 7 becomes "X 7".
            default -> type + (id.equals("server") ? "" : " " + id);
        };
    }

    /** 이력 응답. */
    public record LogData(String reasonPrefix, int page,
                          List<Row> rows, boolean hasNext) {
        public void encode(FriendlyByteBuf b) {
            b.m_130072_(reasonPrefix, 32);
            b.m_130130_(page);
            // Each row is written field by field; decode rebuilds Row from exactly this order and
            // these caps.
            b.m_236828_(rows, (bb, r) -> {
                bb.writeLong(r.at());
                bb.m_130072_(r.from(), 64);
                bb.m_130072_(r.to(), 64);
                bb.m_130103_(r.amount());
                bb.m_130072_(r.reason(), 64);
                // The memo is cut to 120 characters before being written under a 128 cap. The
                // length check relies on a non-null memo, which LogRequest guarantees by replacing
                // null with "".
                bb.m_130072_(r.memo().length() > 120 ? r.memo().substring(0, 120) : r.memo(), 128);
            });
            b.writeBoolean(hasNext);
        }
        public static LogData decode(FriendlyByteBuf b) {
            return new LogData(b.m_130136_(32), b.m_130242_(),
                    b.m_236845_(bb -> new Row(bb.readLong(),
                            bb.m_130136_(64), bb.m_130136_(64),
                            bb.m_130258_(),
                            bb.m_130136_(64), bb.m_130136_(128))),
                    b.readBoolean());
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // ClientNet is reached only on the client distribution through DistExecutor, so a
            // server never runs the delivery.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * 추이 요청 — 최근 N일(시계열 + 한 플레이어 시계열 동반).
     * uuid 가 null 이면 player 시계열은 빈 리스트.
     */
    public record TrendRequest(int days, UUID player) {
        public void encode(FriendlyByteBuf b) {
            b.m_130130_(days);
            // The player UUID goes through a nullable writer paired with the nullable reader in
            // decode, so a request without a player arrives with null.
            b.m_236821_(player, (bb, u) -> bb.m_130077_(u));
        }
        public static TrendRequest decode(FriendlyByteBuf b) {
            return new TrendRequest(b.m_130242_(), b.m_236868_(FriendlyByteBuf::m_130259_));
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            var p = ctx.get().getSender(); ctx.get().setPacketHandled(true);
            if (p == null || !AdminSync.isOp(p)) return;
            var u = UtopiaServer.get();
            // Days are clamped to 1..60; e.g. 0 becomes 1 and 90 becomes 60.
            int d = Math.max(1, Math.min(60, days));
            long now = kr.zallenex.mod.server.WorldClock.now(u.server());
            // The window ends at the world clock's current time and starts d world-days earlier.
            long since = now - kr.zallenex.core.time.WorldTime.days(d);
            u.db().submit(c -> {
                var pts = EconHistory.series(c, since, now);
                var pp = player == null ? List.<EconHistory.PlayerPoint>of()
                        : EconHistory.playerSeries(c, player, since, now);
                // Both series return in one Object array, which the continuation casts back by
                // slot, so the order must stay pts then pp.
                return new Object[] { pts, pp };
            }).thenAcceptAsync(r -> {
                @SuppressWarnings("unchecked") var pts = (List<EconHistory.Point>) r[0];
                @SuppressWarnings("unchecked") var pp = (List<EconHistory.PlayerPoint>) r[1];
                // With no player the name is empty; a UUID with no known player shows "?".
                var name = player == null ? "" : u.players().byUuid(player)
                        .map(pl -> pl.name()).orElse("?");
                // Both series are thinned before sending, so at most MAX points of each go into
                // the packet.
                UtopiaNet.sendTo(p, new TrendData(d, thin(pts), thinP(pp), name));
            }, u.server());
        }
    }

    /** 시계열 thin — 너무 긴 추이가 패킷 크기를 흔들지 않게 MAX 개까지만. */
    static java.util.List<EconHistory.Point> thin(java.util.List<EconHistory.Point> l) {
        // A list of MAX or fewer points is returned unchanged. A longer one yields MAX samples at
        // indices i * (size - 1) / (MAX - 1), which always include the first and last point.
        // Example: with 481 points, i = 1 picks 2 and i = 239 picks 480.
        if (l.size() <= MAX) return l;
        var out = new ArrayList<EconHistory.Point>();
        // The long cast keeps i * (size - 1) from overflowing int on very long lists.
        for (int i = 0; i < MAX; i++) out.add(l.get((int) ((long) i * (l.size() - 1) / (MAX - 1))));
        return out;
    }

    static java.util.List<EconHistory.PlayerPoint> thinP(
            java.util.List<EconHistory.PlayerPoint> l) {
        // Same sampling as thin, applied to the single player's series.
        if (l.size() <= MAX) return l;
        var out = new ArrayList<EconHistory.PlayerPoint>();
        for (int i = 0; i < MAX; i++) out.add(l.get((int) ((long) i * (l.size() - 1) / (MAX - 1))));
        return out;
    }

    /** 추이 응답. */
    public record TrendData(int days,
                            List<EconHistory.Point> points,
                            List<EconHistory.PlayerPoint> player,
                            String playerName) {
        public void encode(FriendlyByteBuf b) {
            b.m_130130_(days);
            // Each point is four longs in the order the decode constructor reads them back.
            b.m_236828_(points, (bb, p) -> {
                bb.writeLong(p.worldTick());
                bb.writeLong(p.treasury());
                bb.writeLong(p.playersTotal());
                bb.writeLong(p.circulating());
            });
            // Player points are two longs each, tick then total, matching the decode constructor.
            b.m_236828_(player, (bb, p) -> {
                bb.writeLong(p.worldTick());
                bb.writeLong(p.total());
            });
            // The player name is capped at 32, and decode reads it with the same cap.
            b.m_130072_(playerName, 32);
        }
        public static TrendData decode(FriendlyByteBuf b) {
            return new TrendData(b.m_130242_(),
                    b.m_236845_(bb -> new EconHistory.Point(bb.readLong(),
                            bb.readLong(), bb.readLong(), bb.readLong())),
                    b.m_236845_(bb -> new EconHistory.PlayerPoint(bb.readLong(), bb.readLong())),
                    b.m_130136_(32));
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }
}
