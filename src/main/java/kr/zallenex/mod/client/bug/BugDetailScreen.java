/*
 * Shows one bug report or idea by id: a header with number, title and status chip, the reporter
 * and time, a scrollable body box and, for admins on open posts, a note field with confirm and
 * reject buttons. Without data the layout method only adds a back button and sends a
 * DetailRequest. receive stores the matching Detail and rebuilds the widgets, which wraps the
 * content into lines and sizes the panel from their count. Confirm and reject go through a
 * ConfirmScreen before a Review packet is sent, and a private-result reply swaps in BugAppScreen's
 * denied alert.
 */
package kr.zallenex.mod.client.bug;

import java.util.ArrayList;
import java.util.List;

import kr.zallenex.core.bug.BugKind;
import kr.zallenex.core.bug.BugStatus;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ClientState;
import kr.zallenex.mod.client.ui.ConfirmScreen;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.TimeAgo;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.net.BugPackets;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** 제보 상세 — 본문 스크롤 + 검토(관리자). */
public class BugDetailScreen extends Screen implements ClientNet.DataReceiver {
    /**
     * LINE is the pixel height of one wrapped line; the body box, the scroll limit and the scroll
     * bar all divide by it.
     */
    private static final int PAD = 12, LINE = 10;
    private final Screen parent;
    /**
     * Post id sent in the request; Detail replies for any other id are ignored.
     */
    private final long id;
    private final BugKind kind;
    private String keyOf(String s) { return (kind == BugKind.IDEA ? "utopia.idea." : "utopia.bug.") + s; }
    private BugPackets.Detail data;
    private UtopiaTextField note;   // confirm/reject 입력을 재구성 후에도 보존
    private Component message;
    /**
     * Chooses green or red for the message in the bottom row.
     */
    private boolean messageOk;

    private int px, py, pw, ph;
    /**
     * Index of the first visible wrapped line, kept between 0 and the number of lines that do not
     * fit.
     */
    private int scroll;
    /**
     * Top and height of the body box, set on layout and shared by the wheel handler and the
     * renderer.
     */
    private int bodyY, bodyH;
    /**
     * Wrapped title, body and verdict lines; empty until data arrives, so scrolling and drawing
     * work before the reply.
     */
    private List<FormattedCharSequence> lines = List.of();

    public BugDetailScreen(Screen parent, long id, BugKind kind) {
        super(Component.m_237115_(kind == BugKind.IDEA ? "utopia.app.idea" : "utopia.app.bug"));
        this.parent = parent;
        this.id = id;
        this.kind = kind;
    }

    /**
     * Review controls appear only for a post still OPEN viewed by an admin; a missing Detail
     * counts as no.
     */
    private boolean canReview() {
        return data != null && data.status() == BugStatus.OPEN && ClientState.isAdmin();
    }

    @Override
    protected void m_7856_() {
        pw = Panel.appWidth(this, Math.min(f_96543_ - 20, 330));
        // 본문은 접히는 줄바꿈 라인을 쓰므로, 높이는 width 확정 후 라인 수로 산출한다
        lines = data == null ? List.of() : content(pw - 2 * PAD - 10);
        // The requested body shows between 2 and 12 lines plus 8 pixels of padding: 30 lines ask
        // for 128 pixels, one line for 28; anything longer scrolls.
        int wantBody = Math.max(2, Math.min(12, lines.size())) * LINE + 8;
        // Extra height below the body: 38 for the note field and button row, 14 for the waiting
        // notice a non-admin sees on an open post, otherwise none.
        int review = data == null ? 0 : canReview() ? 38 : data.status() == BugStatus.OPEN ? 14 : 0;
        ph = Panel.appHeight(this, Panel.fit(f_96544_, PAD + 2 + wantBody + LINE + review));
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
        // 본문 영역: 제목밴드 아래 ~ 검토 UI 위
        bodyY = py + 42 + PAD + 2;
        // The body ends above the 16-pixel back button row, a 10-pixel gap and the review area.
        int bottom = py + ph - PAD - 16 - 10 - review;
        // Another 10 pixels are left under the body, and the box is never shorter than 28 pixels,
        // even on a squeezed panel.
        bodyH = Math.max(28, bottom - 10 - bodyY);

        m_142416_(new UtopiaButton(px + PAD, py + ph - PAD - 16, 50, 16,
                Component.m_237115_("utopia.button.back"), this::m_7379_));
        // Each layout before the reply sends the request again and skips the review UI.
        if (data == null) {
            UtopiaNet.sendToServer(new BugPackets.DetailRequest(id));
            return;
        }
        if (canReview()) {
            int ny = py + ph - PAD - 16 - 10 - review;
            // The old field's text is carried into the new one, so a rebuild keeps what the admin
            // typed.
            String typed = note == null ? "" : note.m_94155_();
            note = m_142416_(new UtopiaTextField(f_96547_,
                    px + PAD, ny, pw - 2 * PAD, 16)
                    .placeholder(Component.m_237115_(keyOf("detail.note_hint"))));
            note.m_94199_(120);
            note.m_94144_(typed);
            // The two buttons split the row with a 4-pixel gap; for pw 330 each is 151 pixels
            // wide.
            int half = (pw - 2 * PAD - 4) / 2;
            // The confirm label includes the reward the reporter would receive.
            m_142416_(new UtopiaButton(px + PAD, ny + 22, half, 16,
                    Component.m_237110_(keyOf("detail.confirm"),
                            MoneyText.grouped(data.confirmReward())), () -> ask(true)));
            m_142416_(new UtopiaButton(px + PAD + half + 4, ny + 22, half, 16,
                    Component.m_237115_(keyOf("detail.reject")), () -> ask(false)));
        }
    }

