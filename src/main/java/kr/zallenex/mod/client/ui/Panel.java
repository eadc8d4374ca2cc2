package kr.zallenex.mod.client.ui;

import kr.zallenex.mod.client.ClientEvents;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 패널 공통 크롬 — 여러 화면이 같이 쓰는 외형을 한곳에 모은다.
 */
public final class Panel {

    /** 패널 내부 표준 여백. */
    public static final int PAD = 12;
    /** 제목 줄이 있는 화면의 본문 시작 높이. */
    public static final int HEADER = 42;
    /** 패널 하단 버튼 줄 꼬리 높이. */
    public static final int FOOTER = 28;
    /** 본문과 버튼 줄 사이 간격. */
    public static final int GAP = 10;

    private Panel() {}

    /** 폭 — 태블릿 앱 안에서는 화면 전체, 밖에서는 normal. */
    public static int appWidth(Screen screen, int normal) {
        return ClientEvents.isTabletApp(screen) ? screen.f_96543_ : normal;
    }

    /** 높이 — appWidth와 짝. */
    public static int appHeight(Screen screen, int normal) {
        return ClientEvents.isTabletApp(screen) ? screen.f_96544_ : normal;
    }

    /** 기본 패널 스프라이트로 판을 그린다. */
    public static void draw(GuiGraphics g, int x, int y, int w, int h) {
        draw(g, UtopiaTheme.PANEL_SPRITE, x, y, w, h);
    }

    /** 지정한 스프라이트를 슬라이스로 늘려 판을 그린다. */
    public static void draw(GuiGraphics g, UtopiaTheme.Sprite s, int x, int y, int w, int h) {
        g.m_280260_(UtopiaTheme.ATLAS, x, y, w, h, s.slice(), s.w(), s.h(), s.u(), s.v());
    }

    /** 제목 줄 — 텍스트 + 구분선. x에 PAD를 스스로 더한다 — 호출부엔 패널 모서리만 넘긴다. */
    public static void header(GuiGraphics g, Font font, Component title, int x, int y, int w) {
        // The title is inset PAD + 2 like body text in the screens that use this.
        g.m_280614_(font, title, x + PAD + 2, y + PAD + 2, 0xFFF2C94C, false);
        // A 1 px divider 33 px below the top, under the title and above the HEADER 42 body start.
        g.m_280509_(x + PAD, y + PAD + 21, x + w - PAD, y + PAD + 22, 0xFF2E3A5C);
    }

    /**
     * 내용 높이 -> 패널 높이(화면 높이 - 16을 넘지 않음).
     */
    public static int fit(int screenHeight, int contentHeight) {
        // Screen 240 and content 100 give min(224, 42 + 100 + 10 + 28) = 180. When clipped, the
        // content itself is not shrunk.
        return Math.min(screenHeight - 16, HEADER + contentHeight + GAP + FOOTER);
    }

    /** 로고 스프라이트를 그린다. */
    public static void logo(GuiGraphics g, int x, int y) {
        sprite(g, UtopiaTheme.LOGO_SPRITE, x, y);
    }

    /** 아틀라스 스프라이트를 원래 크기 그대로 붙인다(슬라이스 없음). */
    public static void sprite(GuiGraphics g, UtopiaTheme.Sprite s, int x, int y) {
        g.m_280218_(UtopiaTheme.ATLAS, x, y, s.u(), s.v(), s.w(), s.h());
    }
}
