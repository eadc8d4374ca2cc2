/*
 * Serves the bug and feature-request screens. Clients send ListRequest, DetailRequest, Submit or
 * Review. Each server handler runs its database work through u.db().submit off the main thread,
 * then hops back with thenAcceptAsync on the server executor to send ListData, Detail or a
 * CashPackets.Result. Privacy is applied per report with visibleTo, using the sender's admin
 * permission. A non-viewer still sees a list row, but its reporter and title are blanked. A Review
 * always ends by resending the report's detail so the reviewer sees the new state.
 */
package kr.zallenex.mod.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import kr.zallenex.core.bug.BugKind;
import kr.zallenex.core.bug.BugReport;
import kr.zallenex.core.bug.BugReports;
import kr.zallenex.core.bug.BugStatus;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.mod.bug.BugService;
import kr.zallenex.mod.perm.UtopiaPermissions;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.server.permission.PermissionAPI;

/** Bug/feature reporting: list (paged, privacy-filtered) / detail / submit / review (admin). */
public final class BugPackets {
    /**
     * Rows per page. sendList passes it as the page size and page*PAGE as the offset, so page 2
     * starts at offset 16.
     */
    public static final int PAGE = 8;

    private BugPackets() {}

    /**
     * A null id (for example a report with no reviewer) gives an empty string, while an id with no
     * known player gives "?", so the client can tell the two apart.
     */
    private static String name(UUID uuid) {
        return uuid == null ? "" : UtopiaServer.get().players().byUuid(uuid).map(PlayerInfo::name).orElse("?");
    }

    // --- list (one row per report on the page) ---

    public record Row(long id, String reporter, String title, long at, BugStatus status, long reward, boolean hidden, boolean canView) {}

    public record ListRequest(BugKind kind, int page) {
        /**
         * Field order and types must mirror decode exactly, since neither side writes any field
         * tags.
         */
        public void encode(FriendlyByteBuf b) { b.m_130068_(kind); b.m_130130_(page); }
        public static ListRequest decode(FriendlyByteBuf b) { return new ListRequest(b.m_130066_(BugKind.class), b.m_130242_()); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            // The packet is marked handled before any work, so it counts as handled even when the
            // sender is null.
            ctx.get().setPacketHandled(true);
            // Negative pages are clamped to 0 so the offset never goes negative; a request for
            // page -3 is served as page 0.
            if (p != null) sendList(p, kind, Math.max(0, page));
        }
    }

    private static boolean admin(ServerPlayer p) {
        // Decides both the wider visibility in list and detail and whether a Review is accepted.
        return PermissionAPI.getPermission(p, UtopiaPermissions.ADMIN);
    }

    static void sendList(ServerPlayer p, BugKind kind, int page) {
        UtopiaServer u = UtopiaServer.get();
        // The permission is read once on the calling thread and captured, so the async
        // continuation does not query it again.
        boolean admin = admin(p);
        // All three queries run in one database job and come back packed in a fixed order: page of
        // reports, total count, open count. The casts below depend on that order.
        u.db().submit(c -> new Object[]{BugReports.list(c, kind, PAGE, page * PAGE), BugReports.total(c, kind), BugReports.countOpen(c, kind)})
                .thenAcceptAsync(r -> {
                    // The cast is unchecked because the Object[] loses the element type.
                    @SuppressWarnings("unchecked") List<BugReport> list = (List<BugReport>) r[0];
                    List<Row> rows = new ArrayList<>();
                    for (BugReport b : list) {
                        // Rows the player may not see are still listed with id, time, status and
                        // reward. Reporter and title are blanked and canView is false, so the
                        // client can draw a placeholder.
                        boolean see = b.visibleTo(p.m_20148_(), admin);
                        rows.add(new Row(b.id(), see ? name(b.reporter()) : "", see ? b.title() : "", b.at(), b.status(),
                                b.reward(), b.hidden(), see));
                    }
                    // The reward sent is the current reward for the kind from BugService, not any
                    // single report's stored reward.
                    UtopiaNet.sendTo(p, new ListData(kind, page, rows, (Integer) r[1], (Integer) r[2], BugService.reward(kind)));
                }, u.server());
    }

    public record ListData(BugKind kind, int page, List<Row> rows, int total, int open, long reward) {
        public void encode(FriendlyByteBuf b) {
            b.m_130068_(kind); b.m_130130_(page);
            b.m_236828_(rows, (out, r) -> {
                // The caps here (32 for reporter, 128 for title) must equal those in decode, or
                // the client reads the stream out of step.
                out.writeLong(r.id()); out.m_130072_(r.reporter(), 32); out.m_130072_(r.title(), 128);
                out.writeLong(r.at()); out.m_130068_(r.status()); out.m_130103_(r.reward());
                out.writeBoolean(r.hidden()); out.writeBoolean(r.canView());
            });
            b.m_130130_(total); b.m_130130_(open); b.m_130103_(reward);
        }

