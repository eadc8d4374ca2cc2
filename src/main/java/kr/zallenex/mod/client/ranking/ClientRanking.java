/*
 * Shows server-sent rankings and an admin list while the Tab key is held, with no screen open.
 * Packet handlers (onData, onAdmins) drop the latest lists into volatile statics, and onLogout
 * clears them. onTick sends a request on the tick Tab goes down and every 5 s while it stays down;
 * request() adds a 2 s cooldown. When active() holds, the Pre overlay handler cancels the vanilla
 * player list and draws the ranking panel plus the admin box. Otherwise the Post handler draws
 * only the admin box over the vanilla list. Both render paths read the same statics.
 */
package kr.zallenex.mod.client.ranking;

import java.util.List;
import java.util.Locale;

import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.SkinHeads;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.config.UtopiaClientConfig;
import kr.zallenex.mod.net.AdminStatusPackets;
import kr.zallenex.mod.net.RankingPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 랭킹 탭 — Tab을 누르고 있을 때 유틱 서버이고 설정이 켜져 있으면 바닐라
 * 플레이어 목록 대신 랭킹과 관리자 목록을, 아니면 바닐라 목록 위에 관리자
 * 목록({@link #drawAdmins})만 그린다. Tab을 눌러 목록이 열릴 때 서버에
 * 데이터를 요청한다(요청 사이 2초 쿨타임).
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ClientRanking {
    /** 한 화면에 표시하는 순위 수. */
    private static final int TAB_ROWS = 10;
    /**
     * Pixel height of one ranking row; it sets both the row step and the panel height, so changing
     * it resizes the whole panel.
     */
    private static final int ROW = 13;

    /**
     * Null means nothing has arrived since login, and draw then shows a loading line instead of
     * rows. Render code copies it to a local once, so a list swapped in by onData mid-frame cannot
     * mix old and new entries.
     */
    private static volatile List<RankingPackets.Row> rows;
    /**
     * Millisecond time of the last request actually sent; it starts at 0, so the first request
     * always passes the cooldown.
     */
    private static long lastRequest;
    /**
     * Tab state from the previous END tick, used to spot the tick on which Tab goes down.
     */
    private static boolean tabWasDown;

    private ClientRanking() {
    }

    /**
     * Sends only if more than 2000 ms have passed. Example: lastRequest 10000 and now 11500 gives
     * 1500, so nothing is sent; a quick Tab re-press is dropped.
     */
    private static void request() {
        long now = System.currentTimeMillis();
        if (now - lastRequest > 2000L) {
            lastRequest = now;
            UtopiaNet.sendToServer(new RankingPackets.Request());
        }
    }

    // ----------------------------------------------------------- 관리자 목록

    private static volatile java.util.List<kr.zallenex.mod.net.AdminStatusPackets.Entry> admins =
            java.util.List.of();

    /**
     * Replaces the whole admin list; an empty list hides the admin box entirely.
     */
    public static void onAdmins(kr.zallenex.mod.net.AdminStatusPackets.Status status) {
        admins = status.admins();
    }

    /**
     * Replaces the whole list; draw shows the first TAB_ROWS rows in the order received and uses
     * the zero-based index as the rank.
     */
    public static void onData(RankingPackets.Data data) {
        rows = data.rows();
    }

    /**
     * Clearing on logout makes the next server start with the loading line and no admin box,
     * instead of the last server's data.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        rows = null;
        admins = java.util.List.of();
    }

    /** 랭킹 탭을 쓸지 — 설정이 켜져 있고 서버에 유틱 채널이 있을 때만. */
    private static boolean active() {
        // The connection is null when not on a server, so the null test short-circuits before the
        // channel is asked.
        Minecraft mc = Minecraft.m_91087_();
        return UtopiaClientConfig.CLIENT.tabShowsRanking.get()
                && mc.m_91403_() != null
                && UtopiaNet.CHANNEL.isRemotePresent(mc.m_91403_().m_104910_());
    }

    /**
     * Tab이 눌리는 순간, 그리고 누르고 있는 동안 주기적으로 유틱 서버에
     * 랭킹 데이터를 요청한다.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        // Client ticks fire in both START and END phases; acting only on END makes one check per
        // tick.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Counts as down only with no screen open, so Tab pressed inside chat or an inventory
        // sends nothing.
        boolean down = mc.f_91080_ == null && mc.f_91066_.f_92099_.m_90857_();
        // Unlike active(), this ignores the config switch, so requests go out on any server with
        // the channel even when the ranking tab is off.
        boolean utopia = mc.m_91403_() != null
                && UtopiaNet.CHANNEL.isRemotePresent(mc.m_91403_().m_104910_());
        // 데이터 신선도 — Tab을 누르고 있는 동안 5초마다 갱신한다.
        if (down && utopia && (!tabWasDown || System.currentTimeMillis() - lastRequest > 5000L)) {
            request();
        }
        // Updated on every END tick, even off the mod's servers, so edge detection stays correct
        // when joining one.
        tabWasDown = down;
    }

    // ------------------------------------------------------------- 렌더

    /**
     * 랭킹 탭이 아닐 때 바닐라 플레이어 목록 위에 관리자 목록을 얹는다.
     * 오버레이를 취소하지 않으므로 어떤 서버에서도 바닐라 목록은 그대로 보인다.
     */
    @SubscribeEvent
    public static void onOverlayPost(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // The !active() test stops the admin box from being drawn here as well as in onOverlay.
        if (event.getOverlay().id().equals(VanillaGuiOverlay.PLAYER_LIST.id())
                && !active()
                && mc.f_91066_.f_92099_.m_90857_()
                && mc.f_91080_ == null) {
            drawAdmins(event.getGuiGraphics(), mc);
        }
    }

    @SubscribeEvent
    public static void onOverlay(RenderGuiOverlayEvent.Pre event) {
        // For any other overlay, or when inactive, nothing is cancelled and vanilla draws as
        // usual.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.PLAYER_LIST.id()) || !active()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The takeover happens only while Tab is held. Unlike onOverlayPost, this does not check
        // whether a screen is open.
        if (!mc.f_91066_.f_92099_.m_90857_()) {
            return;
        }
        // Cancelling keeps the vanilla list from drawing under the ranking panel.
        event.setCanceled(true);
        GuiGraphics g = event.getGuiGraphics();
        draw(g, mc);
        drawAdmins(g, mc);
    }

    /**
     * Height is 24 of header plus ROW per row, ROW + 4 for a detached own row, and 6 of bottom
     * margin. Example: 10 rows plus own row gives 24+130+17+6 = 177; with no data, one row gives
     * 43.
     */
    private static void draw(GuiGraphics g, Minecraft mc) {
        Font font = mc.f_91062_;
        List<RankingPackets.Row> list = rows;
        int w = 230;
        // A null list reserves one row for the loading line; an empty list gives zero rows.
        int shown = list == null ? 1 : Math.min(TAB_ROWS, list.size());
        // 내가 상위 10명 밖이면 구분선 아래에 따로 붙인다 — Tab은 항상 자기 등수를 보게.
        int myIndex = -1;
        // The loop does not break, so if a UUID repeats, the last match wins.
        if (list != null && mc.f_91074_ != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).uuid().equals(mc.f_91074_.m_20148_())) {
                    myIndex = i;
                }
            }
        }
        // Example: myIndex 14 is outside the first ten, so it is drawn as rank 15 below a
        // separator line.
        boolean meBelow = myIndex >= TAB_ROWS;
        int h = 24 + shown * ROW + (meBelow ? ROW + 4 : 0) + 6;
        int x = (g.m_280182_() - w) / 2;
        int y = 10;
        Panel.draw(g, x, y, w, h);
        g.m_280614_(font, UtopiaText.ui("utopia.ranking.title"), x + 8, y + 7, 0xFFF2C94C, false);

        int ry = y + 22;
        if (list == null) {
            // 아직 서버가 안 보냈다 — 빈 화면 대신 로딩 문구를 둔다.
            g.m_280614_(font, UtopiaText.small("utopia.picker.loading"), x + 8, ry + 3, 0xFF8A93A8, false);
            return;
        }
        for (int i = 0; i < shown; i++) {
            row(g, mc, list.get(i), i, x + 6, ry, w - 12, i == myIndex);
            ry += ROW;
        }
        // A 1-pixel separator line, then the own row 4 pixels lower; this matches the ROW + 4
        // added to h.
        if (meBelow) {
            g.m_280509_(x + 8, ry + 1, x + w - 8, ry + 2, 0xFF2E3A5C);
            row(g, mc, list.get(myIndex), myIndex, x + 6, ry + 4, w - 12, true);
        }
    }

    /**
     * 관리자 목록 — 우하단에 박스가 따로 뜬다. 관리자가 한 명도 없으면
     * 아예 안 뜬다.
     */
    private static void drawAdmins(GuiGraphics g, Minecraft mc) {
        // Reads the volatile field once, so the size used for the height matches the rows drawn.
        java.util.List<kr.zallenex.mod.net.AdminStatusPackets.Entry> list = admins;
        if (list.isEmpty()) {
            return;
        }
        Font font = mc.f_91062_;
        int w = 196;
        // Example: 3 admins give 18 + 42 + 4 = 64 pixels of height.
        int h = 18 + list.size() * 14 + 4;
        int x = g.m_280182_() - w - 6;
        // 화면 높이에서 여백을 빼서 우하단에 앉힌다.
        int y = g.m_280206_() - h - 30;
        Panel.draw(g, x, y, w, h);
        g.m_280614_(font, UtopiaText.small("utopia.tab.admins"), x + 8, y + 6, 0xFFF2C94C, false);
        int ry = y + 17;
        // Each 14-pixel row shows a face, a name clipped to 70 pixels, a status at x + 96, and a
        // right-aligned mode.
        for (kr.zallenex.mod.net.AdminStatusPackets.Entry admin : list) {
            PlayerFaceRenderer.m_280354_(g, SkinHeads.location(admin.uuid(), admin.name(), admin.skinValue(), admin.skinSig()),
                    x + 8, ry + 2, 8);
            UtopiaText.drawSmallCentered(g, font,
                    UtopiaText.smallClipped(font, net.minecraft.network.chat.Component.m_237113_(admin.name()), 70),
                    x + 20, ry, 12, admin.online() ? 0xFFE8ECF5 : 0xFF8A93A8);
            status(g, font, admin.online(), x + 96, ry, 12);
            // 모드는 텍스트 색으로 — 서바이벌=초록, 크리에이티브=빨강, 오프라인은 회색 "-".
            net.minecraft.network.chat.Component mode = UtopiaText.small(admin.online()
                    ? net.minecraft.network.chat.Component.m_237115_(
                            "utopia.tab.mode." + admin.mode().toLowerCase(java.util.Locale.ROOT))
                    : net.minecraft.network.chat.Component.m_237113_("-"));
            // Any online mode other than exactly "CREATIVE" gets the green colour.
            int color = !admin.online() ? 0xFF8A93A8
                    : "CREATIVE".equals(admin.mode()) ? 0xFFE5484D : 0xFF46A758;
            // Right-aligned by subtracting the text width from the box's inner right edge.
            UtopiaText.drawSmallCentered(g, font, mode,
                    x + w - 8 - font.m_92852_(mode), ry, 12, color);
            ry += 14;
        }
    }

    /**
     * 온/오프라인 상태 표시 — 작은 사각형과 문구. 켜짐=초록, 꺼짐=빨강.
     * 관리자 박스와 랭킹 탭이 같이 쓴다.
     */
    static void status(GuiGraphics g, Font font, boolean online, int x, int y, int h) {
        // The marker is a 3×3 square centred vertically; with h = 12 it covers y+5 to y+8, and the
        // label starts 6 pixels to its right.
        int color = online ? 0xFF46A758 : 0xFFE5484D;
        g.m_280509_(x, y + h / 2 - 1, x + 3, y + h / 2 + 2, color);
        UtopiaText.drawSmallCentered(g, font,
                UtopiaText.small(online ? "utopia.tab.online" : "utopia.tab.offline"), x + 6, y, h, color);
    }

    /**
     * index is zero-based, so the label shows index + 1; indices 0 to 2 get gold, silver and
     * bronze colours, and the rest are grey.
     */
    private static void row(GuiGraphics g, Minecraft mc, RankingPackets.Row entry, int index, int x, int y, int w, boolean me) {
        Font font = mc.f_91062_;
        // A translucent gold fill, ROW − 1 high, marks the local player's row.
        if (me) {
            g.m_280509_(x, y, x + w, y + ROW - 1, 0x30F2C94C);
        }
        int rankColor = index == 0 ? 0xFFF2C94C
                : index == 1 ? 0xFFC0C8D8
                : index == 2 ? 0xFFCD8B52
                : 0xFF8A93A8;
        UtopiaText.drawSmallCentered(g, font, net.minecraft.network.chat.Component.m_237113_(
                (index + 1) + "."), x + 2, y, ROW - 1, rankColor);
        PlayerFaceRenderer.m_280354_(g, SkinHeads.location(entry.uuid(), entry.name(), entry.skinValue(), entry.skinSig()),
                x + 20, y + 2, 8);
        // 상태(온/오프라인)의 자리를 먼저 잡고, 이름은 남는 폭까지만 잘라 그린다.
        int statusX = x + w - 48;
        UtopiaText.drawSmallCentered(g, font,
                UtopiaText.smallClipped(font,
                        net.minecraft.network.chat.Component.m_237113_(entry.name()), statusX - 4 - (x + 32)),
                x + 32, y, ROW - 1, me ? 0xFFF2C94C : 0xFFE8ECF5);
        status(g, font, entry.online(), statusX, y, ROW - 1);
    }
}
