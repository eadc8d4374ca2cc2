package kr.zallenex.mod.client.ui;

import kr.zallenex.core.money.MoneyText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * 인게임 UI 글꼴 도우미. 본문은 {@code utopia:ui}, 좁은 라벨은 {@code utopia:small},
 * 제목은 {@code utopia:title} 글꼴로 다시 스타일한다.
 *
 * {@link #ui(Component)} 는 컴포넌트를 UI 글꼴로 다시 스타일하고, 번역 키로 만들 때는
 * {@link #ui(String, Object...)} 를 쓴다.
 */
public final class UtopiaText {
    /** {@code utopia:ui} — 본문용 글꼴. */
    public static final ResourceLocation UI_FONT = new ResourceLocation("utopia", "ui");
    /** {@code utopia:title} — 제목 전용 글꼴. */
    public static final ResourceLocation TITLE_FONT = new ResourceLocation("utopia", "title");
    /** {@code utopia:small} — 좁은 라벨용 작은 글꼴. */
    public static final ResourceLocation SMALL_FONT = new ResourceLocation("utopia", "small");

    /** small 글리프 높이와 상단 오프셋(px). */
    public static final int SMALL_GLYPH_H = 7;
    /**
     * This is negative, so drawSmallCentered pushes small text 2 px down.
     */
    public static final int SMALL_GLYPH_TOP = -2;

    private UtopiaText() {}

    /** 컴포넌트를 {@code utopia:ui} 글꼴로 다시 스타일한 사본. */
    public static MutableComponent ui(Component c) {
        return c.m_6881_().m_130938_(s -> s.m_131150_(UI_FONT));
    }

    /** {@link #ui(Component)} 와 같지만 번역 키와 인자를 받는다. */
    public static MutableComponent ui(String key, Object... args) {
        return ui(Component.m_237110_(key, args));
    }

    // ── small 글꼴 ─────────────────────────────────────────────────────────────

    /** 컴포넌트를 {@code utopia:small} 글꼴로 다시 스타일한 사본. */
    public static MutableComponent small(Component c) {
        return c.m_6881_().m_130938_(s -> s.m_131150_(SMALL_FONT));
    }

    /** {@link #small(Component)} 의 번역 키 형식. */
    public static MutableComponent small(String key, Object... args) {
        return small(Component.m_237110_(key, args));
    }

    /**
     * small 글을 box 세로 중앙에 맞춰 그린다. 정수 픽셀 아래의 소수 오프셋은 pose 이동으로
     * 보정한다.
     */
    public static void drawSmallCentered(GuiGraphics g, Font font, Component text,
                                         int x, int boxY, int boxH, int color) {
        // Subtracting the negative top offset moves the glyph down. For example, boxY=10 and
        // boxH=16 give top = 10 + 4.5 + 2 = 16.5, so base is 16 and the pose shifts by 0.5.
        float top = boxY + (boxH - SMALL_GLYPH_H) / 2.0f - SMALL_GLYPH_TOP;
        // Use floor, not a cast, so a negative top still leaves a fraction in [0, 1) for the pose
        // shift.
        int base = (int) Math.floor(top);
        // Push and pop must stay paired, or the sub-pixel shift leaks into later draws.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, top - base, 0);
        g.m_280614_(font, small(text), x, base, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * width 에 맞춰 줄바꿈한 small 글을 그리고, 마지막 줄 아래의 y 좌표를 돌려준다.
     */
    public static int drawSmallWrapped(GuiGraphics g, Font font, Component text,
                                       int x, int y, int width, int color) {
        // The width is clamped to at least 10 px, so a zero or negative width still wraps instead
        // of failing.
        for (FormattedCharSequence line : font.m_92923_(small(text), Math.max(10, width))) {
            g.m_280649_(font, line, x, y, color, false);
            // The line advance is a fixed 9 px, not SMALL_GLYPH_H and not the font's line height.
            y += 9;
        }
        return y;
    }

    /** 넘치면 "…" 로 자른다. */
    public static MutableComponent smallClipped(Font font, Component text, int width) {
        MutableComponent full = small(text);
        if (font.m_92852_(full) <= width) return full;
        // Reserve the ellipsis width in the small font. If width is smaller than that, nothing is
        // kept and the result is only "…", which can be wider than width.
        String cut = font.m_92854_(full,
                Math.max(0, width - font.m_92852_(small(Component.m_237113_("…"))))).getString();
        // getString drops the original styling, so the clipped result carries only the small font.
        return small(Component.m_237113_(cut + "…"));
    }

    /** 현금 표시는 {@link MoneyText#grouped} 를 쓴다. */
    public static String money(long amount) {
        return MoneyText.grouped(amount);
    }

    /** 컴포넌트를 제목 글꼴({@code utopia:title})로 다시 스타일한 사본. */
    public static MutableComponent titleText(Component c) {
        return c.m_6881_().m_130938_(s -> s.m_131150_(TITLE_FONT));
    }

    /** {@link #titleText(Component)} 의 번역 키 형식. */
    public static MutableComponent title(String key, Object... args) {
        return Component.m_237110_(key, args).m_130938_(s -> s.m_131150_(TITLE_FONT));
    }
}
