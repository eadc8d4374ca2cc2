/*
 * Shows the server's settings to an operator and sends each change back to the server. Settings
 * appear as category tabs on the left and a paged list of editable rows on the right. Settings
 * arrive through receive, which stores the SettingsData and calls m_232761_. m_7856_ then lays out
 * the panel, recreates the tab buttons, and builds a field and apply button for each visible row
 * from rows(). Until data arrives, m_7856_ sends a SettingsRequest and adds only the back and mode
 * buttons. Typed text survives rebuilds through drafts keyed by setting path, and the static
 * tabScroll and announceMode carry over to later instances.
 */
package kr.zallenex.mod.client.admin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.net.AdminPackets;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** OP 중앙 설정 화면 — 카테고리 탭 + 입력란 (적용 버튼으로 저장 요청). */
public class AdminSettingsScreen extends Screen implements ClientNet.DataReceiver {
    /**
     * PAD is the panel margin, TAB_W the tab button width and ROW the pixel height of one list
     * row. Layout and drawing both use these values, so widgets and drawn text line up.
     */
    private static final int PAD = 12, TAB_W = 62, ROW = 24;
    /**
     * Path of the synthetic reference-rate row; render draws that row's current value in the
     * highlight colour instead of grey.
     */
    private static final String REFERENCE = "bank.currentReference";
    private final Screen parent;
    private AdminPackets.SettingsData data;
    private String section = "bank";
    private int scroll;
    /**
     * Index of the first visible tab. It is static, so a new instance of the screen opens with the
     * tab window where the last one left it.
     */
    private static int tabScroll;
    /**
     * Set by wheel scrolling over the tabs so the next layout does not snap the window back to the
     * selected tab; m_7856_ clears it after one use.
     */
    private boolean tabScrolledByUser;
    private int tabVisible;
    private static final int TAB_ROW = 13;
    /**
     * Unapplied input keyed by setting path, put back into the new fields after each layout.
     */
    private final Map<String, String> drafts = new HashMap<>();
    private final List<UtopiaTextField> fields = new ArrayList<>();
    /** 설정 변경을 알리는 방식 — OP가 화면에서 고른다. */
    private static String announceMode = "NOTIFY";
    private Component message;
    private boolean messageOk;
    /**
     * Layout values computed by m_7856_ and reused by render and scrolling. They are the panel
     * position and size, the list column's x and width, the first row's y, and how many rows fit.
     */
    private int px, py, pw, ph, rx, rw, listTop, visible;

    public AdminSettingsScreen(Screen parent) {
        super(Component.m_237115_("utopia.settings.title"));
        this.parent = parent;
    }

    private java.util.List<AdminPackets.Category> tabs() {
        return data == null ? java.util.List.of() : data.categories();
    }

    /** 현재 섹션의 행 목록 — 그룹이 바뀔 때마다 제목 행을 끼워 넣는다. 은행 섹션에는
     *  기준 금리 행을, 지수 섹션에는 리베이스 행을 맨 앞에 둔다. */
    private List<AdminPackets.Row> rows() {
        List<AdminPackets.Row> l = new ArrayList<>();
        if (data == null) return l;
        if (section.equals("bank")) {
            l.add(header(section, Component.m_237115_("utopia.settings.group.now").getString()));
            l.add(new AdminPackets.Row(REFERENCE, "bank",
                    Component.m_237115_("utopia.settings.reference_label").getString(), "P",
                    data.percent(data.referenceBps()), "0", "100"));
        }
        // 지수 리베이스 행은 리베이스가 가능할 때만 보인다.
        if (section.equals("index") && data.canRebase()) {
            l.add(header(section, Component.m_237115_("utopia.settings.group.now").getString()));
            l.add(new AdminPackets.Row("market.indexRebase", "index",
                    Component.m_237115_("utopia.settings.rebase_label").getString(), "A",
                    Component.m_237115_("utopia.settings.rebase_now").getString(), "", ""));
        }
        String group = null;
        for (AdminPackets.Row r : data.rows()) {
            if (!r.section().equals(section)) continue;
            // Rows with an empty group get no header, and a header is added only when the group
            // differs from the last non-empty one. Rows in groups g1, g1, g2 give header g1, two
            // rows, header g2, one row.
            if (!r.group().isEmpty() && !r.group().equals(group)) {
                group = r.group();
                l.add(header(section, group));
            }
            l.add(r);
        }
        return l;
    }

