package kr.zallenex.mod.client.ui;

import kr.zallenex.mod.client.ClientEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.ModList;

/**
 * 화면 뒤 공통 배경 — 월드가 있고 {@code blur} 모드가 로드돼 있으면 블러 배경을,
 * 아니면 반투명 색을 화면 전체에 채운다.
 */
public final class ScreenBackdrop {

    /** 모드 공용 기본 배경 색 */
    private static final int THEMED_TINT = 0x9005080F;

    private ScreenBackdrop() {
    }

    public static void draw(Screen screen, GuiGraphics graphics) {
        draw(screen, graphics, THEMED_TINT);
    }

    public static void draw(Screen screen, GuiGraphics graphics, int fallbackTint) {
        // 타블릿 앱 화면에는 공통 배경을 그리지 않는다.
        if (ClientEvents.isTabletApp(screen)) {
            return;
        }

        // Uses the screen's own background only while a world is loaded and the blur mod is
        // present.
        if (Minecraft.m_91087_().f_91073_ != null
                && ModList.get().isLoaded("blur")) {
            screen.m_280273_(graphics);
        } else {
            // The tint is ARGB and fills the whole screen.
            graphics.m_280509_(0, 0, screen.f_96543_, screen.f_96544_, fallbackTint);
        }
    }
}
