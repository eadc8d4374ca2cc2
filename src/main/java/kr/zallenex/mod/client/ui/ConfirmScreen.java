/*
 * Asks the user to confirm an action in a modal panel. The cancel button and m_7379_ return to
 * parent, while the confirm button and both Enter keys call confirm(). confirm() restores parent
 * first and only then runs onConfirm. m_7856_ sizes the panel from the widest of the title and
 * lines and places both buttons along the bottom. m_88315_ draws the backdrop, panel, header and
 * lines, and then the buttons.
 */
package kr.zallenex.mod.client.ui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 확인창. 취소/확인 버튼 두 개를 두고, Enter 키로도 확인한다.
 */
public class ConfirmScreen extends Screen {

    private static final int PAD = 12;
    private static final int LINE = 13;

    private final Screen parent;
    private final List<Component> lines;
    private final Component confirmLabel;
    private final Runnable onConfirm;

    private int panelX, panelY, panelW, panelH;

    public ConfirmScreen(Screen parent, Component title, List<Component> lines,
                         Component confirmLabel, Runnable onConfirm) {
        super(title);
        this.parent = parent;
        this.lines = lines;
        this.confirmLabel = confirmLabel;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void m_7856_() {
        int textW = f_96547_.m_92852_(UtopiaText.titleText(m_96636_()));
        for (Component l : lines) textW = Math.max(textW, f_96547_.m_92852_(UtopiaText.ui(l)));
        // Example: the widest text is 250 gives max(200, 250+32) = 282, capped at f_96543_ - 20.
        // Lines are not wrapped, so the width follows the longest one.
        panelW = Math.min(f_96543_ - 20, Math.max(200, textW + PAD * 2 + 8));
        // Each line takes 17 px, the same step used when drawing. Example: 3 lines give
        // 42+51+10+28 = 131.
        panelH = Panel.HEADER + lines.size() * 17 + Panel.GAP + Panel.FOOTER;
        panelX = (f_96543_ - panelW) / 2;
        panelY = (f_96544_ - panelH) / 2;

        int by = panelY + panelH - PAD - 16;
        m_142416_(new UtopiaButton(panelX + PAD, by, 70, 16,
            Component.m_237115_("utopia.button.cancel"), this::m_7379_));
        // Confirm is aligned to the right edge, and cancel to the left at PAD.
        m_142416_(new UtopiaButton(panelX + panelW - PAD - 70, by, 70, 16,
            confirmLabel, this::confirm));
    }

    /** 확인: 부모 화면으로 복귀한 뒤 동작을 실행한다(동작이 새 화면을 열 수 있도록). */
    private void confirm() {
        f_96541_.m_91152_(parent);
        // Runs after the screen switch. Otherwise, a screen that onConfirm opens would be replaced
        // by parent right away.
        onConfirm.run();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 257 = Enter, 335 = 숫자패드 Enter
        if (keyCode == 257 || keyCode == 335) {
            confirm();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g, 0xA005080F);

        Panel.draw(g, panelX, panelY, panelW, panelH);
        Panel.header(g, f_96547_, UtopiaText.titleText(m_96636_()).m_6881_(),
            panelX, panelY, panelW);

        int y = panelY + Panel.HEADER;
        for (Component l : lines) {
            g.m_280614_(f_96547_, UtopiaText.ui(l), panelX + PAD + 2, y, 0xFFE8ECF5, false);
            // This 17 px step must match the per-line height used for panelH.
            y += 17;
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);   // 버튼들
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }
}