    /** 도움말 팝업 — 이름은 강조색, 요약은 별개 줄, 그 아래에 라벨의 둘째 줄 이후 설명. */
    private static Component help(AdminPackets.Row r) {
        // The limit of 2 keeps any later newlines inside rest. A label "A\nB\nC" gives rest
        // "B\nC", while a one-line label gives an empty rest and no description block.
        String[] lines = r.label().split("\n", 2);
        String rest = lines.length > 1 ? lines[1] : "";
        return Component.m_237113_("§e" + r.title() + "§r"
                + (r.summary().isEmpty() ? "" : "\n§7" + r.summary() + "§r")
                + (rest.isEmpty() ? "" : "\n\n" + rest));
    }

    private static AdminPackets.Row header(String section, String group) {
        // Header rows carry an empty path and type "H"; m_7856_ gives them no widgets and render
        // draws them as a gold title with an underline.
        return new AdminPackets.Row("", section, group, group, "", group, "H", "", "", "");
    }

    @Override
    protected void m_7856_() {
        // 재구성 전에 입력 중이던 값을 경로별 초안으로 보관해 새 필드에 돌려준다.
        for (UtopiaTextField f : fields) drafts.put(f.m_6035_().getString(), f.m_94155_());
        fields.clear();
        pw = Panel.appWidth(this, Math.min(this.f_96543_ - 16, 400));
        ph = Panel.appHeight(this, Math.min(this.f_96544_ - 12, 236));
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;
        rx = px + PAD + TAB_W + 8;
        rw = px + pw - PAD - rx;
        // 은행 섹션은 현재 금리 한 줄만큼 더 아래에서 시작.
        listTop = py + 42 + (section.equals("bank") ? 14 : 0);
        // Example with a 236-pixel panel: the bank list starts 56 below the top, leaving (236 - 38
        // - 56) / 24 = 5 rows; other sections start at 42 and fit 6.
        visible = Math.max(1, (py + ph - 28 - 10 - listTop) / ROW);
        // 탭이 사이드바 높이를 넘으면 스크롤로 넘긴다.
        int tabTop = py + 42 + 8;
        int tabBottom = py + ph - 28 - 10 - 8;
        tabVisible = Math.max(1, (tabBottom - tabTop) / TAB_ROW);
        java.util.List<AdminPackets.Category> tabs = tabs();
        int selected = -1;
        for (int i = 0; i < tabs.size(); i++) if (tabs.get(i).id().equals(section)) selected = i;
        // 탭 스크롤을 범위 안으로 맞추고, 사용자가 직접 스크롤한 직후가 아니면
        // 선택된 탭이 보이도록 창을 옮긴다.
        tabScroll = Math.max(0, Math.min(tabScroll, tabs.size() - tabVisible));
        // Example: with 10 tabs, 6 visible, tabScroll 0 and tab 8 selected, the window moves to
        // min(8, 10 - 6) = 4 and shows tabs 4 to 9.
        if (selected >= 0 && (selected < tabScroll || selected >= tabScroll + tabVisible)
                && !tabScrolledByUser) {
            tabScroll = Math.max(0, Math.min(selected, tabs.size() - tabVisible));
        }
        tabScrolledByUser = false;
        for (int i = tabScroll; i < tabs.size() && i < tabScroll + tabVisible; i++) {
            String s = tabs.get(i).id();
            UtopiaButton tab = this.m_142416_(new UtopiaButton(px + PAD, tabTop + (i - tabScroll) * TAB_ROW, TAB_W, 12,
                    Component.m_237113_(tabs.get(i).title()), () -> {
                        section = s;
                        scroll = 0;
                        message = null;
                        this.m_232761_();
                    }));
            // The current section's tab is disabled, so it stands out as selected and cannot be
            // clicked again.
            tab.f_93623_ = !s.equals(section);
        }

        this.m_142416_(new UtopiaButton(px + PAD, py + ph - PAD - 16, 50, 16,
                Component.m_237115_("utopia.button.back"), this::m_7379_));
        // 알림 방식 토글 — 이 화면에서 보내는 모든 설정 변경에 적용된다.
        UtopiaButton modeBtn = this.m_142416_(new UtopiaButton(px + pw - PAD - 96, py + ph - PAD - 16, 96, 16,
                Component.m_237115_("utopia.settings.mode." + announceMode), () -> {
                    // Cycles NOTIFY, TITLE, BOTH; any other value falls back to NOTIFY.
                    announceMode = switch (announceMode) {
                        case "NOTIFY" -> "TITLE";
                        case "TITLE" -> "BOTH";
                        default -> "NOTIFY";
                    };
                    this.m_232761_();
                }));
        modeBtn.m_257544_(Tooltip.m_257550_(
                Component.m_237115_("utopia.settings.mode.tip")));

        if (data == null) {
            // This is sent on every layout while no data has arrived. The reply reaches receive,
            // which runs the full layout.
            UtopiaNet.sendToServer(new AdminPackets.SettingsRequest());
            return;
        }
        // 데이터가 바뀌어 줄 수가 달라져도 스크롤이 범위를 넘지 않게 맞춘다.
        List<AdminPackets.Row> rows = rows();
        // The wheel handler only keeps scroll at zero or above, so this clamp also supplies the
        // upper bound.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visible));
        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            AdminPackets.Row r = rows.get(scroll + i);
            int y = listTop + i * ROW;
            // The field sits left of the apply button: 70 pixels of field, a 4-pixel gap and the
            // 34-pixel button end at the list column's right edge.
            int fx = rx + rw - 34 - 4 - 70;
            // 제목 행에는 위젯이 없다.
            if (r.type().equals("H")) continue;
            // 글자 설정은 별도 편집 화면에서 고친다.
            if (r.type().equals("S")) {
                // The callback reads announceMode when the text screen returns a value, so a later
                // mode change on this screen still applies.
                this.m_142416_(new UtopiaButton(fx, y + 4, 108, 16,
                        Component.m_237115_("utopia.settings.edit_text"),
                        () -> f_96541_.m_91152_(new SettingTextScreen(this, r,
                                value -> UtopiaNet.sendToServer(
                                        new AdminPackets.Set(r.path(), value, announceMode))))));
                continue;
            }
            UtopiaTextField f = this.m_142416_(new UtopiaTextField(this.f_96547_, fx, y + 4, 70, 16)
                    .placeholder(Component.m_237113_(hint(r))));
            // This path, stored as the field's message, is the key drafts are saved under before
            // each layout.
            f.m_93666_(Component.m_237113_(r.path()));
            f.m_94199_(r.type().equals("S") ? 200 : 24);
            f.m_94144_(drafts.getOrDefault(r.path(), ""));
            fields.add(f);
            UtopiaButton apply = this.m_142416_(new UtopiaButton(rx + rw - 34, y + 4, 34, 16,
                    Component.m_237115_("utopia.settings.apply"), () -> {
                        // Blank input is ignored rather than sent.
                        if (f.m_94155_().isBlank()) return;
                        drafts.remove(r.path());
                        UtopiaNet.sendToServer(new AdminPackets.Set(r.path(), f.m_94155_(), announceMode));
                    }));
            // 적용 버튼 툴팁에 도움말과 허용 범위를 보여 준다.
            apply.m_257544_(Tooltip.m_257550_(help(r)
                    .m_6881_().m_130946_("\n\n").m_7220_(Component.m_237110_("utopia.settings.range",
                            r.min().isEmpty() ? "-" : shown(r, r.min()), r.max().isEmpty() ? "-" : shown(r, r.max())))));
        }
    }

    /** 범위 값을 표시 단위에 맞춘다 — D는 비율을 퍼센트로 바꾸고, P는 % 기호만 붙인다. */
    private static String shown(AdminPackets.Row r, String raw) {
        if (r.type().equals("D")) {
            try {
                // Ratio rows: "0.05" becomes 5% and "0.125" becomes 12.5%; a value that is not a
                // number is shown unchanged.
                return new java.math.BigDecimal(raw).movePointRight(2).stripTrailingZeros()
                        .toPlainString() + "%";
            } catch (NumberFormatException e) {
                return raw;
            }
        }
        return r.type().equals("P") ? raw + "%" : raw;
    }

    private static String hint(AdminPackets.Row r) {
        return switch (r.type()) {
            case "B" -> "true / false";
            case "A" -> "확인";
            case "P", "D" -> "% (예: 5)";
            case "S" -> "글자";
            default -> "숫자";
        };
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof AdminPackets.SettingsData d) {
            data = d;
            this.m_232761_();
        } else if (packet instanceof CashPackets.Result r) {
            // Keys ending in saved or published count as success and show in green; every other
            // result shows in red.
            messageOk = r.key().endsWith("saved") || r.key().endsWith("published");
            message = Component.m_237115_(r.key());
        }
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // 탭 영역에서는 탭 목록을, 오른쪽에서는 행 목록을 스크롤한다.
        if (x >= px && x < rx - 4 && tabs().size() > tabVisible) {
            // A positive wheel delta moves the window up one tab, clamped to 0 through tabs.size()
            // - tabVisible.
            tabScroll = (int) Math.max(0, Math.min(tabs().size() - tabVisible, tabScroll - Math.signum(delta)));
            tabScrolledByUser = true;
            this.m_232761_();
            return true;
        }
        if (x >= rx) {
            // Moves one row per wheel notch; the next layout applies the upper bound.
            scroll = (int) Math.max(0, scroll - Math.signum(delta));
            this.m_232761_();
            return true;
        }
        return super.m_6050_(x, y, delta);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, this.f_96547_, UtopiaText.title("utopia.settings.title"), px, py, pw);
        net.minecraft.network.chat.Component sub = UtopiaText.small("utopia.settings.subtitle");
        g.m_280614_(this.f_96547_, sub, px + pw - PAD - this.f_96547_.m_92852_(sub), py + PAD + 6, 0xFF8A93A8, false);
        // Vertical divider between the tab column and the row list.
        g.m_280509_(rx - 5, py + 42, rx - 4, py + ph - 28 - 10, 0xFF2E3A5C);
        // Each arrow appears only when tabs are hidden above or below the window.
        if (tabScroll > 0) g.m_280653_(this.f_96547_, Component.m_237113_("▲"), px + PAD + TAB_W / 2, py + 42 - 1, 0xFFF2C94C);
        if (tabScroll + tabVisible < tabs().size())
            g.m_280653_(this.f_96547_, Component.m_237113_("▼"), px + PAD + TAB_W / 2, py + 42 + 8 + tabVisible * TAB_ROW, 0xFFF2C94C);

        if (data == null) {
            g.m_280614_(this.f_96547_, UtopiaText.small("utopia.picker.loading"), rx, listTop + 4, 0xFF8A93A8, false);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }
        if (section.equals("bank")) {
            // 은행 섹션 위에 현재 금리 묶음을 한 줄로 보여 준다.
            g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_,
                    Component.m_237110_("utopia.settings.rates_now",
                            data.percent(data.referenceBps()), data.termDailyPercent(),
                            data.percent(data.loanBps()), data.percent(data.transferFeeBps())), rw),
                    rx, py + 42 + 1, 0xFFF2C94C, false);
        }

        List<AdminPackets.Row> rows = rows();
        int fx = rx + rw - 34 - 4 - 70;
        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            AdminPackets.Row r = rows.get(scroll + i);
            int y = listTop + i * ROW;
            if (r.type().equals("H")) {
                g.m_280614_(this.f_96547_, UtopiaText.ui(Component.m_237113_(r.title())), rx, y + 10, 0xFFF2C94C, false);
                g.m_280509_(rx, y + ROW - 3, rx + rw, y + ROW - 2, 0x60F2C94C);
                continue;
            }
            // Every second visible row gets a faint stripe; header rows leave the loop earlier and
            // stay unstriped.
            if (i % 2 == 1) g.m_280509_(rx - 2, y, rx + rw + 2, y + ROW, 0x14FFFFFF);
            g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_, Component.m_237113_(r.title()), fx - 8 - rx), rx, y + 4, 0xFFE8ECF5, false);
            Component now = Component.m_237110_("utopia.settings.now", r.value());
            if (!r.summary().isEmpty()) now = now.m_6881_().m_7220_(Component.m_237113_(" · " + r.summary()));
            g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_, now, fx - 8 - rx), rx, y + 14,
                    r.path().equals(REFERENCE) ? 0xFFF2C94C : 0xFF8A93A8, false);
            // 이름 영역에 마우스가 있으면 도움말 툴팁을 띄운다.
            if (mouseX >= rx && mouseX < fx - 8 && mouseY >= y && mouseY < y + ROW) {
                this.m_257404_(help(r));
            }
        }
        // Example: 12 rows, 5 visible and scroll 0 pass 1, 5 and 12 to the format.
        if (rows.size() > visible) {
            Component more = UtopiaText.small(Component.m_237110_(
                    "utopia.settings.scroll",
                    scroll + 1, Math.min(rows.size(), scroll + visible), rows.size()));
            g.m_280614_(this.f_96547_, more, rx + rw - this.f_96547_.m_92852_(more), py + ph - 28 - 10 + 2, 0xFF8A93A8, false);
        }

        // The result text is centred just right of the back button.
        if (message != null) UtopiaText.drawSmallCentered(g, this.f_96547_, message, px + PAD + 58,
                py + ph - PAD - 16, 16, messageOk ? 0xFF46A758 : 0xFFE5484D);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_280273_(GuiGraphics g) {
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
