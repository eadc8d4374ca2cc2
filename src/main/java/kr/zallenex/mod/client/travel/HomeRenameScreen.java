/*
 * Shows a small dialog for renaming one home; TravelAppScreen opens it with the current name.
 * Save, or either handled key code, calls submit. submit sets sending, disables the buttons and
 * sends RenameHome with the old name, the new name and this screen's requestId. While open,
 * receive forwards Data and Result packets to the parent so it stays current. A RenameResult
 * counts only if its requestId matches and a request is in flight. A key ending in "done" is
 * handed to the parent before switching back to it; any other key is shown here as an error, and
 * the dialog unlocks for another try.
 */
package kr.zallenex.mod.client.travel;

import kr.zallenex.core.travel.Travel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaTextField;

import net.minecraft.client.gui.screens.Screen;

/** 집 이름 바꾸기 — 여행 앱의 '고치기' 버튼이 여는 화면이다. 되돌아갈 곳이 곧 parent. */
final class HomeRenameScreen extends Screen implements kr.zallenex.mod.net.ClientNet.DataReceiver {
    private static final int PAD = 12;
    /**
     * Shared by all instances, so each dialog gets a distinct id, and results for an earlier
     * dialog's request are ignored.
     */
    private static final java.util.concurrent.atomic.AtomicLong REQUEST_IDS =
        new java.util.concurrent.atomic.AtomicLong();

    private final TravelAppScreen parent;
    private final String oldName;
    /** 결과가 이 화면의 요청에 대한 것인지 확인하려고 달고 보낸다. */
    private final long requestId = REQUEST_IDS.incrementAndGet();
    private UtopiaTextField name;
    private UtopiaButton cancel;
    private UtopiaButton save;
    private net.minecraft.network.chat.Component message;
    /** 서버 응답을 기다리는 중 — 그동안 버튼과 Esc를 막는다. */
    private boolean sending;
    /**
     * Panel geometry set in m_7856_ and reused by the render method so text lines up with the
     * widgets.
     */
    private int px, py, pw, ph;

    HomeRenameScreen(TravelAppScreen parent, String oldName) {
        super(net.minecraft.network.chat.Component.m_237115_("utopia.travel.app.rename_title"));
        this.parent = parent;
        this.oldName = oldName;
    }

    @Override protected void m_7856_() {
        // The width is capped at 280 with at least a 10-pixel margin on each side; the panel is
        // then centred.
        pw = Math.min(f_96543_ - 20, 280);
        ph = kr.zallenex.mod.client.ui.Panel.fit(f_96544_, 40);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        // 헤더 아래부터 콘텐츠를 배치한다.
        name = m_142416_(new UtopiaTextField(f_96547_, px + PAD, py + 8 + 34 + PAD, pw - PAD * 2, 16)
            .placeholder(net.minecraft.network.chat.Component.m_237115_("utopia.travel.app.rename_label")));
        // Length limit comes from Travel.MAX_HOME_NAME_LENGTH; the field starts with the old name.
        name.m_94199_(Travel.MAX_HOME_NAME_LENGTH);
        name.m_94144_(oldName);
        // Every edit recomputes whether Save may be pressed.
        name.m_94151_(v -> update());
        m_7522_(name);
        name.m_93692_(true);

        // Cancel and Save sit on one bottom row, left and right, 60 pixels wide each.
        int by = py + ph - PAD - 16;
        cancel = m_142416_(new UtopiaButton(px + PAD, by, 60, 16,
            net.minecraft.network.chat.Component.m_237115_("utopia.button.cancel"), this::m_7379_));
        save = m_142416_(new UtopiaButton(px + pw - PAD - 60, by, 60, 16,
            net.minecraft.network.chat.Component.m_237115_("utopia.settings.text.save"), this::submit));
        update();
    }

    private void update() {
        if (cancel != null) cancel.f_93623_ = !sending;
        // Null checks are needed because the responder and m_7856_ can run before every widget
        // exists.
        if (save != null) save.f_93623_ = !sending && name != null && !name.m_94155_().isBlank();
    }

    /** "저장" 버튼과 Enter가 같은 동작이다. */
    private void submit() {
        // The key path bypasses the button's enabled flag, so the sending and blank checks are
        // repeated here to stop duplicate or empty requests.
        if (sending || name.m_94155_().isBlank()) return;
        sending = true;
        update();
        // The old name identifies the home. The requestId lets receive match the reply.
        kr.zallenex.mod.net.UtopiaNet.sendToServer(new kr.zallenex.mod.net.TravelPackets.RenameHome(oldName, name.m_94155_(), requestId));
    }

    @Override public void receive(Object packet) {
        if (packet instanceof kr.zallenex.mod.net.TravelPackets.Data data) {
            // Forwarded so the travel screen underneath rebuilds with fresh data.
            parent.receive(data);
        } else if (packet instanceof kr.zallenex.mod.net.CashPackets.Result result) {
            parent.receive(result);
        } else if (packet instanceof kr.zallenex.mod.net.TravelPackets.RenameResult renameResult && renameResult.requestId() == requestId && sending) {
            // key 꼬리가 done이면 성공, 아니면 오류 메시지로 보여 준다.
            if (renameResult.key().endsWith("done")) {
                // The key is passed before switching so the parent displays the success message on
                // return.
                parent.showRenameResult(renameResult.key());
                f_96541_.m_91152_(parent);
                return;
            }
            message = net.minecraft.network.chat.Component.m_237115_(renameResult.key());
            // Clears sending so the user can edit the name and retry.
            sending = false;
            update();
        }
    }

    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Both key codes go to submit and are consumed; all other keys keep the default handling.
        if (keyCode == 257 || keyCode == 335) { submit(); return true; }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override public void m_88315_(net.minecraft.client.gui.GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        kr.zallenex.mod.client.ui.Panel.draw(g, px, py, pw, ph);
        kr.zallenex.mod.client.ui.Panel.header(g, f_96547_,
            kr.zallenex.mod.client.ui.UtopiaText.titleText(m_96636_()), px, py, pw);
        g.m_280614_(f_96547_, kr.zallenex.mod.client.ui.UtopiaText.small("utopia.travel.app.rename_label"),
            px + PAD, py + 8 + 34 + 2, 0xFFE8ECF5, false);
        if (message != null) {
            g.m_280614_(f_96547_, kr.zallenex.mod.client.ui.UtopiaText.small(message),
                px + PAD, py + 8 + 34 + 34, 0xFFE5484D, false);
        }
        // Widgets are drawn last, over the panel and labels.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** 전송 중에는 Esc도 막는다([sending] 참고). */
    @Override public void m_7379_() {
        // Also the Cancel button's action, so neither can leave while a request is pending.
        if (!sending) f_96541_.m_91152_(parent);
    }

    @Override public boolean m_7043_() { return false; }
}
