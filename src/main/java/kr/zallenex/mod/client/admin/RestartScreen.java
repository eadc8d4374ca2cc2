/*
 * Shows an admin restart panel that builds its form only after a DisplayPackets.RestartStatus
 * arrives. Until then, m_7856_ adds just a back button and sends Restart(-1, "", false). When a
 * status arrives, receive stores it with its arrival time and calls m_232761_. With a status
 * present, preset buttons fill the seconds field. START fills in defaults, clamps the seconds and
 * goes through a ConfirmScreen, whose callback sends Restart(seconds, reason, false) and returns
 * here. Render counts the remaining seconds down from the arrival time, and the key of any
 * CashPackets.Result is shown as a bottom message.
 */
package kr.zallenex.mod.client.admin;

import java.util.Arrays;
import java.util.List;

import kr.zallenex.mod.client.ui.ConfirmScreen;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.DisplayPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 자동 재부팅 카운트다운 화면.
 * 열면 상태를 요청하고, 응답이 오면 현재 예약 상태와 입력폼(서버 기본값은 placeholder)을 그린다.
 * 예약돼 있으면 받은 시점 이후 경과한 만큼 차감한 남은 초를 보여 준다. START 는 ConfirmScreen 을 한 번 거쳐 확정한다.
 * 서버가 준 결과 문구를 하단에 띄운다.
 */
public final class RestartScreen extends Screen implements ClientNet.DataReceiver {

    private static final int PAD = 12;

    private final Screen parent;
    private DisplayPackets.RestartStatus status;
    /**
     * Wall-clock milliseconds when status arrived; render subtracts the time elapsed since then
     * from status.left().
     */
    private long statusAt;

    private UtopiaTextField seconds;
    private UtopiaTextField reason;
    /**
     * Text copied out of the old fields before new ones replace them, so typed input survives a
     * rebuild; empty on the first build.
     */
    private String keepSeconds = "";
    private String keepReason = "";
    /**
     * Set from a CashPackets.Result key and kept until the next result replaces it; while null, no
     * bottom line is drawn.
     */
    private Component message;
    private int px;
    private int py;
    private int pw;
    private int ph;

