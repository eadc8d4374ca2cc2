/*
 * Draws a small party overlay on the game HUD from the latest PartyHudPacket: one row per member
 * with head, name and a health bar, or an offline label. onData stores the member list and its
 * arrival time, members() hides it after 2 s without an update, and onLogout clears it. onRender
 * draws it at the configured position only when the config flag is on; draw is public so
 * PartyHudPlaceScreen can show the same box while it is being placed.
 */
package kr.zallenex.mod.client.party;

import java.util.List;

import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.SkinHeads;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.config.UtopiaClientConfig;
import kr.zallenex.mod.net.PartyHudPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PartyHud {

    /**
     * Fixed box width and per-member row height, shared with PartyHudPlaceScreen for hit testing
     * and clamping.
     */
    public static final int W = 104;
    public static final int ROW = 22;

    /**
     * Volatile because onData and the render handler may be called from different threads; the
     * list reference is swapped whole, never changed in place.
     */
    private static volatile List<PartyHudPacket.Member> members = List.of();
    // The member list is treated as stale after 2 s without a packet.
    private static volatile long lastData;

    private PartyHud() {
    }

    public static void onData(PartyHudPacket p) {
        members = p.members();
        lastData = System.currentTimeMillis();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        members = List.of();
    }

    public static List<PartyHudPacket.Member> members() {
        return System.currentTimeMillis() - lastData > 2000 ? List.of() : members;
    }

    /**
     * Box height for a member count, never shorter than one row: 2 members give 48 px, 0 give 26.
     */
    public static int height(int count) {
        return Math.max(1, count) * ROW + 4;
    }

    @SubscribeEvent
    public static void onRender(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        // Skips drawing while f_92062_ is set, and while the placement screen is open because that
        // screen draws its own preview.
        if (mc.f_91066_.f_92062_ || mc.f_91080_ instanceof PartyHudPlaceScreen) {
            return;
        }
        if (!UtopiaClientConfig.CLIENT.partyHudEnabled.get()) {
            return;
        }
        List<PartyHudPacket.Member> list = members();
        if (list.isEmpty()) {
            return;
        }
        draw(e.getGuiGraphics(), mc, list,
                UtopiaClientConfig.CLIENT.partyHudX.get(), UtopiaClientConfig.CLIENT.partyHudY.get());
    }

    public static void draw(GuiGraphics g, Minecraft mc, List<PartyHudPacket.Member> list, int x, int y) {
        int gw = g.m_280182_();
        int gh = g.m_280206_();
        // Clamps the position so the whole box stays on screen even if the stored coordinates came
        // from a larger window.
        x = Math.max(0, Math.min(gw - W, x));
        y = Math.max(0, Math.min(gh - height(list.size()), y));
        Panel.draw(g, x, y, W, height(list.size()));
        int ry = y + 3;
        for (PartyHudPacket.Member m : list) {
            PlayerFaceRenderer.m_280354_(g, SkinHeads.location(m.uuid(), m.name(), "", ""), x + 4, ry + 2, 12);
            g.m_280614_(mc.f_91062_, UtopiaText.small(Component.m_237113_(m.name())), x + 20, ry + 2,
                    m.online() ? 0xFFE8ECF5 : 0xFF8A93A8, false);
            int bx = x + 20;
            int bw = 78;
            int by = ry + 12;
            g.m_280509_(bx, by, bx + bw, by + 4, 0xFF2A1416);
            if (m.online()) {
                // Health fraction clamped to 0..1, with 0 when max health is not positive; example
                // 7 of 20 gives 0.35, a yellow bar 27 px long, while 16 of 20 gives 0.8, green and
                // 62 px.
                float ratio = m.maxHealth() <= 0 ? 0 : Math.max(0, Math.min(1, m.health() / m.maxHealth()));
                int color = ratio > 0.5f ? 0xFF46A758 : ratio > 0.25f ? 0xFFF2C94C : 0xFFE5484D;
                g.m_280509_(bx, by, bx + Math.round(bw * ratio), by + 4, color);
            } else {
                // Offline members get no health bar fill; the label is right-aligned 4 px from the
                // box edge.
                Component off = UtopiaText.small("utopia.party.hud.offline");
                g.m_280614_(mc.f_91062_, off, x + W - 4 - mc.f_91062_.m_92852_(off), ry + 2, 0xFF8A93A8, false);
            }
            ry += ROW;
        }
    }
}