        public static ListData decode(FriendlyByteBuf b) {
            return new ListData(b.m_130066_(BugKind.class), b.m_130242_(),
                    b.m_236845_(in -> new Row(in.readLong(), in.m_130136_(32), in.m_130136_(128), in.readLong(),
                            in.m_130066_(BugStatus.class), in.m_130258_(), in.readBoolean(), in.readBoolean())),
                    b.m_130242_(), b.m_130242_(), b.m_130258_());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // ClientNet is reached only on the client distribution, so the server never loads
            // client classes. The payload goes to the open screen only if it is a DataReceiver.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    // --- detail ---

    public record DetailRequest(long id) {
        public void encode(FriendlyByteBuf b) { b.writeLong(id); }
        public static DetailRequest decode(FriendlyByteBuf b) { return new DetailRequest(b.readLong()); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            // A missing report produces no reply at all, because sendDetail only acts inside
            // ifPresent.
            if (p != null) sendDetail(p, id);
        }
    }

    static void sendDetail(ServerPlayer p, long id) {
        UtopiaServer u = UtopiaServer.get();
        boolean admin = admin(p);
        // An empty Optional from the lookup ends the chain silently.
        u.db().submit(c -> BugReports.get(c, id)).thenAcceptAsync(o -> o.ifPresent(b -> {
            if (!b.visibleTo(p.m_20148_(), admin)) {
                // A report the player may not see is answered with the private-result key instead
                // of its contents.
                UtopiaNet.sendTo(p, new CashPackets.Result("utopia.bug.result.private"));
                return;
            }
            // name(b.reviewer()) yields an empty string for an unreviewed report. confirmReward is
            // the kind's current reward, separate from the reward stored on the report.
            UtopiaNet.sendTo(p, new Detail(b.id(), name(b.reporter()), b.title(), b.body(), b.at(), b.status(),
                    name(b.reviewer()), b.reviewedAt(), b.reward(), b.note(), BugService.reward(b.kind()), b.kind(), b.hidden()));
        }), u.server());
    }

    public record Detail(long id, String reporter, String title, String body, long at, BugStatus status,
                         String reviewer, long reviewedAt, long reward, String note, long confirmReward, BugKind kind,
                         boolean hidden) {
        public void encode(FriendlyByteBuf b) {
            // Body and note have the largest caps (4096 and 512); each cap must match the one in
            // decode.
            b.writeLong(id); b.m_130072_(reporter, 32); b.m_130072_(title, 128); b.m_130072_(body, 4096); b.writeLong(at);
            b.m_130068_(status); b.m_130072_(reviewer, 32); b.writeLong(reviewedAt); b.m_130103_(reward);
            b.m_130072_(note, 512); b.m_130103_(confirmReward); b.m_130068_(kind); b.writeBoolean(hidden);
        }

        public static Detail decode(FriendlyByteBuf b) {
            return new Detail(b.readLong(), b.m_130136_(32), b.m_130136_(128), b.m_130136_(4096), b.readLong(),
                    b.m_130066_(BugStatus.class), b.m_130136_(32), b.readLong(), b.m_130258_(), b.m_130136_(512),
                    b.m_130258_(), b.m_130066_(BugKind.class), b.readBoolean());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    // --- submit ---

    public record Submit(BugKind kind, String title, String body, boolean hidden) {
        public void encode(FriendlyByteBuf b) {
            // The title cap is 256 here, and decode must use the same value.
            b.m_130068_(kind); b.m_130072_(title, 256); b.m_130072_(body, 4096); b.writeBoolean(hidden);
        }

        public static Submit decode(FriendlyByteBuf b) {
            return new Submit(b.m_130066_(BugKind.class), b.m_130136_(256), b.m_130136_(4096), b.readBoolean());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            // The hidden flag is honoured only for BUG reports: a hidden request of any other kind
            // is submitted as not hidden.
            if (p != null) reply(p, BugService.submit(p, kind, title, body, hidden && kind == BugKind.BUG));
        }
    }

    // --- review (admin) ---

    public record Review(long id, boolean confirm, String note) {
        public void encode(FriendlyByteBuf b) { b.writeLong(id); b.writeBoolean(confirm); b.m_130072_(note, 256); }
        public static Review decode(FriendlyByteBuf b) { return new Review(b.readLong(), b.readBoolean(), b.m_130136_(256)); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (p == null) return;
            // A non-admin gets the no-permission result and BugService.review is never called.
            if (!admin(p)) {
                UtopiaNet.sendTo(p, new CashPackets.Result("utopia.bug.result.no_permission"));
                return;
            }
            // whenComplete fires on success and failure alike, so the detail is resent on the main
            // thread either way. The result key reaches the player through reply only when the
            // future succeeds.
            reply(p, BugService.review(p.m_20148_(), p.m_36316_().getName(), id, confirm, note)
                    .whenComplete((k, e) -> UtopiaServer.get().onMain(() -> sendDetail(p, id))));
        }
    }

    private static void reply(ServerPlayer p, CompletableFuture<String> f) {
        // The key is sent on the server executor. If the future completes exceptionally,
        // thenAcceptAsync skips the action and the player gets no result message.
        f.thenAcceptAsync(k -> UtopiaNet.sendTo(p, new CashPackets.Result(k)), UtopiaServer.get().server());
    }
}
