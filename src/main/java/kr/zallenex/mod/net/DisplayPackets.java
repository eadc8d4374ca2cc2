/*
 * Runs the op-only admin tools: hologram listing and editing, announcements, and the scheduled
 * restart. Every request handler first calls op(), which marks the packet handled, drops a null
 * sender and answers non-ops with the no-permission result. Hologram saves and deletes write the
 * hologram and an audit record in one database job, then reload holograms on the server thread.
 * Restart requests always answer with a fresh RestartStatus, which the client receives through
 * ClientNet.deliver just like HoloList.
 */
package kr.zallenex.mod.net;

import java.util.List;
import java.util.function.Supplier;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.display.Holograms;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.display.AnnounceService;
import kr.zallenex.mod.display.HologramService;
import kr.zallenex.mod.perm.AdminSync;
import kr.zallenex.mod.server.RestartService;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Op-only display protocol: editable holograms, announcements and the scheduled restart. */
public final class DisplayPackets {
    private DisplayPackets() {}

    /**
     * A null return means the caller must stop. Non-ops get the same no-permission key the bug
     * screens use.
     */
    private static ServerPlayer op(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer p = ctx.get().getSender();
        ctx.get().setPacketHandled(true);
        if (p == null) return null;
        if (!AdminSync.isOp(p)) {
            UtopiaNet.sendTo(p, new CashPackets.Result("utopia.bug.result.no_permission"));
            return null;
        }
        return p;
    }

    public record Holo(String name, String dim, double x, double y, double z, List<String> lines) {
        void write(FriendlyByteBuf b) {
            b.m_130072_(name, 64); b.m_130072_(dim, 128);
            b.writeDouble(x); b.writeDouble(y); b.writeDouble(z);
            // Each line is capped at 512, name at 64 and dimension at 128, matching read.
            b.m_236828_(lines, (out, s) -> out.m_130072_(s, 512));
        }

        static Holo read(FriendlyByteBuf b) {
            return new Holo(b.m_130136_(64), b.m_130136_(128), b.readDouble(), b.readDouble(), b.readDouble(),
                    b.m_236845_(x -> x.m_130136_(512)));
        }

        /**
         * Converts the wire record into the storage type used by Holograms and HologramService.
         */
        Holograms.Hologram core() { return new Holograms.Hologram(name, dim, x, y, z, lines); }
    }

    public record HoloRequest() {
        public void encode(FriendlyByteBuf b) {}
        public static HoloRequest decode(FriendlyByteBuf b) { return new HoloRequest(); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = op(ctx);
            // The reply is a snapshot of the saved holograms mapped field by field into wire
            // records.
            if (p != null) UtopiaNet.sendTo(p, new HoloList(HologramService.saved().stream()
                    .map(h -> new Holo(h.name(), h.dim(), h.x(), h.y(), h.z(), h.lines())).toList()));
        }
    }

