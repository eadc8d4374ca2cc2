/*
 * Shows a travel app with homes in a left column, spawn and warps in a right column, and TPA
 * controls on a bottom row. Until a TravelPackets.Data arrives, it shows only a Back button and
 * loading text, and m_7856_ asks the server for a refresh. Each Data replaces data and triggers
 * m_232761_. m_7856_ then sizes the panel from the home and warp counts and creates per-row
 * buttons, all of which send Action packets through act. Result packets, from the server or
 * forwarded by HomeRenameScreen, set a message whose colour depends on the key's suffix. The
 * render method repeats the same layout arithmetic so its labels sit beside the buttons.
 */
package kr.zallenex.mod.client.travel;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.net.TravelPackets;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** 여행 앱 — 집과 워프를 두 열로, TPA를 그 아래에 둔다. */
public class TravelAppScreen extends Screen implements kr.zallenex.mod.net.ClientNet.DataReceiver {
    private static final int PAD = 12;
    private static final int ROW = 18;

    /**
     * Screen returned to by m_7379_.
     */
    private final Screen parent;
    /**
     * Null until the first Data packet. Both m_7856_ and the render method branch on it.
     */
    private TravelPackets.Data data;
    /**
     * Kept as a field so typed text survives a rebuild and can be cleared after a successful
     * action.
     */
    private UtopiaTextField homeName;
    /** 성공은 초록, 실패는 빨강 — 양쪽 다 번역 키로 온다. */
    private net.minecraft.network.chat.Component message;
    private boolean messageOk;
    private int px, py, pw, ph;
    /** 왼쪽 열 폭 — 집 목록과 입력창이 같은 폭을 쓰니 한 번만 잰다. */
    private int col;

    public TravelAppScreen(Screen parent) {
        super(net.minecraft.network.chat.Component.m_237115_("utopia.app.travel"));
        this.parent = parent;
    }

    /**
     * Every action is one Action packet: an action word, a name, and a target player. Actions
     * without a name or target send "" and null.
     */
    private void act(String action, String name, java.util.UUID target) {
        kr.zallenex.mod.net.UtopiaNet.sendToServer(new TravelPackets.Action(action, name, target));
    }

    /** 이름 바꾸기 화면이 넘긴 결과를 이 창에서 보여 준다. */
    void showRenameResult(String key) {
        message = net.minecraft.network.chat.Component.m_237115_(key);
        // Uses the same success suffix that HomeRenameScreen checks before closing.
        messageOk = key.endsWith("done");
    }

