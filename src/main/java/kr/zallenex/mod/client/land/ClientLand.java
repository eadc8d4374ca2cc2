/*
 * Keeps the client's copy of the server's land map and turns it into a HUD line, trade feedback
 * and an in-world boundary wireframe. onMap stores the latest non-remote map for the current
 * dimension and rebuilds a per-chunk index that same uses to merge adjoining chunks; both are
 * volatile and are cleared on any tick with no player. onTick handles the border toggle and
 * re-requests a radius-4 map on chunk change or after three seconds. onRender then draws each
 * parcel as coloured line rings within 48 blocks above and below the player.
 */
package kr.zallenex.mod.client.land;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.UtopiaKeys;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.LandPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * 클라이언트 땅 상태 — 서버가 보내 주는 MapData를 들고 있는다.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientLand {

    /** 경계 표시를 그리는 플레이어 위아래 범위(블록). */
    private static final int WINDOW = 48;

    /**
     * Last accepted map, which may belong to a dimension the player has since left; readers go
     * through latest(), which filters that case out.
     */
    private static volatile LandPackets.MapData latest;
    /** 청크별 필지 — 이웃 청크의 필지와 이어지는지 판단할 때 쓴다. */
    private static volatile Map<Long, List<LandPackets.Parcel>> cells = Map.of();
    /**
     * Flipped only by the toggle key; onRender draws nothing while false, even though maps can
     * still arrive for the info overlay.
     */
    private static boolean border;
    /**
     * Millisecond timestamp of the last MapRequest, driving the three-second refresh in onTick.
     */
    private static long lastRequest;
    /**
     * Packed chunk of the last automatic request; starting at MIN_VALUE makes the first tick that
     * wants data request it.
     */
    private static long lastChunk = Long.MIN_VALUE;

    private ClientLand() {}

    /** 가장 최근에 받은 현재 dim 뷰(없으면 null). 다른 차원은 오버레이를 띄우지 않는다. */
    public static LandPackets.MapData latest() {
        LandPackets.MapData map = latest;
        // Checked on read as well, because a map stored before a dimension change would otherwise
        // keep showing until replaced.
        return map != null && inCurrentDimension(map) ? map : null;
    }

    /** 서버가 보내 준 맵을 받는다. 원격 맵이 아니면 최신으로 갈아 끼우고, 어느 쪽이든 ClientNet에 넘긴다. */
    public static void onMap(LandPackets.MapData d) {
        // Maps for another dimension are dropped entirely, not even forwarded to ClientNet.
        if (!inCurrentDimension(d)) return;
        // Remote maps are only forwarded, so the HUD line and the borders change only when a
        // non-remote map arrives.
        if (!d.remote()) {
            latest = d;
            // The index is built fully before this single volatile write, so the render thread
            // never sees a half-filled map.
            cells = index(d);
        }
        ClientNet.deliver(d);
    }

    private static long cellKey(int cx, int cz) {
        // cx fills the high 32 bits and cz is masked to its unsigned low 32 bits so a negative cz
        // does not flip cx's bits; (1, -1) gives 0x00000001FFFFFFFF.
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    private static Map<Long, List<LandPackets.Parcel>> index(LandPackets.MapData d) {
        Map<Long, List<LandPackets.Parcel>> map = new HashMap<>();
        for (LandPackets.Parcel p : d.parcels()) {
            // A chunk can hold several parcels at different heights, so each key holds a list.
            map.computeIfAbsent(cellKey(p.cx(), p.cz()), k -> new ArrayList<>()).add(p);
        }
        return map;
    }

    private static boolean inCurrentDimension(LandPackets.MapData d) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // False with no level loaded, so between worlds nothing is accepted and latest() returns
        // null.
        return level != null && level.m_46472_().m_135782_().equals(d.dimension());
    }

    /** 거래 결과를 띄운다 — 땅 창이 열려 있으면 그 창에, 아니면 채팅에. */
    public static void onTrade(LandPackets.ActionResult result) {
        Minecraft mc = Minecraft.m_91087_();
        // An open land screen receives the result directly; otherwise it becomes a chat line,
        // green when ok and red otherwise, with the price grouped as the message argument.
        if (mc.f_91080_ instanceof LandAppScreen land) {
            land.receive(result);
        } else {
            mc.f_91065_.m_93076_().m_93785_(Component
                    .m_237110_(result.key(), MoneyText.grouped(result.price()))
                    .m_130940_(result.ok() ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
    }

    /** 맵을 다시 요청한다(경계 표시 on일 때 주기적으로, 키로 토글할 때). */
    public static void request(int radius) {
        // Stamped before sending, so key-triggered requests also restart the three-second timer.
        lastRequest = System.currentTimeMillis();
        UtopiaNet.sendToServer(new LandPackets.MapRequest(radius));
    }

    /** HUD용: 서 있는 곳의 땅 정보 한 줄(맵 범위 밖이면 null). */
    public static Component hereLine() {
        Minecraft mc = Minecraft.m_91087_();
        LandPackets.MapData d = latest();
        if (mc.f_91074_ == null || d == null) return null;
        BlockPos pos = mc.f_91074_.m_20183_();
        // Shifting right by 4 floors toward negative infinity, so x = -1 lands in chunk -1, not 0.
        int cx = pos.m_123341_() >> 4;
        int cz = pos.m_123343_() >> 4;
        // Outside the square of radius chunks around the map centre the data says nothing, so null
        // is returned; with centre 10 and radius 4, chunk 15 gives |5| > 4 and null.
        if (Math.abs(cx - d.centerCx()) > d.radius() || Math.abs(cz - d.centerCz()) > d.radius()) return null;
        // 발밑에 이미 땅이 있으면 그 땅 이야기, 없으면 그 기둥 빈자리의 이야기.
        Optional<LandPackets.Parcel> here = d.parcelAt(cx, cz, pos.m_123342_());
        if (here.isPresent()) {
            LandPackets.Parcel p = here.get();
            // Named parcels show the name followed by the owner; unnamed ones show only the owner.
            Component owner = p.name().isEmpty()
                    ? Component.m_237113_(p.ownerName())
                    : Component.m_237110_("utopia.land.app.named", p.name()).m_130946_(" " + p.ownerName());
            return p.fullHeight()
                    ? Component.m_237110_("utopia.overlay.land_full", owner)
                    : Component.m_237110_("utopia.overlay.land", owner,
                            LandText.range(p.yMin(), p.yMax()));
        }
        // A null site selects the land_free line; otherwise its two heights are shown as a range.
        int[] site = d.site(cx, cz, pos.m_123342_());
        return site == null
                ? Component.m_237115_("utopia.overlay.land_free")
                : Component.m_237110_("utopia.overlay.land_site", LandText.range(site[0], site[1]));
    }

    // ---- 경계 월드 표시 (고정 단축키 토글) ----

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        // Only the END phase continues, so the body runs once per client tick.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // 월드를 나가면 옛 데이터가 남지 않게 비운다.
        if (mc.f_91074_ == null) {
            // latest() already returns null without a level, but cells would otherwise linger into
            // the next world, so both are reset.
            latest = null;
            cells = Map.of();
            return;
        }

        // 경계 표시 토글 키
        while (UtopiaKeys.TOGGLE_BORDER.m_90859_()) {
            // The while loop drains every queued press, so two quick presses cancel out but each
            // still sends its own request.
            border = !border;
            mc.f_91074_.m_5661_(Component
                    .m_237115_(border ? "utopia.land.border.on" : "utopia.land.border.off"), true);
            // Each toggle asks for a fresh map right away, independent of the chunk and timer
            // check below.
            request(4);
        }

        // Holding the info overlay key keeps the map fresh even with the border display off.
        boolean want = border || UtopiaKeys.INFO_OVERLAY.m_90857_();
        // Packed only for comparison with lastChunk and never used as a cellKey lookup.
        long chunk = ((long) (mc.f_91074_.m_20183_().m_123341_() >> 4) << 32)
                ^ (mc.f_91074_.m_20183_().m_123343_() >> 4);
        // 켜져 있으면 청크를 옮기거나 3초가 지날 때마다 다시 요청한다.
        if (want && (chunk != lastChunk || System.currentTimeMillis() - lastRequest > 3_000)) {
            // lastChunk is updated only here, so a timer-driven request also records the current
            // chunk.
            lastChunk = chunk;
            request(4);
        }
    }

    /** 종류별 색. */
    public static int color(byte kind) {
        // Kinds other than 1, 2 and 4 all share the red default.
        return switch (kind) {
            case 1 -> 0xFFF2C94C;
            case 2 -> 0xFF46A758;
            case 4 -> 0xFF8A93A8;
            default -> 0xFFE5484D;
        };
    }

    /** 월드 경계 라인 색 — 매물로 나온 필지(종류 4 제외)는 따로 칠한다. */
    public static int borderColor(LandPackets.Parcel p) {
        // A kind-1 parcel with a sale price draws blue, while a SERVER parcel keeps its kind
        // colour even when priced.
        return p.salePrice() != null && p.kind() != LandPackets.SERVER ? 0xFF3E7BFA : color(p.kind());
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        LandPackets.MapData d = latest();
        // Only the after-translucent stage draws, so the lines are emitted once per frame and only
        // while the border is on.
        if (!border || d == null || e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        Vec3 cam = e.getCamera().m_90583_();
        PoseStack ps = e.getPoseStack();
        MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();
        VertexConsumer vc = buf.m_6299_(RenderType.m_110504_());
        ps.m_85836_();
        // Shifting by the negated camera position lets vertices be given in world coordinates;
        // this push is matched by the pop after the loop.
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f n = ps.m_85850_().m_252943_();

        BlockPos pos = mc.f_91074_.m_20183_();
        int pcx = pos.m_123341_() >> 4;
        int pcz = pos.m_123343_() >> 4;
        // With the player at y = 64 the window is 16 to 112, and every parcel is clipped to it.
        int lo = pos.m_123342_() - WINDOW;
        int hi = pos.m_123342_() + WINDOW;

        for (LandPackets.Parcel p : d.parcels()) {
            // 윗면은 yMax 블록의 위쪽 면.
            int topFace = p.yMax() + 1;
            // Skips a parcel whose whole span, including its top face, lies outside the window.
            if (topFace < lo || p.yMin() > hi) continue;
            // Requires the same chunk and a height inside the parcel, so a parcel stacked above
            // the player in the same column still draws faint.
            boolean standing = p.cx() == pcx && p.cz() == pcz && p.contains(pos.m_123342_());
            int argb = borderColor(p);
            float r = ((argb >> 16) & 0xFF) / 255f;
            float g = ((argb >> 8) & 0xFF) / 255f;
            float b = (argb & 0xFF) / 255f;
            // 발밑 필지는 선명하게, 다른 필지는 은은히.
            float a = standing ? 1.0f : 0.55f;
            // y0 and y1 clip the vertical corner lines to the window.
            float y0 = Math.max(p.yMin(), lo);
            float y1 = Math.min(topFace, hi);
            int x0 = p.cx() * 16, z0 = p.cz() * 16, x1 = x0 + 16, z1 = z0 + 16;
            // 이웃 청크에 같은 필지 묶음이 이어지면 그쪽 면은 긋지 않는다.
            boolean north = !same(p, 0, -1);
            boolean south = !same(p, 0, 1);
            boolean west = !same(p, -1, 0);
            boolean east = !same(p, 1, 0);
            // 일정 간격의 가로줄 — 발밑 필지는 촘촘히, 먼 필지는 성기게.
            int step = standing ? 2 : 4;
            // Starts at the first multiple of step at or above the clipped bottom; with yMin -3
            // and step 4 it runs 0, 4, 8 and so on.
            for (int y = -Math.floorDiv(-Math.max(p.yMin(), lo), step) * step; y <= Math.min(topFace, hi); y += step) {
                if (y == p.yMin() || y == topFace) continue; // 바닥·윗면 줄은 아래에서 따로 긋는다
                ring(vc, m, n, y, x0, z0, x1, z1, north, south, west, east, r, g, b, a);
            }
            // 바닥·윗면 줄(보이는 범위 안일 때만).
            if (p.yMin() >= lo) ring(vc, m, n, p.yMin(), x0, z0, x1, z1, north, south, west, east, r, g, b, a);
            // The top ring is drawn only inside the window; a clipped end gets no ring, just the
            // periodic lines.
            if (topFace <= hi) ring(vc, m, n, topFace, x0, z0, x1, z1, north, south, west, east, r, g, b, a);
            // 네 모서리 세로줄 — 이웃과 이어지지 않은 모서리만.
            if (north || west) line(vc, m, n, x0, y0, z0, x0, y1, z0, r, g, b, a);
            // A corner line is skipped only when both faces meeting at that corner continue into
            // neighbours.
            if (north || east) line(vc, m, n, x1, y0, z0, x1, y1, z0, r, g, b, a);
            if (south || west) line(vc, m, n, x0, y0, z1, x0, y1, z1, r, g, b, a);
            if (south || east) line(vc, m, n, x1, y0, z1, x1, y1, z1, r, g, b, a);
        }
        ps.m_85849_();
        // Flushes the lines buffer so this frame's vertices are submitted before the stage ends.
        buf.m_109912_(RenderType.m_110504_());
    }

    /** north~east: 그 방향 면에 가로선을 그릴지. */
    private static void ring(VertexConsumer vc, Matrix4f m, Matrix3f n, float y,
                             int x0, int z0, int x1, int z1,
                             boolean north, boolean south, boolean west, boolean east,
                             float r, float g, float b, float a) {
        // Each enabled side is one 16-block segment at height y along the chunk edge.
        if (north) line(vc, m, n, x0, y, z0, x1, y, z0, r, g, b, a);
        if (south) line(vc, m, n, x0, y, z1, x1, y, z1, r, g, b, a);
        if (west) line(vc, m, n, x0, y, z0, x0, y, z1, r, g, b, a);
        if (east) line(vc, m, n, x1, y, z0, x1, y, z1, r, g, b, a);
    }

    /** 이웃 청크에 같은 종류·주인·높이 범위의 필지가 있는가. */
    private static boolean same(LandPackets.Parcel p, int dx, int dz) {
        // Matches on kind, owner name and exact height range, so adjoining chunks of one plot
        // merge and their shared face is hidden; cells is read as last indexed by onMap.
        for (LandPackets.Parcel o : cells.getOrDefault(cellKey(p.cx() + dx, p.cz() + dz), List.of())) {
            if (o.kind() == p.kind() && o.ownerName().equals(p.ownerName())
                    && o.yMin() == p.yMin() && o.yMax() == p.yMax()) return true;
        }
        return false;
    }

    private static void line(VertexConsumer vc, Matrix4f m, Matrix3f n,
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float r, float g, float b, float a) {
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Zero-length segments are dropped, which also prevents dividing by zero below.
        if (len == 0) return;
        // Both ends get the same unit direction vector; a 16-block east segment gives (1, 0, 0).
        vc.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_252939_(n, dx / len, dy / len, dz / len).m_5752_();
        vc.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, a).m_252939_(n, dx / len, dy / len, dz / len).m_5752_();
    }
}
