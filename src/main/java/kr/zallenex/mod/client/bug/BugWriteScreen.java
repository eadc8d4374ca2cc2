/*
 * Lets a player write a bug report or an idea. The screen has a title field and a body area, both
 * capped by BugReports limits, a privacy toggle shown only for bugs, and a submit button whose
 * tooltip and footer line show the reward. Each layout pass builds the widgets again and copies
 * over any draft text from the previous ones. send marks the screen as sending and posts a
 * BugPackets.Submit. receive handles the CashPackets.Result reply: on success it opens a fresh
 * list screen, and on rejection it shows the result key under the body.
 */
package kr.zallenex.mod.client.bug;

import kr.zallenex.core.bug.BugKind;
import kr.zallenex.core.bug.BugReports;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextArea;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.net.BugPackets;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 작성 화면: 제목(≤40)+본문(≤1000)+(버그만)비밀토글+보상이 적힌 제출 →
 * {@link BugPackets.Submit} 송신 → 접수되면 목록으로 복귀.
 * 거절은 본문 아래에 표시한다.
 */
public class BugWriteScreen extends Screen implements ClientNet.DataReceiver {
    private static final int PAD = 12;

    private final BugAppScreen parent;
    private final long reward;
    private final BugKind kind;
    private UtopiaTextField title;
    private UtopiaTextArea body;
    private UtopiaButton submit;
    private UtopiaButton privacy;
    /**
     * Privacy flag sent with the report. Only the toggle created for BUG kind flips it, so ideas
     * always submit false.
     */
    private boolean hidden;
    private Component message; // 본문 아래 결과/오류 한 줄
    /**
     * True from send until the next CashPackets.Result arrives. While it is set, update keeps
     * submit disabled and send returns early, which blocks duplicate submissions.
     */
    private boolean sending;

    /**
     * Panel bounds are computed during layout and read again by the draw pass.
     */
    private int px, py, pw, ph;

    /** 버그/아이디어 키 접두사 — UI 문구만 부류별로 갈라진다. */
    private String keyOf(String suffix) {
        return (kind == BugKind.IDEA ? "utopia.idea." : "utopia.bug.") + suffix;
    }

    public BugWriteScreen(BugAppScreen parent, long reward) {
        // The superclass constructor runs before kind is assigned, so the title key is chosen from
        // parent.kind directly.
        super(Component.m_237115_(parent.kind == BugKind.IDEA
                ? "utopia.idea.write.title" : "utopia.bug.write.title"));
        this.parent = parent;
        this.reward = reward;
        this.kind = parent.kind;
    }

    @Override
    protected void m_7856_() {
        pw = Panel.appWidth(this, Math.min(this.f_96543_ - 20, 320));
        // The body height is the screen height minus 168, held between 48 and 90; a 240-high
        // screen gives 72.
        int areaH = Math.max(48, Math.min(90, this.f_96544_ - 16 - 42 - 110));
        ph = Panel.appHeight(this, Panel.fit(this.f_96544_, 48 + areaH + 6 + 10));
        // Once the panel height is known, the area grows to fill it. The fixed parts add up to
        // 134, so a 260-high panel lifts the area to 126.
        areaH = Math.max(areaH, ph - 42 - 12 - 16 - 8 - 12 - 28 - 16); // 창이 넉넉할 때도 여백 안 남게
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;
        int y = py + 42 + 12;
        // 리사이즈 재빌드 시 초안 보존.
        String keepTitle = title == null ? "" : title.m_94155_();
        // On the first layout both widgets are null and the draft starts empty. On a rebuild the
        // old widgets' text is read before they are replaced.
        String keepBody = body == null ? "" : body.getValue();
        title = this.m_142416_(new UtopiaTextField(this.f_96547_, px + PAD, y,
                pw - 24, 16).placeholder(Component.m_237115_(keyOf("write.title_hint"))));
        title.m_94199_(BugReports.MAX_TITLE);
        title.m_94144_(keepTitle);
        // Every title edit runs update again, so submit turns on as soon as the title is
        // non-blank.
        title.m_94151_(value -> update());
        y += 36;
        body = this.m_142416_(new UtopiaTextArea(this.f_96547_, px + PAD, y,
                pw - 24, areaH, Component.m_237115_(keyOf("write.body_hint"))));
        body.setCharacterLimit(BugReports.MAX_BODY);
        body.setValue(keepBody);
        // 하단 바: 뒤로 …… [비밀](버그) [■ 제출(보상)]
        int by = py + ph - PAD - 16;
        this.m_142416_(new UtopiaButton(px + PAD, by, 50, 16,
                Component.m_237115_("utopia.button.back"), this::m_7379_));
        submit = this.m_142416_(new UtopiaButton(px + pw - PAD - 70, by, 70, 16,
                Component.m_237115_(keyOf("write.submit")), this::send));
        if (kind == BugKind.BUG) {
            // The toggle fills the gap between back, which ends at px+62, and submit, which starts
            // at px+pw-82. It starts at px+66 and is pw-152 wide, leaving 4 pixels on each side.
            privacy = this.m_142416_(new UtopiaButton(px + PAD + 54, by,
                    pw - 24 - 54 - 74, 16, privacyLabel(), () -> {
                hidden = !hidden;
                privacy.m_93666_(privacyLabel());
            }));
            privacy.m_257544_(Tooltip.m_257550_(Component.m_237115_("utopia.bug.private.tip")));
        }
        submit.m_257544_(Tooltip.m_257550_(Component.m_237110_(
                keyOf("reward_tip"), new Object[]{MoneyText.grouped(reward)})));
        this.m_7522_(title);
        title.m_93692_(true);
        // The responder only fires on later edits, so update is called here to set submit's state
        // for the restored draft title.
        update();
    }

