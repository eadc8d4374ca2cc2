/*
 * Shows a scrollable two-column help list. It holds the key bindings from the utopia category, a
 * hub-letter hint, the user commands and, for admins only, the admin command. The rows are rebuilt
 * on every layout pass. The draw pass shows the slice starting at scroll, and the wheel handler
 * moves that slice one row at a time.
 */
package kr.zallenex.mod.client.hub;

import java.util.ArrayList;
import java.util.List;

import kr.zallenex.mod.client.ClientState;
import kr.zallenex.mod.client.ui.KeyLabels;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 도움말 앱 — 키 안내와 명령어 표를 한 화면에 담고, ESC 한 번에 이전 화면으로 돌아온다.
 * 내용은 열 때마다 현재 키 바인딩과 권한에서 읽으므로 설정에서 바꾼 글쇠가 곧바로 반영된다.
 */
public class HelpAppScreen extends Screen {
    private static final int PAD = 12;
    private static final int LINE = 12;

    /** 명령 표의 값은 번역 키가 아니라 명령 이름 자체다. */
    private static final List<String> USER_COMMANDS = List.of("도움말", "허브", "단축키");

    private final Screen parent;
    private int panelX, panelY, panelW, panelH;

    /**
     * One list line: the left label, the right value drawn right-aligned, and whether it is a
     * header, which is drawn in the highlight color without indent.
     */
    private record Row(Component left, Component right, boolean header) {
    }

    private final List<Row> rows = new ArrayList<>();
    /**
     * Index of the first drawn row, kept between 0 and the row count minus the visible rows.
     */
    private int scroll;

    public HelpAppScreen(Screen parent) {
        super(Component.m_237115_("utopia.help.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Clearing first stops a layout rebuild from appending every row a second time.
        rows.clear();
        rows.add(new Row(UtopiaText.ui("utopia.help.keys"), Component.m_237119_(), true));
        for (KeyMapping mapping : f_96541_.f_91066_.f_92059_) {
            // Only mappings whose m_90858_ equals key.categories.utopia are listed, in the order
            // the options array holds them.
            if ("key.categories.utopia".equals(mapping.m_90858_())) {
                rows.add(new Row(UtopiaText.ui(mapping.m_90860_()),
                        UtopiaText.ui(KeyLabels.of(mapping)), false));
            }
        }
        rows.add(new Row(UtopiaText.ui("utopia.help.in_hub"),
                UtopiaText.ui("utopia.help.in_hub.letters"), false));
        // A blank row separates the key section from the command section.
        rows.add(new Row(Component.m_237119_(), Component.m_237119_(), false));
        rows.add(new Row(UtopiaText.ui("utopia.help.commands"), Component.m_237119_(), true));
        for (String command : USER_COMMANDS) {
            // The description key is built from the command name itself; for example /허브 reads
            // utopia.help.허브.
            rows.add(new Row(UtopiaText.ui(Component.m_237113_("/" + command)),
                    UtopiaText.ui("utopia.help." + command), false));
        }
        if (ClientState.isAdmin()) {
            rows.add(new Row(UtopiaText.ui(Component.m_237113_("/관리")),
                    UtopiaText.ui("utopia.help.관리"), false));
        }
        // 화면 높이에 맞춰 패널 안에서 스크롤한다.
        this.panelW = Panel.appWidth(this, Math.min(this.f_96543_ - 20, 260));
        // The panel fits all rows or the screen height minus 20, whichever is smaller; with 10
        // rows the wanted height is 12+14+120+36+12 = 194.
        this.panelH = Panel.appHeight(this, Math.min(this.f_96544_ - 20,
                PAD + 14 + rows.size() * LINE + 36 + PAD));
        // Rows that fit equal the panel height minus 62, divided by 12; a 194-high panel gives 11.
        int visible = (panelH - PAD - 18 - PAD - 20) / LINE;
        // Clamps scroll again after a resize so the list is not left scrolled past its end.
        scroll = Math.min(scroll, Math.max(0, rows.size() - visible));
        this.panelX = (this.f_96543_ - panelW) / 2;
        this.panelY = (this.f_96544_ - panelH) / 2;
        this.m_142416_(new UtopiaButton(panelX + PAD, panelY + panelH - PAD - 16, 60, 16,
                Component.m_237115_("utopia.button.back"), this::m_7379_));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, panelX, panelY, panelW, panelH);
        g.m_280614_(this.f_96547_, UtopiaText.title("utopia.help.title"), panelX + PAD, panelY + PAD,
                0xFFF2C94C, false);
        int y = panelY + PAD + 18;
        int visible = Math.max(0, (panelH - PAD - 18 - PAD - 20) / LINE);
        // The 0 floor on visible keeps the count from going negative on a very small panel, and
        // the loop also stops at the last row.
        for (int i = scroll; i < rows.size() && i < scroll + visible; i++) {
            Row row = rows.get(i);
            int color = row.header() ? 0xFFF2C94C : 0xFFE8ECF5;
            g.m_280614_(this.f_96547_, row.left(), panelX + PAD + (row.header() ? 0 : 6), y, color, false);
            int rw = this.f_96547_.m_92852_(row.right());
            g.m_280614_(this.f_96547_, row.right(), panelX + panelW - PAD - rw, y,
                    0xFF8A93A8, false);
            y += LINE;
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        int visible = Math.max(0, (panelH - PAD - 18 - PAD - 20) / LINE);
        // A positive delta moves up one row and a negative one moves down one, whatever its size.
        // The result is clamped to the valid range, and the event is always reported as handled.
        scroll = Math.max(0, Math.min(Math.max(0, rows.size() - visible), scroll - (int) Math.signum(delta)));
        return true;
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
