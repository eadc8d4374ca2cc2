/*
 * Edits one AdminPackets.Row value in a multi-line text area and passes the result to the save
 * callback, which is left to decide what happens to it. The area starts from the row's raw value,
 * and the save button turns each newline into '|' and strips outer whitespace before calling save.
 * It then goes back to the parent through m_7379_. The header uses the row label's first line, and
 * the subtitle uses its second line or, without one, the setting path.
 */
package kr.zallenex.mod.client.admin;

import java.util.function.Consumer;

import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextArea;
import kr.zallenex.mod.net.AdminPackets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** 긴 문자열 설정 전용 에디터 — 여러 줄로 편집하고 저장할 때 개행을 '|'로 바꾼다. */
final class SettingTextScreen extends Screen {
    private static final int PAD = 12;
    private final Screen parent;
    private final AdminPackets.Row row;
    /**
     * Receives the single-line, pipe-joined value; it is called once for each press of the save
     * button.
     */
    private final Consumer<String> save;
    private UtopiaTextArea area;
    private int px, py, pw, ph;

    SettingTextScreen(Screen parent, AdminPackets.Row row, Consumer<String> save) {
        super(Component.m_237115_("utopia.settings.text.title"));
        this.parent = parent;
        this.row = row;
        this.save = save;
    }

    @Override
    protected void m_7856_() {
        pw = Panel.appWidth(this, Math.min(this.f_96543_ - 20, 380));
        ph = Panel.appHeight(this, Math.min(this.f_96544_ - 20, 220));
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;
        // 재빌드(resize) 시 타이핑 중이던 값은 유지한다(area 가 그대로 있으면 거기서 읽음).
        String keep = area == null ? row.value() : area.getValue();
        // The area's height is ph - 102, leaving room for the header, the subtitle and hint lines
        // and the button row; with ph 220 it is 118 px.
        area = m_142416_(new UtopiaTextArea(this.f_96547_, px + PAD, py + 42 + 26, pw - PAD * 2, ph - 42 - 26 - 28 - 6,
                Component.m_237113_(row.path())));
        // The character cap is set before the kept text is written back into the area.
        area.setCharacterLimit(1900);
        area.setValue(keep);
        m_7522_(area);
        area.m_93692_(true);

        int by = py + ph - PAD - 16;
        m_142416_(new UtopiaButton(px + PAD, by, 50, 16, Component.m_237115_("utopia.button.back"), this::m_7379_));
        m_142416_(new UtopiaButton(px + pw - PAD - 70, by, 70, 16, Component.m_237115_("utopia.settings.text.save"), () -> {
            // 값은 파이프 리스트(`A|B`)다 — 개행은 저장 시 '|'로 바꿔 한 필드에 담는다.
            save.accept(area.getValue().replace("\n", "|").strip());
            m_7379_();
        }));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float delta) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        // label 의 첫 줄은 제목, 둘째 줄(없으면 경로)은 부가 설명.
        String[] lines = row.label().split("\n");
        Panel.header(g, this.f_96547_, UtopiaText.titleText(Component.m_237113_(lines[0])), px, py, pw);
        Component sub = Component.m_237113_(row.label().contains("\n") ? lines[1] : row.path());
        g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_, sub, pw - PAD * 2), px + PAD, py + 42 + 2, 0xFF8A93A8, false);
        g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_,
                Component.m_237113_("Enter = 줄바꿈(저장할 때 '|'로 바뀜) · & 색 코드 · {online} 등"), pw - PAD * 2),
                px + PAD, py + 42 + 13, 0xFF8A93A8, false);
        super.m_88315_(g, mouseX, mouseY, delta);
    }

    @Override
    public void m_280273_(GuiGraphics g) {
    }

    @Override
    public void m_7379_() {
        // Shared by the back button and the save button; the save button calls save first, so the
        // parent is shown only after the callback has run.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
