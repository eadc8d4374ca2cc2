/*
 * Tablet app that lists the player's invites and creates invite codes through round trips to the
 * server. Init lays out the panel, keeps the typed name across rebuilds and asks the server for
 * the invite list once per screen. send posts a create request and blocks repeats until receive
 * gets the result. receive stores either the create result, which drives the code card and copy
 * button, or the list and reward data, after which it rebuilds the layout because the panel height
 * depends on the row count. Render draws the code card or intro, then as many rows as fit.
 */
package kr.zallenex.mod.client.invite;

import java.util.List;
import java.util.Locale;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.TimeAgo;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.InvitePackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The invite tablet app.
 *
 * <p>Lists every name the player has invited with its status, shows the
 * reward for invites, and lets them create a new code for a name. The code is
 * shown after creation and is one click from the clipboard.
 */
public class InviteAppScreen extends Screen implements ClientNet.DataReceiver {
    private static final int PAD = 12;

    private final Screen parent;
    private UtopiaTextField name;
    private UtopiaButton inviteBtn;
    private UtopiaButton copyBtn;

    private InvitePackets.CreateResult result;
    /**
     * Empty until the list arrives from the server.
     */
    private List<InvitePackets.Row> rows = List.of();
    /**
     * -1 marks that no reward data has arrived; the reward line is drawn only for a positive
     * amount.
     */
    private long rewardAmount = -1L;
    private int rewardHours;
    /**
     * Set while a create request is in flight so Enter or repeated clicks send only one.
     */
    private boolean sending;
    /**
     * Init runs again on every rebuild, including the one receive triggers, so this flag keeps the
     * list request from repeating.
     */
    private boolean requested;

    private int px, py, pw, ph;