    /**
     * Wraps the title in yellow, then the body (a dash when it is empty) and, once reviewed, the
     * verdict with reviewer and time ago in the status color, followed by the note if there is
     * one. The layout passes wrap as the inner width minus 10 pixels, which leaves room for the
     * scroll bar.
     */
    private List<FormattedCharSequence> content(int wrap) {
        List<FormattedCharSequence> out = new ArrayList<>();
        out.addAll(f_96547_.m_92923_(Component.m_237113_(data.title())
                .m_130938_(s -> s.m_178520_(0xFFF2C94C)), wrap));
        out.add(FormattedCharSequence.f_13691_);
        out.addAll(f_96547_.m_92923_(Component.m_237113_(data.body().isEmpty() ? "-" : data.body()), wrap));
        if (data.status() != BugStatus.OPEN) {
            // 검토 결과 줄 + 검토 시각, 메모가 있으면 그 아래에
            Component verdict = data.status() == BugStatus.CONFIRMED
                    ? Component.m_237110_(keyOf("detail.confirmed_line"),
                            MoneyText.grouped(data.reward()), data.reviewer())
                    : Component.m_237110_(keyOf("detail.rejected_line"), data.reviewer());
            // Only the status color's RGB is applied to the verdict; the alpha byte is masked off.
            int vc = BugStatusText.color(data.status());
            out.add(FormattedCharSequence.f_13691_);
            out.addAll(f_96547_.m_92923_(Component.m_237119_().m_7220_(verdict)
                    .m_130946_(" · ").m_7220_(TimeAgo.of(data.reviewedAt()))
                    .m_130938_(s -> s.m_178520_(vc & 0xFFFFFF)), wrap));
            if (!data.note().isEmpty()) {
                out.addAll(f_96547_.m_92923_(Component.m_237110_(
                        keyOf("detail.note"), data.note()), wrap));
            }
        }
        return out;
    }

    private void ask(boolean confirm) {
        String n = note == null ? "" : note.m_94155_();   // 확인 화면을 여는 시점의 입력값
        // This screen is the ConfirmScreen's parent; its action sends a Review for this id with
        // the verdict flag and the note captured above.
        f_96541_.m_91152_(new ConfirmScreen(this,
                Component.m_237110_(confirm ? keyOf("detail.confirm_q") : keyOf("detail.reject_q"), data.id()),
                List.of(Component.m_237113_(data.title()),
                        confirm
                                ? Component.m_237110_(keyOf("detail.confirm_warn"),
                                        data.reporter(), MoneyText.grouped(data.confirmReward()))
                                : Component.m_237110_(keyOf("detail.reject_warn"), data.reporter())),
                Component.m_237115_("utopia.button.confirm"),
                () -> UtopiaNet.sendToServer(new BugPackets.Review(data.id(), confirm, n))));
    }

    @Override
    public void receive(Object packet) {
        // Only a Detail for this screen's id is taken; the rebuild then resizes the panel and
        // shows or hides the review controls to match the new status.
        if (packet instanceof BugPackets.Detail d && d.id() == id) {
            data = d;
            m_232761_();   // 입력칸 + 검토 버튼을 처리 상태에 맞게 재구성
        } else if (packet instanceof CashPackets.Result r
                && r.key().equals("utopia.bug.result.private")) {
            // 비공개 글인데 권한 없음
            f_96541_.m_91152_(BugAppScreen.denied(parent));
        } else if (packet instanceof CashPackets.Result r) {
            // 검토 결과 메시지
            messageOk = r.key().endsWith("confirmed") || r.key().endsWith("rejected");
            // A result key ending in confirmed or rejected is shown in green, any other in red.
            message = Component.m_237115_(r.key());
        }
    }

