/*
 * Shows a message in a modal panel over a parent screen, with a single OK button. m_7856_ sizes
 * the panel from the widest of the title and message, wraps the message to that width and keeps
 * only the lines that fit vertically. m_88315_ then draws the parent, a dark overlay, the panel,
 * the title and the kept lines. The OK button and both Enter keys all go through m_7379_, which
 * hands the screen back to parent.
 */
package kr.zallenex.mod.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** 메시지 알림창 — ConfirmScreen과 같은 패널 생김새(제목 색은 호출부가 정함), 버튼은 "확인" 하나. */
public class AlertScreen extends Screen {

    private static final int PAD = 12;
    /**
     * Vertical step per wrapped line; it sets both the panel height and how many lines fit.
     */
    private static final int LINE = 11;
    // 패널 폭을 정할 때 글자 폭은 이 값까지만 센다(긴 줄은 감싼다).
    private static final int MAX_W = 300;

    private final Screen parent;
    private final List<Component> lines;
    private final int titleColor;
    /**
     * Starts empty, so drawing before m_7856_ has run shows no message text.
     */
    private List<FormattedCharSequence> wrapped = List.of();

    private int panelX, panelY, panelW, panelH;

    public AlertScreen(Screen parent, Component title, List<Component> lines, int titleColor) {
        super(title);
        this.parent = parent;
        this.lines = lines;
        this.titleColor = titleColor;
    }

    @Override
    protected void m_7856_() {
        int textW = f_96547_.m_92852_(UtopiaText.titleText(m_96636_()));
        for (Component l : lines) textW = Math.max(textW, f_96547_.m_92852_(UtopiaText.ui(l)));
        // Example: the widest text is 150 gives max(200, 150+24+8) = 200. The widest text is 400
        // is first cut to MAX_W, giving 300+32 = 332. Either result is then capped at f_96543_ -
        // 20.
        panelW = Math.min(f_96543_ - 20, Math.max(200, Math.min(MAX_W, textW) + PAD * 2 + 8));

        // 메시지는 폭에 맞춰 감싸고, 창에 들어갈 만큼만 보여 준다(안 잘리게).
        List<FormattedCharSequence> out = new ArrayList<>();
        // Wrap width stays 4 px inside the text area, which starts at PAD+2 when drawn.
        for (Component l : lines) out.addAll(f_96547_.m_92923_(UtopiaText.ui(l), panelW - PAD * 2 - 4));
        // Example: f_96544_ = 240 gives (240-20-42-10-28)/11 = 12 lines. Math.max keeps at least
        // one line on a very short screen.
        int maxLines = Math.max(1, (f_96544_ - 20 - Panel.HEADER - Panel.GAP - Panel.FOOTER) / LINE);
        // Lines past maxLines are dropped, so panelH below can never exceed what the screen can
        // hold.
        wrapped = out.size() > maxLines ? out.subList(0, maxLines) : out;

        panelH = Panel.HEADER + wrapped.size() * LINE + Panel.GAP + Panel.FOOTER;
        panelX = (f_96543_ - panelW) / 2;
        panelY = (f_96544_ - panelH) / 2;

        // The button sits PAD+16 above the panel bottom and is centred on the 70 px width.
        int by = panelY + panelH - PAD - 16;
        m_142416_(new UtopiaButton(panelX + (panelW - 70) / 2, by, 70, 16,
            Component.m_237115_("utopia.button.ok"), this::m_7379_));
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 257 = Enter, 335 = 숫자패드 Enter
        if (keyCode == 257 || keyCode == 335) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The parent is drawn first with mouse (-1,-1), a point its widgets are not placed at, so
        // none of them draws as hovered.
        if (parent != null) parent.m_88315_(g, -1, -1, partialTick);
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 500);
        // A translucent black fill over the whole area dims the parent behind the panel.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x90000000);

        Panel.draw(g, panelX, panelY, panelW, panelH);
        g.m_280614_(f_96547_, UtopiaText.titleText(m_96636_()),
            panelX + PAD, panelY + PAD + 6, titleColor, false);

        int y = panelY + Panel.HEADER;
        for (FormattedCharSequence l : wrapped) {
            g.m_280649_(f_96547_, l, panelX + PAD + 2, y, 0xFFE8ECF5, false);
            y += LINE;
        }
        // Super draws the OK button last, so it stays on top of the text.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280168_().m_85849_();
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        // 배경은 m_88315_에서 직접 그린다
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