    @Override protected void m_7856_() {
        pw = kr.zallenex.mod.client.ui.Panel.appWidth(this, Math.min(f_96543_ - 20, 330));
        // 집·워프 수에 맞춰 창 높이를 잡는다.
        int left = data == null ? 0
            : data.homes().size() * 22 + (data.homes().isEmpty() ? ROW : 0)
                + (data.homes().size() < data.maxHomes() ? 40 : 0);
        int right = data == null ? 0 : ROW * (1 + data.warps().size());
        ph = kr.zallenex.mod.client.ui.Panel.appHeight(this, kr.zallenex.mod.client.ui.Panel.fit(f_96544_,
            data == null ? 20 : 16 + Math.max(left, right) + 10 + 16));
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
        // 집/워프를 두 열로 나눠 앉힌다.
        col = (pw - PAD * 2 - PAD) / 2;

        m_142416_(new UtopiaButton(px + PAD, py + ph - PAD - 16, 50, 16,
            net.minecraft.network.chat.Component.m_237115_("utopia.button.back"), this::m_7379_));

        // Without data, only Back is built. Every rebuild before the first Data sends another
        // refresh.
        if (data == null) { act("refresh", "", null); return; }

        int lx = px + PAD;
        int y = py + 42 + 16;
        for (TravelPackets.Place h : data.homes()) {
            // The three buttons are right-aligned in the column: go ends at col - 56, rename spans
            // col - 52 to col - 26, delete spans col - 24 to col.
            m_142416_(new UtopiaButton(lx + col - 96, y, 40, 14,
                net.minecraft.network.chat.Component.m_237115_("utopia.travel.app.go"),
                () -> act("home", h.name(), null)));
            m_142416_(new UtopiaButton(lx + col - 52, y, 26, 14,
                net.minecraft.network.chat.Component.m_237115_("utopia.travel.app.rename_short"),
                () -> f_96541_.m_91152_(new HomeRenameScreen(this, h.name()))));
            m_142416_(new UtopiaButton(lx + col - 24, y, 24, 14,
                net.minecraft.network.chat.Component.m_237113_("\u00d7"),
                () -> act("delhome", h.name(), null)));
            y += 22;
        }

        // Reserves the row where the render method draws the "no homes" notice.
        if (data.homes().isEmpty()) y += ROW;
        // The name field and set-home button appear only while the home count is below
        // data.maxHomes().
        if (data.homes().size() < data.maxHomes()) {
            String keep = homeName == null ? "" : homeName.m_94155_();
            homeName = new UtopiaTextField(f_96547_, lx, y + 4, col, 14)
                .placeholder(net.minecraft.network.chat.Component.m_237115_("utopia.travel.app.home_name"));
            homeName.m_94199_(16);
            homeName.m_94144_(keep);
            m_142416_(homeName);
            m_142416_(new UtopiaButton(lx, y + 21, col, 14,
                net.minecraft.network.chat.Component.m_237115_("utopia.travel.app.sethome"),
                () -> act("sethome", homeName.m_94155_(), null)));
        }

        // The right column starts one PAD past the left column's end.
        int rx = px + PAD * 2 + col;
        int ry = py + 42 + 16;
        m_142416_(new UtopiaButton(rx + col - 40, ry, 40, 14,
            net.minecraft.network.chat.Component.m_237115_("utopia.travel.app.go"),
            () -> act("spawn", "", null)));
        ry += ROW;
        for (TravelPackets.Place w : data.warps()) {
            // 하단 툴바와 겹치는 선에서 끊는다.
            if (ry > py + ph - 28 - 10 - 34) break;
            m_142416_(new UtopiaButton(rx + col - 40, ry, 40, 14,
                net.minecraft.network.chat.Component.m_237115_("utopia.travel.app.go"),
                () -> act("warp", w.name(), null)));
            ry += ROW;
        }

        // Bottom toolbar row, above the Back button's row.
        int by = py + ph - 28 - 10 - 16;
        // Opens PickPlayerScreen for "online" players; the chosen entry's uuid becomes the target
        // of a "tpa" action. The label shows data.tpaCost().
        m_142416_(new UtopiaButton(px + PAD, by, 100, 16,
            net.minecraft.network.chat.Component.m_237110_("utopia.travel.app.tpa", MoneyText.grouped(data.tpaCost())),
            () -> f_96541_.m_91152_(new kr.zallenex.mod.client.ui.PickPlayerScreen(
                this, net.minecraft.network.chat.Component.m_237115_("utopia.travel.app.tpa_pick"),
                "online", e -> act("tpa", "", e.uuid())))));

        // Accept and deny exist only while data.pendingFrom() is non-empty; the render method
        // shows the pending text beside them.
        if (!data.pendingFrom().isEmpty()) {
            m_142416_(new UtopiaButton(px + pw - PAD - 92, by, 44, 16,
                net.minecraft.network.chat.Component.m_237115_("utopia.travel.accept"),
                () -> act("accept", "", null)));
            m_142416_(new UtopiaButton(px + pw - PAD - 44, by, 44, 16,
                net.minecraft.network.chat.Component.m_237115_("utopia.travel.deny"),
                () -> act("deny", "", null)));
        }
    }

    @Override public void receive(Object packet) {
        if (packet instanceof TravelPackets.Data d) {
            this.data = d;
            // 같은 화면에 위젯만 다시 짠다.
            m_232761_();
        } else if (packet instanceof kr.zallenex.mod.net.CashPackets.Result r) {
            String key = r.key();
            // Only these suffixes count as success; any other key is shown as a failure.
            messageOk = key.endsWith("done") || key.endsWith("_set") || key.endsWith("deleted") || key.endsWith("accepted") || key.endsWith("sent");
            message = net.minecraft.network.chat.Component.m_237115_(key);
            // Clears the home name only after a success, so a failed attempt keeps the typed text
            // for retrying.
            if (messageOk && homeName != null) homeName.m_94144_("");
        }
    }

