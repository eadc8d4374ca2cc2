/*
 * Lets the player pick land parcels from a paged list, writing the choice straight into the Set
 * the caller passed in. Each row press goes through toggle, which either edits that Set and
 * rebuilds the buttons or, in single-select mode, replaces the choice and closes. Render sums the
 * values of the selected parcels across all pages and shows the resulting limit. Every exit goes
 * through m_7379_, which runs onDone before switching back to the parent, so the caller sees the
 * final Set.
 */
package kr.zallenex.mod.client.bank;

import java.util.List;
import java.util.Set;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.net.BankPackets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** 토지 담보 선택 서브모달 — 고른 필지의 가치합 × LTV 에 (담보가 있으면) 신용한도를 더한 값이 한도로 표시된다. */
final class BankCollateralScreen extends Screen {

    private static final int PAD = 12;
    private static final int ROW_HEIGHT = 20;
    private static final int PER_PAGE = 6;
    private static final int PANEL_HEIGHT = 197;

    private final Screen parent;
    private final List<BankPackets.PledgeView> lands;
    /**
     * The caller's Set, assigned without a copy and changed in place, so every toggle is visible
     * to the caller at once.
     */
    private final Set<Long> selected;
    private final int max; // 최대 선택 수(최소 1)
    /**
     * A ratio scaled by 10000, as render divides by 10_000; 6000 counts 60% of the selected value.
     */
    private final int ltvBps;
    private final long creditLine;
    private final Runnable onDone; // 닫을 때 호출
    private int page;
    private int x;
    private int y;
    private int w;

    BankCollateralScreen(Screen parent, List<BankPackets.PledgeView> lands, Set<Long> selected, int max,
                         int ltvBps, long creditLine, Runnable onDone) {
        super(Component.m_237115_("utopia.bank.collateral.pick"));
        this.parent = parent;
        this.lands = lands;
        this.selected = selected;
        // Clamped so that zero or a negative value still allows one pick, which puts the screen in
        // single-select mode.
        this.max = Math.max(1, max);
        this.ltvBps = ltvBps;
        this.creditLine = creditLine;
        this.onDone = onDone;
    }

    @Override
    protected void m_7856_() {
        w = Math.min(280, this.f_96543_ - 20);
        x = (this.f_96543_ - w) / 2;
        y = (this.f_96544_ - PANEL_HEIGHT) / 2;
        buildButtons();
    }

    private void buildButtons() {
        this.m_169413_(); // 행 선택·페이지 이동마다 재빌드 — 이전 위젯을 지운다
        this.m_7522_(null); // 지워진 위젯에 남은 포커스를 푼다
        // Example: with 14 parcels, page 0 shows indices 0 to 5 and page 2 shows indices 12 and
        // 13.
        int first = page * PER_PAGE;
        int end = Math.min(lands.size(), first + PER_PAGE);
        for (int i = first; i < end; i++) {
            BankPackets.PledgeView land = lands.get(i);
            boolean on = selected.contains(land.parcel().id());
            Component base = Component.m_237110_("utopia.bank.collateral.option",
                    BankScreen.landLabel(land.parcel(), land.name()), MoneyText.grouped(land.value()));
            Component label = on ? Component.m_237110_("utopia.bank.collateral.selected", base) : base;
            // With w 280 the limit is 248 px; longer labels are cut to 242 px so the appended
            // ellipsis still fits inside the row.
            if (this.f_96547_.m_92852_(UtopiaText.ui(label)) > w - PAD * 2 - 8) {
                label = Component.m_237113_(this.f_96547_.m_92854_(UtopiaText.ui(label), w - PAD * 2 - 14).getString() + "…");
            }
            // 최대 개수에 도달하면 선택되지 않은 행은 비활성(단일 선택은 항상 교체 가능).
            UtopiaButton b = m_142416_(new UtopiaButton(x + PAD, y + PAD + 20 + (i - first) * ROW_HEIGHT,
                    w - PAD * 2, 16, label, () -> toggle(land.parcel().id())));
            // Example: with max 3 and 3 parcels picked, only those 3 rows stay enabled, so they
            // can still be cleared but no new one can be added.
            b.f_93623_ = on || max == 1 || selected.size() < max;
        }
        int by = y + PANEL_HEIGHT - PAD - 16;
        button(x + PAD, by, 54, "utopia.button.back", this::m_7379_);
        // Done exists only in multi-select mode and stays disabled until at least one parcel is
        // picked; it closes the same way back does.
        if (max > 1) button(x + PAD + 58, by, 54, "utopia.bank.collateral.done", this::m_7379_).f_93623_ = !selected.isEmpty();
        if (pages() > 1) {
            button(x + w - PAD - 112, by, 54, "utopia.wallet.prev", () -> showPage(page - 1)).f_93623_ = page > 0;
            // Next stays enabled while parcels remain past the end of this page.
            button(x + w - PAD - 54, by, 54, "utopia.wallet.next", () -> showPage(page + 1)).f_93623_ = end < lands.size();
        }
    }

    private void toggle(Long key) {
        if (max == 1) { // 단일 선택: 고르면 바로 닫는다
            selected.clear();
            selected.add(key);
            m_7379_();
            return;
        }
        // remove returning true means the parcel was selected and is now cleared; otherwise it is
        // added only if there is room, so presses on new rows are ignored when the Set is full.
        if (!selected.remove(key) && selected.size() < max) selected.add(key);
        buildButtons();
    }

    private UtopiaButton button(int x, int y, int bw, String key, Runnable onPress) {
        return m_142416_(new UtopiaButton(x, y, bw, 16, Component.m_237115_(key), onPress));
    }

    private void showPage(int target) {
        // Out-of-range and same-page targets are rejected, so scrolling past either end, or any
        // paging with an empty list (0 pages), does nothing.
        if (target < 0 || target >= pages() || target == page) return;
        page = target;
        buildButtons();
    }

    private int pages() {
        // Ceiling division: 13 parcels give 3 pages, and an empty list gives 0.
        return (lands.size() + PER_PAGE - 1) / PER_PAGE;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (pages() > 1 && delta != 0) {
            // A positive delta goes back a page. The event is consumed even at either end, where
            // showPage then ignores it.
            showPage(delta > 0 ? page - 1 : page + 1);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, x, y, w, PANEL_HEIGHT);
        g.m_280614_(this.f_96547_, UtopiaText.titleText(this.m_96636_()), x + PAD, y + PAD + 4, 0xFFF2C94C, false);
        if (pages() > 1) {
            Component counter = UtopiaText.small("utopia.bank.collateral.page", page + 1, pages());
            g.m_280614_(this.f_96547_, counter, x + w - PAD - this.f_96547_.m_92852_(counter), y + PAD + 4, 0xFF8A93A8, false);
        }
        // Sums over every parcel, not just the visible page, so picks made on other pages count
        // toward the total.
        long sum = 0;
        for (BankPackets.PledgeView land : lands) {
            if (selected.contains(land.parcel().id())) sum += land.value();
        }
        // 오버플로를 피하려 몫/나머지로 나눠 LTV 를 곱한다.
        long limit = sum / 10_000 * ltvBps + sum % 10_000 * ltvBps / 10_000 + (sum > 0 ? creditLine : 0);
        Component info = UtopiaText.small("utopia.bank.collateral.count",
                selected.size(), max, MoneyText.grouped(sum), MoneyText.grouped(limit));
        g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_, info, w - PAD * 2), x + PAD, y + PANEL_HEIGHT - PAD - 30, 0xFF8A93A8, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // onDone runs before the parent is shown, including when a single-select toggle closes the
        // screen.
        onDone.run();
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