    public InviteAppScreen(Screen parent) {
        super(Component.m_237115_("utopia.app.invite"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        pw = Panel.appWidth(this, Math.min(f_96543_ - 20, 280));
        // Row count is clamped to 1 to 8 before sizing: 0 rows asks for 130, 3 rows 154, and 20
        // rows 214, before Panel.fit and appHeight adjust it.
        ph = Panel.appHeight(this, Panel.fit(f_96544_, 118 + Math.max(1, Math.min(8, rows.size())) * 12));
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        // Rebuilding creates a new field, so its text is carried over here.
        String keep = name == null ? "" : name.m_94155_();
        name = new UtopiaTextField(f_96547_, px + PAD, py + PAD + 32, pw - PAD * 2 - 76, 16)
                .placeholder(Component.m_237115_("utopia.invite.app.name"));
        name.m_94199_(16);
        name.m_94144_(keep);
        m_142416_(name);
        m_7522_(name);
        name.m_93692_(true);

        inviteBtn = m_142416_(new UtopiaButton(px + pw - PAD - 70, py + PAD + 32, 70, 16,
                Component.m_237115_("utopia.invite.app.send"), this::send));

        // Appears with the code card once a code exists.
        copyBtn = m_142416_(new UtopiaButton(px + pw - PAD - 50, py + PAD + 58, 50, 14,
                Component.m_237115_("utopia.invite.app.copy"),
                () -> { if (result != null && result.ok()) f_96541_.f_91068_.m_90911_(result.code()); }));
        // Visibility is derived again on each rebuild so a shown code keeps its copy button.
        copyBtn.f_93624_ = result != null && result.ok();

        m_142416_(new UtopiaButton(px + PAD, py + ph - PAD - 16, 60, 16,
                Component.m_237115_("utopia.button.back"), this::m_7379_));

        if (!requested) {
            requested = true;
            UtopiaNet.sendToServer(new InvitePackets.MyInvitesRequest());
        }
    }

    private void send() {
        // Blank names are ignored; the name is stripped before sending.
        if (sending || name.m_94155_().isBlank()) return;
        sending = true;
        inviteBtn.f_93623_ = false;
        UtopiaNet.sendToServer(new InvitePackets.Create(name.m_94155_().strip()));
    }

    @Override
    public void receive(Object p) {
        if (p instanceof InvitePackets.CreateResult r) {
            result = r;
            sending = false;
            inviteBtn.f_93623_ = true;
            copyBtn.f_93624_ = r.ok();
            // The field is cleared only on success, so a rejected name stays for editing.
            if (r.ok()) name.m_94144_("");
        } else if (p instanceof InvitePackets.MyInvites m) {
            rows = m.rows();
            rewardAmount = m.rewardAmount();
            rewardHours = m.rewardHours();
            // Rebuild so the panel height follows the new row count.
            m_232761_();
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 257 and 335 are the GLFW Enter and keypad Enter keys; they send only while the name
        // field has focus.
        if ((keyCode == 257 || keyCode == 335) && name.m_93696_()) {
            send();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, f_96547_, UtopiaText.title("utopia.app.invite"), px, py, pw);

        int y = py + PAD + 58;

        // ── Code card ──────────────────────────────────────────────
        int w = pw - PAD * 2;
        int ty;
        if (result != null) {
            if (result.ok()) {
                g.m_280614_(f_96547_, UtopiaText.titleText(
                        Component.m_237113_(result.code())), px + PAD, y, 0xFFF2C94C, false);
                // Remaining seconds, clamped at 0 once expired; 125 seconds is passed on as 2
                // minutes and 5 seconds.
                long left = Math.max(0, (result.expiresAt() - System.currentTimeMillis()) / 1000);
                ty = UtopiaText.drawSmallWrapped(g, f_96547_,
                        Component.m_237110_("utopia.invite.app.code_for",
                                result.name(), left / 60, left % 60),
                        px + PAD, y + 16, w, 0xFFE8ECF5);
                ty = UtopiaText.drawSmallWrapped(g, f_96547_,
                        Component.m_237115_("utopia.invite.app.howto"), px + PAD, ty + 2, w, 0xFF8A93A8);
            } else {
                ty = UtopiaText.drawSmallWrapped(g, f_96547_,
                        Component.m_237110_(result.messageKey(), result.name()),
                        px + PAD, y + 4, w, 0xFFE5484D);
            }
        } else {
            ty = UtopiaText.drawSmallWrapped(g, f_96547_,
                    Component.m_237115_("utopia.invite.app.intro"), px + PAD, y + 4, w, 0xFF8A93A8);
            if (rewardAmount > 0) {
                ty = UtopiaText.drawSmallWrapped(g, f_96547_,
                        Component.m_237110_("utopia.invite.app.reward",
                                rewardHours, MoneyText.grouped(rewardAmount)),
                        px + PAD, ty + 3, w, 0xFFF2C94C);
            }
        }

        // The list header stays at least 102 below the content start and moves down when the
        // wrapped card text runs lower.
        int ly = Math.max(py + PAD + 102, ty + 6);
        g.m_280614_(f_96547_, UtopiaText.ui("utopia.invite.app.list"), px + PAD, ly, 0xFFF2C94C, false);
        g.m_280509_(px + PAD, ly + 11, px + pw - PAD, ly + 12, 0xFF2E3A5C);

        // Rows that fit between the header and 28 above the panel bottom; with ph = 214 and the
        // header at py + 114, (214 - 28 - 130) / 12 gives 4 rows.
        int maxRows = Math.max(0, (py + ph - 28 - (ly + 16)) / 12);
        for (int i = 0; i < Math.min(maxRows, rows.size()); i++) {
            InvitePackets.Row r = rows.get(i);
            int ry = ly + 16 + i * 12;
            g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_,
                    Component.m_237113_(r.name()), 104), px + PAD, ry + 1, 0xFFE8ECF5, false);
            // An unrecognised status is drawn grey; its label key is the status lowercased.
            int color = switch (r.status()) {
                case "VERIFIED" -> 0xFF46A758;
                case "PENDING" -> 0xFFF2C94C;
                case "REMOVED" -> 0xFFE5484D;
                default -> 0xFF8A93A8;
            };
            g.m_280614_(f_96547_, UtopiaText.small("utopia.invite.status." + r.status().toLowerCase(Locale.ROOT)),
                    px + PAD + 110, ry + 1, color, false);
            if (r.rewarded()) {
                g.m_280614_(f_96547_, UtopiaText.small("utopia.invite.app.rewarded"),
                        px + PAD + 170, ry + 1, 0xFFF2C94C, false);
            }
            var ago = UtopiaText.small(TimeAgo.of(r.createdAt()));
            // Right-aligned by measuring the text width.
            g.m_280614_(f_96547_, ago, px + pw - PAD - f_96547_.m_92852_(ago), ry + 1, 0xFF8A93A8, false);
        }
        if (rows.isEmpty()) {
            g.m_280614_(f_96547_, UtopiaText.small("utopia.invite.app.none"), px + PAD, ly + 18, 0xFF8A93A8, false);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Closing returns to the screen this app was opened from.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() { return false; }
}