    @Override public void m_88315_(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        kr.zallenex.mod.client.ui.Panel.draw(g, px, py, pw, ph);
        kr.zallenex.mod.client.ui.Panel.header(g, f_96547_,
            kr.zallenex.mod.client.ui.UtopiaText.title("utopia.app.travel"), px, py, pw);

        if (data == null) {
            g.m_280614_(f_96547_, kr.zallenex.mod.client.ui.UtopiaText.ui("utopia.picker.loading"),
                px + PAD, py + 12 + 30, 0xFF8A93A8, false);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        int lx = px + PAD;
        int rx = px + PAD * 2 + col;

        // 각 열 제목과 가격
        int hy = py + 42;
        g.m_280614_(f_96547_, kr.zallenex.mod.client.ui.UtopiaText.ui(Component.m_237110_(
                "utopia.travel.app.homes", data.homes().size(), data.maxHomes(),
                MoneyText.grouped(data.homeCost()))),
            lx, hy, 0xFFE8ECF5, false);
        g.m_280614_(f_96547_, kr.zallenex.mod.client.ui.UtopiaText.ui(Component.m_237110_(
                "utopia.travel.app.warps", MoneyText.grouped(data.warpCost()))),
            rx, hy, 0xFFE8ECF5, false);
        // 두 열을 나누는 선
        g.m_280509_(px + PAD + col + 6, hy, px + PAD + col + 6 + 1, py + ph - 28 - 10 - 22, 0xFF2E3A5C);

        // 집 목록 — 이름은 금색, 위치는 흐리게. 버튼이 그 줄을 차지한다.
        int y = py + 42 + 16;
        for (TravelPackets.Place h : data.homes()) {
            // 오른쪽 버튼 자리를 비워 두고 이름을 자른다.
            int labelWidth = Math.max(0, col - 100);
            g.m_280614_(f_96547_, kr.zallenex.mod.client.ui.UtopiaText.smallClipped(f_96547_,
                net.minecraft.network.chat.Component.m_237113_(h.name()), labelWidth), lx, y, 0xFFF2C94C, false);
            // The location line sits under the 14-pixel-tall buttons, so it may use the full
            // column width.
            g.m_280614_(f_96547_, kr.zallenex.mod.client.ui.UtopiaText.smallClipped(f_96547_,
                net.minecraft.network.chat.Component.m_237113_(h.where()), col), lx, y + 14, 0xFF8A93A8, false);
            y += 22;
        }
        if (data.homes().isEmpty()) {
            g.m_280614_(f_96547_, kr.zallenex.mod.client.ui.UtopiaText.small("utopia.travel.app.no_homes"), lx, y + 3, 0xFF8A93A8, false);
        }

        // 워프 목록
        int ry = py + 12 + 42;
        g.m_280614_(f_96547_, kr.zallenex.mod.client.ui.UtopiaText.ui("utopia.travel.app.spawn"), rx, ry + 3, 0xFF46A758, false);
        ry += ROW;
        for (TravelPackets.Place w : data.warps()) {
            if (ry > py + ph - 28 - 10 - 34) break;
            g.m_280614_(f_96547_, kr.zallenex.mod.client.ui.UtopiaText.ui(
                net.minecraft.network.chat.Component.m_237113_(w.name())), rx, ry + 3, 0xFFE8ECF5, false);
            ry += ROW;
        }
        if (data.warps().isEmpty()) {
            // Drawn on the row after spawn when there are no warps.
            g.m_280614_(f_96547_, kr.zallenex.mod.client.ui.UtopiaText.small("utopia.travel.app.no_warps"), rx, ry + 3, 0xFF8A93A8, false);
        }

        int by = py + ph - 28 - 10 - 16;
        if (!data.pendingFrom().isEmpty()) {
            var t = kr.zallenex.mod.client.ui.UtopiaText.small(
                Component.m_237110_("utopia.travel.app.pending", data.pendingFrom()));
            // Right-aligned to end 4 pixels left of the accept button, which starts at pw - PAD -
            // 92.
            g.m_280614_(f_96547_, t, px + pw - PAD - 44 - 52 - f_96547_.m_92852_(t), by + 4, 0xFFF2C94C, false);
        }

        if (message != null) {
            // Centred in the space to the right of the 50-pixel Back button, on its row.
            kr.zallenex.mod.client.ui.UtopiaText.drawSmallCentered(g, f_96547_, message,
                px + PAD + 58, py + ph - PAD - 16, 16, messageOk ? 0xFF46A758 : 0xFFE5484D);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Always returns to the parent; this screen has no pending-request lock.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }

    @Override public boolean m_7043_() { return false; }
}
