/*
 * Draws a small HUD panel in the top-left corner listing one line from each supplier registered in
 * OverlayLines. registerDefaults adds the built-in lines for balance, unread count, land and
 * active quests. onRegister adds the draw callback, and on each frame that callback takes a fresh
 * snapshot of the lines from OverlayLines.current(). The panel is drawn only while no screen is
 * open, the f_92062_ option flag is off, and the info key is held.
 */
package kr.zallenex.mod.client.overlay;

import java.util.List;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ClientState;
import kr.zallenex.mod.client.UtopiaKeys;
import kr.zallenex.mod.client.land.ClientLand;
import kr.zallenex.mod.client.market.ClientMarket;
import kr.zallenex.mod.client.notify.ClientNotifications;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.UtopiaText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 정보 HUD 오버레이. 화면이 열려 있지 않고 GUI가 숨겨지지 않았을 때, 정보 키를 누르고 있는 동안
 * 현재 줄들을 왼쪽 위 패널로 띄운다. 기본 줄은 {@link #registerDefaults}로 채우고,
 * 다른 코드는 {@link OverlayLines#register}로 추가.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class InfoOverlay {

    /**
     * Holds only static members and is not instantiated.
     */
    private InfoOverlay() {
    }

    /**
     * Each call appends the four suppliers again, so calling it twice shows every default line
     * twice. A supplier that returns null hides its line: balance is hidden while negative and
     * quests while zero, but the unread line is always included.
     */
    public static void registerDefaults() {
        OverlayLines.register(() -> ClientState.balance() < 0 ? null :
                Component.m_237110_("utopia.overlay.balance", MoneyText.grouped(ClientState.balance())));
        OverlayLines.register(() -> Component.m_237110_("utopia.overlay.unread", ClientNotifications.unread()));
        OverlayLines.register(ClientLand::hereLine);
        OverlayLines.register(() -> ClientMarket.activeQuests() > 0
                ? Component.m_237110_("utopia.overlay.quests", ClientMarket.activeQuests()) : null);
    }

    @SubscribeEvent
    public static void onRegister(RegisterGuiOverlaysEvent e) {
        // Registered above all other layers under the id "info".
        e.registerAboveAll("info", (gui, g, partialTick, screenW, screenH) -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91080_ != null || mc.f_91066_.f_92062_ || !UtopiaKeys.INFO_OVERLAY.m_90857_()) return;
            Font font = mc.f_91062_;
            List<Component> lines = OverlayLines.current();
            // The panel width fits the widest of the title and the current lines, each measured in
            // the same style it is drawn with.
            int w = font.m_92852_(UtopiaText.title("utopia.overlay.title"));
            for (Component l : lines) w = Math.max(w, font.m_92852_(UtopiaText.ui(l)));
            int x = 8, y = 8;
            // Height is a 24 px header, 12 px per line and 6 px of bottom padding; for example, 3
            // lines give 66 px, and the width adds 10 px of padding on each side.
            Panel.draw(g, x, y, w + 20, 24 + lines.size() * 12 + 6);
            g.m_280614_(font, UtopiaText.title("utopia.overlay.title"), x + 10, y + 7, 0xFFF2C94C, false);
            int ly = y + 24;
            for (Component l : lines) {
                g.m_280614_(font, UtopiaText.ui(l), x + 10, ly + 2, 0xFFE8ECF5, false);
                ly += 12;
            }
        });
    }
}
