/*
 * Lets an operator write an announcement with a large title and a smaller description, styled with
 * the style bar and & codes. It shows a preview and sends the text to the server with a chosen
 * display mode. Change listeners copy typed text into keepTitle and keepDesc, so each layout by
 * m_7856_ recreates the fields with their earlier contents. The field that last took focus is
 * tracked in last, which the style bar targets and the layout focuses again. After sending, the
 * inputs and mode are reset and the layout runs again; server results arrive through receive as a
 * message.
 */
package kr.zallenex.mod.client.admin;

import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.RichTextField;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.StyleBar;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.display.DisplayText;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.DisplayPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** OP 공지 보내기 — 제목(크게)·설명(작게)을 서식 바 버튼과 &코드로 꾸며 보낸다. */
public final class AnnounceScreen extends Screen implements ClientNet.DataReceiver {
    private static final int PAD = 12;
    // 전송 방식 기본값은 '타이틀'.
    private String mode = "TITLE";
    /**
     * Default title text, restored after each send.
     */
    private static final String DEFAULT_TITLE = "&6&l공지";
    // 화면을 다시 구성해도 입력한 제목·설명을 유지한다.
    private String keepTitle = DEFAULT_TITLE, keepDesc = "";
    private final Screen parent;
    /**
     * last is the most recently focused rich field, set by the focus override; it is null before
     * any field is focused and right after sending.
     */
    private RichTextField title, desc, last;
    private Component message;
    private int px, py, pw, ph;

    public AnnounceScreen(Screen parent) {
        super(Component.m_237115_("utopia.announce.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        pw = Panel.appWidth(this, Math.min(this.f_96543_ - 16, 380));
        ph = Panel.appHeight(this, Math.min(this.f_96544_ - 12, 236));
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;
        int y = py + 42 + 10;
        title = this.m_142416_(new RichTextField(this.f_96547_, px + PAD, y, pw - PAD * 2, 18));
        title.m_94144_(keepTitle);
        // The listener keeps keepTitle in step with every edit, so the text survives rebuilding.
        title.m_94151_(v -> keepTitle = v);
        y += 32;
        // Whether the description had focus, read before the rebuild replaces the field.
        boolean onDesc = last != null && last == desc;
        desc = this.m_142416_(new RichTextField(this.f_96547_, px + PAD, y, pw - PAD * 2, 18));
        desc.m_94144_(keepDesc);
        desc.m_94151_(v -> keepDesc = v);
        y += 24;
        // Style buttons act on the last focused field, or on the title when none has been focused;
        // the extra callback does nothing.
        StyleBar.add(this::m_142416_, px + PAD, y, () -> last == null ? title : last, () -> {});

        int by = py + ph - PAD - 16;
        this.m_142416_(new UtopiaButton(px + PAD, by, 50, 16, Component.m_237115_("utopia.button.back"), this::m_7379_));
        // 전송 방식 토글 — 타이틀 → 알림 → 둘 다 순서로 바뀐다.
        UtopiaButton m = this.m_142416_(new UtopiaButton(px + PAD + 54, by, 100, 16,
                Component.m_237115_("utopia.settings.mode." + mode), () -> {
                    String s;
                    switch (mode) {
                        case "TITLE" -> s = "NOTIFY";
                        case "NOTIFY" -> s = "BOTH";
                        default -> s = "TITLE";
                    };
                    mode = s;
                    this.m_232761_();
                }));
        m.m_257544_(Tooltip.m_257550_(
                Component.m_237115_("utopia.settings.mode.tip")));
        this.m_142416_(new UtopiaButton(px + pw - PAD - 70, by, 70, 16,
                Component.m_237115_("utopia.announce.send"), () -> {
                    // A blank title stops the send and shows a prompt; the description may be
                    // empty.
                    if (title.m_94155_().isBlank()) {
                        message = Component.m_237115_("utopia.announce.need_title");
                        return;
                    }
                    UtopiaNet.sendToServer(new DisplayPackets.Announce(
                            title.m_94155_(), desc.m_94155_(), mode));
                    // The kept values are reset before the layout call, so the rebuilt fields open
                    // with the default title, an empty description and TITLE mode.
                    keepTitle = DEFAULT_TITLE;
                    keepDesc = "";
                    mode = "TITLE";
                    last = null;
                    this.m_232761_();
                }));
        // Focusing the same field again lets typing continue in that input after the mode toggle
        // rebuilds the screen.
        last = onDesc ? desc : title;
        this.m_264313_(last);
    }

    @Override
    public void m_7522_(GuiEventListener l) {
        super.m_7522_(l);
        // Only rich text fields are recorded, so clicking a button leaves last on the field the
        // style bar should edit.
        if (l instanceof RichTextField f) last = f;
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof CashPackets.Result r) {
            // Any result key is shown as is, in yellow, right-aligned beside the send button.
            message = Component.m_237115_(r.key());
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, this.f_96547_, UtopiaText.title("utopia.announce.title"), px, py, pw);

        int y = py + 42;
        g.m_280614_(this.f_96547_, UtopiaText.small("utopia.announce.head"), px + PAD, y, 0xFF8A93A8, false);
        g.m_280614_(this.f_96547_, UtopiaText.small("utopia.announce.desc"), px + PAD, y + 32, 0xFF8A93A8, false);
        // 입력 안내 한 줄 — 패널 너비에 맞춰 자른다.
        g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_,
                Component.m_237115_("utopia.announce.hint"), pw - PAD * 2), px + PAD, y + 70, 0xFF8A93A8, false);

        // 미리보기 — 제목과 설명을 가운데 정렬해 그린다.
        int top = y + 82, bottom = py + ph - PAD - 20;
        g.m_280509_(px + PAD, top, px + pw - PAD, bottom, 0xA0000000);
        int cx = px + pw / 2, mid = (top + bottom) / 2;
        g.m_280168_().m_85836_();
        // 제목은 2배 크기
        g.m_280168_().m_252880_(cx, mid - 14, 0);
        g.m_280168_().m_85841_(2, 2, 1);
        // Vertical bars are shown as spaces in the preview.
        Component t = DisplayText.of(title.m_94155_().replace("|", " "), null, null);
        g.m_280614_(this.f_96547_, t, -this.f_96547_.m_92852_(t) / 2, -4, 0xFFFFFFFF, true);
        g.m_280168_().m_85849_();
        Component d = DisplayText.of(desc.m_94155_().replace("|", " "), null, null);
        // The description is drawn at normal size, so it is centred by subtracting half its width
        // from cx.
        g.m_280614_(this.f_96547_, d, cx - this.f_96547_.m_92852_(d) / 2, mid + 6, 0xFFFFFFFF, true);

        if (message != null) {
            Component msg = UtopiaText.small(message);
            g.m_280614_(this.f_96547_, msg, px + pw - PAD - 74 - this.f_96547_.m_92852_(msg),
                    py + ph - PAD - 12, 0xFFF2C94C, false);
        }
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