    public record HoloList(List<Holo> list) {
        public void encode(FriendlyByteBuf b) { b.m_236828_(list, (out, h) -> h.write(out)); }
        public static HoloList decode(FriendlyByteBuf b) { return new HoloList(b.m_236845_(Holo::read)); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /** action: 0 preview, 1 save (with audit log), 2 reload, 3 delete (with audit log). */
    public record HoloEdit(int action, Holo holo) {
        public void encode(FriendlyByteBuf b) { b.m_130130_(action); holo.write(b); }
        public static HoloEdit decode(FriendlyByteBuf b) { return new HoloEdit(b.m_130242_(), Holo.read(b)); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = op(ctx);
            // Invalid names and more than 30 lines are dropped silently, with no reply to the op.
            if (p == null || !Holograms.validName(holo.name())
                    || holo.lines().size() > 30) return;
            String who = p.m_36316_().getName();
            UtopiaServer u = UtopiaServer.get();
            // Action codes map 0 to preview, 1 to save, 2 to reload and 3 to delete; any other
            // value does nothing.
            switch (action) {
                // Preview never touches the database.
                case 0 -> HologramService.preview(holo.core());
                case 1 -> u.db().submit(c -> {
                            Holograms.put(c, holo.core());
                            // The audit detail rounds coordinates and joins lines with "|";
                            // x=12.6, y=64.2, z=-3.5 gives "12,64,-3".
                            AuditLog.record(c, System.currentTimeMillis(), p.m_20148_(), who, "admin.hologram",
                                    holo.name(), "save " + holo.dim() + " " + Math.round(holo.x()) + "," + Math.round(holo.y())
                                            + "," + Math.round(holo.z()) + " " + String.join("|", holo.lines()));
                            return null;
                        })
                        .thenAcceptAsync(x -> { HologramService.reload(); UtopiaNet.sendTo(p, new CashPackets.Result("utopia.holo.ui.saved")); }, u.server());
                // Reload is immediate and sends no reply.
                case 2 -> HologramService.reload();
                case 3 -> u.db().submit(c -> {
                            // Delete and its audit record share one database job, just as save
                            // does.
                            Holograms.delete(c, holo.name());
                            AuditLog.record(c, System.currentTimeMillis(), p.m_20148_(), who, "admin.hologram", holo.name(), "delete");
                            return null;
                        })
                        .thenAcceptAsync(x -> { HologramService.reload(); UtopiaNet.sendTo(p, new CashPackets.Result("utopia.holo.ui.deleted")); }, u.server());
                default -> {}
            }
        }
    }

    /** Announcement from an op: title, description and a display mode passed on to the announce service. */
    public record Announce(String title, String desc, String mode) {
        /**
         * The mode is capped at just 8 characters; decode must use the same caps.
         */
        public void encode(FriendlyByteBuf b) { b.m_130072_(title, 512); b.m_130072_(desc, 1024); b.m_130072_(mode, 8); }
        public static Announce decode(FriendlyByteBuf b) { return new Announce(b.m_130136_(512), b.m_130136_(1024), b.m_130136_(8)); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = op(ctx);
            // A blank title is ignored without a reply.
            if (p == null || title.isBlank()) return;
            // thenAccept has no executor, so the confirmation is sent on whichever thread
            // completes the announce future.
            AnnounceService.send(p.m_20148_(), p.m_36316_().getName(), title, desc, mode)
                    .thenAccept(n -> UtopiaNet.sendTo(p, new CashPackets.Result("utopia.announce.sent")));
        }
    }

    /** seconds starts a restart (dedicated servers only), seconds=-1 just refreshes the status; cancel aborts. */
    public record Restart(int seconds, String reason, boolean cancel) {
        public void encode(FriendlyByteBuf b) { b.m_130130_(seconds); b.m_130072_(reason, 256); b.writeBoolean(cancel); }
        public static Restart decode(FriendlyByteBuf b) { return new Restart(b.m_130242_(), b.m_130136_(256), b.readBoolean()); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = op(ctx);
            if (p == null) return;
            String who = p.m_36316_().getName();
            // Cancel takes precedence: when it is set, seconds and reason are ignored.
            if (cancel) {
                RestartService.cancel(p.f_8924_, who);
            } else if (seconds != -1) {
                // The start is refused on a non-dedicated server, with the not_dedicated result.
                if (!p.f_8924_.m_6982_()) {
                    UtopiaNet.sendTo(p, new CashPackets.Result("utopia.restart.not_dedicated"));
                } else {
                    RestartService.start(p.f_8924_, seconds, reason, who);
                }
            }
            // Status is sent after every accepted Restart request, including refusals, so the
            // screen always shows the current state.
            UtopiaNet.sendTo(p, status());
        }
    }

    public static RestartStatus status() {
        var s = UtopiaConfig.SERVER;
        // Presets and defaults come from server config. secondsLeft is narrowed to int to fit the
        // varint field.
        return new RestartStatus(s.restartPresets.get(), s.restartDefaultSeconds.get(),
                (int) RestartService.secondsLeft(), RestartService.reason(), s.restartDefaultReason.get());
    }

    public record RestartStatus(String presets, int defaultSeconds, int left, String reason, String defaultReason) {
        public void encode(FriendlyByteBuf b) {
            // The write order presets, defaultSeconds, left, reason, defaultReason must match
            // decode.
            b.m_130072_(presets, 256); b.m_130130_(defaultSeconds); b.m_130130_(left);
            b.m_130072_(reason, 256); b.m_130072_(defaultReason, 256);
        }

        public static RestartStatus decode(FriendlyByteBuf b) {
            return new RestartStatus(b.m_130136_(256), b.m_130242_(), b.m_130242_(), b.m_130136_(256), b.m_130136_(256));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The status reaches the client screen only on the client distribution.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }
}