    /** 휠로 본문을 스크롤한다. */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Maximum scroll is the line count minus the lines that fit: 20 lines with bodyH 108 fit
        // 10, so scroll runs from 0 to 10.
        int max = Math.max(0, lines.size() - (bodyH - 8) / LINE);
        // Each wheel event moves exactly one line whatever its size, up for positive delta, and
        // the event is always consumed.
        scroll = (int) Math.max(0, Math.min(max, scroll - Math.signum(delta)));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        // While loading, only the panel, the kind's title, a loading line and the widgets are
        // drawn.
        if (data == null) {
            Panel.header(g, f_96547_, UtopiaText.title(kind == BugKind.IDEA ? "utopia.app.idea" : "utopia.app.bug"), px, py, pw);
            g.m_280614_(f_96547_, UtopiaText.small("utopia.picker.loading"),
                    px + PAD, py + 42 + 4, 0xFF8A93A8, false);
            super.m_88315_(g, mouseX, mouseY, partial);
            return;
        }
        // 헤더 = 번호 + 제목. 긴 제목은 상태 칩 자리를 남기고 말줄임.
        Component stamp = UtopiaText.small(BugStatusText.label(data.status()));
        int cw = f_96547_.m_92852_(stamp) + 8;
        // The header gets two thirds of the width left after padding, the chip and an 8-pixel gap,
        // and is clipped to that.
        Panel.header(g, f_96547_, UtopiaText.titleText(UtopiaText.smallClipped(f_96547_,
                Component.m_237113_("#" + data.id() + " " + data.title()), (pw - 2 * PAD - cw - 8) * 2 / 3)), px, py, pw);
        // The status chip sits flush with the inner right edge, tinted like the list's chips.
        int cx = px + pw - PAD - cw;
        g.m_280509_(cx, py + PAD + 3, cx + cw, py + PAD + 15,
                (BugStatusText.color(data.status()) & 0xFFFFFF) | 0x50000000);
        UtopiaText.drawSmallCentered(g, f_96547_, stamp, cx + 4, py + PAD + 3, 12, BugStatusText.color(data.status()));

        // Reporter line followed by how long ago the post was made.
        Component meta = UtopiaText.small(Component.m_237110_(
                keyOf("detail.meta"), data.reporter()).m_130946_(" · ").m_7220_(TimeAgo.of(data.at())));
        g.m_280614_(f_96547_, meta, px + PAD, py + 42, 0xFF8A93A8, false);
        if (data.hidden()) {   // 비공개 뱃지
            // The private badge follows the meta text after a 6-pixel gap.
            g.m_280614_(f_96547_, UtopiaText.small("utopia.bug.private.badge"),
                    px + PAD + f_96547_.m_92852_(meta) + 6, py + 42, 0xFFF2C94C, false);
        }

        // 본문 박스 + 스크롤 바
        g.m_280509_(px + PAD, bodyY, px + pw - PAD, bodyY + bodyH, 0x40000000);
        // Whole lines that fit after 4 pixels of padding top and bottom; 108 pixels give 10.
        int visible = (bodyH - 8) / LINE;
        // Drawing stops at the end of the list even if the box has room left.
        for (int i = 0; i < visible && scroll + i < lines.size(); i++) {
            g.m_280649_(f_96547_, lines.get(scroll + i), px + PAD + 4, bodyY + 4 + i * LINE,
                    0xFFE8ECF5, false);
        }
        // The scroll bar appears only when some lines do not fit.
        if (lines.size() > visible) {
            int track = bodyH - 4;
            // Bar length is the visible share of the 4-pixel-shortened track, at least 8 pixels:
            // 10 of 20 lines on a 104 track gives 52.
            int bar = Math.max(8, track * visible / lines.size());
            // The offset scales scroll against its maximum, so at scroll 10 of 10 the bar sits at
            // the bottom, 52 pixels below the track start.
            int bx = bodyY + 2 + (track - bar) * scroll / Math.max(1, lines.size() - visible);
            g.m_280509_(px + pw - PAD - 3, bx, px + pw - PAD - 1, bx + bar, 0xFFF2C94C);
        }

        // 관리자가 아니면 대기 중인 글에 검토 대기 안내를 남긴다.
        if (data.status() == BugStatus.OPEN && !ClientState.isAdmin()) {
            // The notice goes 10 pixels below the body, inside the 14 pixels reserved for it.
            g.m_280614_(f_96547_, UtopiaText.small(keyOf("detail.waiting")),
                    px + PAD, bodyY + bodyH + 10, 0xFF8A93A8, false);
        }
        if (message != null) {
            // The message shares the bottom row with the back button, starting just past it.
            UtopiaText.drawSmallCentered(g, f_96547_, message, px + PAD + 58,
                    py + ph - PAD - 16, 16, messageOk ? 0xFF46A758 : 0xFFE5484D);
        }
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public void m_280273_(GuiGraphics g) { }

    @Override
    public void m_7379_() {
        // The back button calls this to return to the screen that opened the detail.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