    public RestartScreen(Screen parent) {
        super(Component.m_237115_("utopia.restart.ui.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // 재빌드(상태 수신·크기 변경) 시 입력 중이던 값을 보존한다.
        if (seconds != null) {
            keepSeconds = seconds.m_94155_();
            keepReason = reason.m_94155_();
        }
        // The panel is at most 320 by 200, smaller on small windows, and centred; render reuses
        // px, py, pw and ph for every element it draws.
        pw = Panel.appWidth(this, Math.min(this.f_96543_ - 16, 320));
        ph = Panel.appHeight(this, Math.min(this.f_96544_ - 12, 200));
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;
        m_142416_(new UtopiaButton(px + PAD, py + ph - PAD - 16, 50, 16, Component.m_237115_("utopia.button.back"), this::m_7379_));
        // Every build without a status sends the request again, so the form below is built only
        // once receive has stored a status.
        if (status == null) {
            UtopiaNet.sendToServer(new DisplayPackets.Restart(-1, "", false));
            return;
        }

        // 예약 프리셋 — 서버가 내려준 콤마 목록(앞 6개)을 버튼으로. 누르면 초 칸을 채운다.
        int y = py + 42 + 26;
        // Non-numeric entries are dropped before the cap of six, e.g. "10, 30,x,60" gives [10, 30,
        // 60]; with pw 320 each button is then (320 - 24 - 8) / 3 = 96 px wide with 4 px gaps.
        List<Integer> presets = Arrays.stream(status.presets().split(","))
                .map(String::strip).filter(v -> v.matches("\\d+")).map(Integer::parseInt).limit(6).toList();
        int bw = presets.isEmpty() ? 0 : (pw - PAD * 2 - 4 * (presets.size() - 1)) / presets.size();
        for (int i = 0; i < presets.size(); i++) {
            final int s = presets.get(i);
            // s is a fresh copy on each iteration, so each button's lambda writes its own preset
            // into the seconds field.
            m_142416_(new UtopiaButton(px + PAD + i * (bw + 4), y, bw, 18, Component.m_237113_(label(s)), () -> seconds.m_94144_(String.valueOf(s))));
        }
        y += 34;
        // The server default is only a placeholder here; START falls back to defaultSeconds when
        // this field is left empty.
        seconds = m_142416_(new UtopiaTextField(this.f_96547_, px + PAD + 40, y, 60, 16)
                .placeholder(Component.m_237113_(String.valueOf(status.defaultSeconds()))));
        seconds.m_94153_(v -> v.matches("\\d{0,4}")); // 숫자만(최대 4자리)
        seconds.m_94144_(keepSeconds);
        reason = m_142416_(new UtopiaTextField(this.f_96547_, px + PAD + 140, y, pw - PAD * 2 - 140, 16)
                .placeholder(Component.m_237113_(status.defaultReason())));
        reason.m_94199_(60);
        reason.m_94144_(keepReason);
        // 액션 — 예약 중이면 CANCEL, 항상 START(확정 거침 후).
        int by = py + ph - PAD - 16;
        // CANCEL is added only when the received status has time left, and it sends Restart(0, "",
        // true) without any confirmation step.
        if (status.left() > 0) {
            m_142416_(new UtopiaButton(px + pw - PAD - 150, by, 70, 16, Component.m_237115_("utopia.restart.ui.cancel"),
                    () -> UtopiaNet.sendToServer(new DisplayPackets.Restart(0, "", true))));
        }
        m_142416_(new UtopiaButton(px + pw - PAD - 76, by, 76, 16, Component.m_237115_("utopia.restart.ui.start"), () -> {
            // An empty field takes defaultSeconds, and the value is then clamped to 5..3600, so
            // "2" becomes 5 and "9999" becomes 3600.
            int s = seconds.m_94155_().isEmpty() ? status.defaultSeconds() : Integer.parseInt(seconds.m_94155_());
            s = Math.max(5, Math.min(3600, s));
            // fs and r are fixed when START is pressed, so the confirm text and the packet sent
            // afterwards carry the same values.
            final int fs = s;
            String r = reason.m_94155_().isBlank() ? status.defaultReason() : reason.m_94155_().strip();
            f_96541_.m_91152_(new ConfirmScreen(this, Component.m_237115_("utopia.restart.ui.title"),
                    List.of(Component.m_237110_("utopia.restart.ui.confirm1", label(fs), r), Component.m_237115_("utopia.restart.ui.confirm2")),
                    Component.m_237115_("utopia.restart.ui.start"),
                    () -> {
                        UtopiaNet.sendToServer(new DisplayPackets.Restart(fs, r, false));
                        // Coming back to this same instance keeps status, statusAt and the typed
                        // text, instead of starting again from a null status.
                        f_96541_.m_91152_(this);
                    }));
        }));
    }

    /** 초 → "5초" / "2분" (정확한 분 배수면 분). */
    private static String label(int s) {
        // 120 gives 2분; 90 gives 90초 because it is not a whole number of minutes; 30 gives 30초
        // because values under 60 never use minutes.
        return s >= 60 && s % 60 == 0 ? (s / 60) + "분" : s + "초";
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof DisplayPackets.RestartStatus st) {
            this.status = st;
            // The time is stamped on receipt rather than at render, so the countdown measures the
            // real time since the server reported.
            this.statusAt = System.currentTimeMillis();
            m_232761_();
        } else if (packet instanceof CashPackets.Result r) {
            this.message = Component.m_237115_(r.key()); // 서버 결과 문구
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, this.f_96547_, UtopiaText.title("utopia.restart.ui.title"), px, py, pw);
        int y = py + 42;
        if (status == null) {
            g.m_280614_(this.f_96547_, UtopiaText.small("utopia.picker.loading"), px + PAD, y + 4, 0xFF8A93A8, false);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        // 현재 예약 상태 — 경과분 차감해 '남은 초'를 실시간으로.
        long left = status.left() > 0 ? Math.max(0, status.left() - (System.currentTimeMillis() - statusAt) / 1000) : -1;
        Component head = left >= 0
                ? Component.m_237110_("utopia.restart.ui.running", left, status.reason())
                : Component.m_237115_("utopia.restart.ui.idle");
        g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_, head, pw - PAD * 2), px + PAD, y + 2, left >= 0 ? 0xFFE5484D : 0xFF8A93A8, false);
        g.m_280614_(this.f_96547_, UtopiaText.small("utopia.restart.ui.presets"), px + PAD, y + 15, 0xFF8A93A8, false);

        // 입력 라벨 — 초 칸과 사유 칸 앞.
        int fy = y + 60;
        // The labels line up with the input row: fy equals py + 102, the row of the fields. The
        // reason label starts at px + 120, just before the reason field at px + 152.
        kr.zallenex.mod.client.ui.UtopiaText.drawSmallCentered(g, this.f_96547_, Component.m_237115_("utopia.restart.ui.seconds"),
                px + PAD, fy, 16, 0xFFE8ECF5);
        kr.zallenex.mod.client.ui.UtopiaText.drawSmallCentered(g, this.f_96547_, Component.m_237115_("utopia.restart.ui.reason"),
                px + PAD + 40 + 60 + 8, fy, 16, 0xFFE8ECF5);
        // 안내 문구 — 본문 너비를 넘지 않게 줄임표로 자른다.
        g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_, Component.m_237115_("utopia.restart.ui.help"), pw - PAD * 2), px + PAD, fy + 24, 0xFF8A93A8, false);

        // 서버 결과 문구 — 하단.
        if (message != null) {
            Component m = kr.zallenex.mod.client.ui.UtopiaText.small(message);
            // Offset so the message starts right of the back button, which spans px + 12 to px +
            // 62 on the same bottom row.
            g.m_280614_(this.f_96547_, m, px + PAD + 56, py + ph - PAD - 12, 0xFFF2C94C, false);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_280273_(GuiGraphics g) { /* 배경은 render 에서 ScreenBackdrop 으로 그린다 */ }

    @Override
    public void m_7379_() {
        // Also reached from the back button; it shows the screen passed to the constructor.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