    private Component privacyLabel() {
        return Component.m_237115_(hidden ? "utopia.bug.private.on" : "utopia.bug.private.off");
    }

    private void update() {
        // submit is null until the first layout creates it; this guard lets update be called
        // before that.
        if (submit != null) {
            submit.f_93623_ = !sending && !title.m_94155_().isBlank();
        }
    }

    private void send() {
        // Applies the same rule as update, so a second call while a reply is pending, or with a
        // blank title, sends nothing.
        if (sending || title.m_94155_().isBlank()) {
            return;
        }
        sending = true;
        update();
        // The body is sent as typed and may be empty; only the title has to be non-blank.
        UtopiaNet.sendToServer(new BugPackets.Submit(kind, title.m_94155_(), body.getValue(), hidden));
    }

    @Override
    public void receive(Object packet) {
        // Only CashPackets.Result is handled, and any Result that arrives clears sending.
        if (!(packet instanceof CashPackets.Result r)) {
            return;
        }
        sending = false;
        // Success is recognised by a key ending in submitted. The list is rebuilt as a new
        // BugAppScreen over parent's own parent, carrying the message, rather than reusing parent.
        if (r.key().endsWith("submitted")) {
            // 접수되면 목록으로 돌아가 결과를 띄운다.
            f_96541_.m_91152_(new BugAppScreen(parent.getParent(), kind)
                    .withMessage(Component.m_237115_(r.key())));
            return;
        }
        message = Component.m_237115_(r.key()); // 거절 — 본문 아래 표시
        // update turns submit back on now that sending is false, so the player can edit and
        // resend.
        update();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, this.f_96547_, UtopiaText.title(keyOf("write.title")), px, py, pw);
        int y = py + 42;
        g.m_280614_(this.f_96547_, UtopiaText.small(keyOf("write.title_label")),
                px + PAD, y + 1, 0xFFE8ECF5, false);
        // Shows the live title length against BugReports.MAX_TITLE. The counter is right-aligned
        // by subtracting its own width from the panel's inner right edge.
        Component count = UtopiaText.small(Component.m_237113_(
                title.m_94155_().length() + "/" + BugReports.MAX_TITLE));
        g.m_280614_(this.f_96547_, count, px + pw - PAD - this.f_96547_.m_92852_(count),
                y + 1, 0xFF8A93A8, false);
        y += 36;
        g.m_280614_(this.f_96547_, UtopiaText.small(keyOf("write.body_label")),
                px + PAD, y + 1, 0xFFE8ECF5, false);
        // The info line sits 6 pixels below the body area's bottom, so it follows the area when
        // layout resizes it. A set message takes the place of the reward line.
        int iy = body.m_252907_() + body.m_93694_() + 6;
        if (message != null) {
            g.m_280614_(this.f_96547_, UtopiaText.small(message), px + PAD, iy,
                    0xFFE5484D, false);
        } else {
            // 보상 한 줄 (제출 버튼 툴팁에도 같은 금액이 붙는다).
            g.m_280614_(this.f_96547_, UtopiaText.small(Component.m_237110_(
                    keyOf("write.reward_line"), new Object[]{MoneyText.grouped(reward)})),
                    px + PAD, iy, 0xFFF2C94C, false);
        }
        // Widgets are drawn last, on top of the panel and labels.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override public void m_280273_(GuiGraphics g) { }
    /**
     * Back returns to the same parent instance, unlike a successful submit, which builds a new
     * list screen.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }
}
