/*
 * Screen where the player enters an invite code against a countdown. The deadline is fixed at
 * construction, and render works out the seconds left on each frame. send posts the code once and
 * disables the button until showError, called by ClientInvite on a rejection, enables it again.
 * Reaching zero only stops the count here; nothing in this class closes the screen.
 */
package kr.zallenex.mod.client.invite;

import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.net.InvitePackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The verification gate. Asks for an invite code before a deadline and
 * cannot be closed with Escape.
 */
public class VerifyScreen extends Screen {
    private static final int PAD = 14;

    private final long deadline;
    private final int attemptsLeft;

    private UtopiaTextField field;
    private UtopiaButton submit;
    private Component error;
    private boolean sent;

    private int px, py, pw, ph;

    public VerifyScreen(int seconds, int attemptsLeft) {
        super(Component.m_237115_("utopia.invite.verify.title"));
        // The multiply is done in long so large second counts cannot overflow int.
        this.deadline = Util.m_137550_() + seconds * 1000L;
        this.attemptsLeft = attemptsLeft;
    }

    @Override
    protected void m_7856_() {
        pw = Math.min(f_96543_ - 20, 260);
        ph = 150;
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        // Carries typed text over when a resize rebuilds the field.
        String keep = field == null ? "" : field.m_94155_();
        field = new UtopiaTextField(f_96547_, px + PAD, py + 70, pw - PAD * 2, 18)
                .placeholder(Component.m_237113_("ABCD-EFGH"));
        // Input is capped at 12 characters.
        field.m_94199_(12);
        field.m_94144_(keep);
        m_142416_(field);
        m_7522_(field);
        field.m_93692_(true);

        submit = m_142416_(new UtopiaButton(
                px + pw - PAD - 80, py + ph - PAD - 18, 80, 18,
                Component.m_237115_("utopia.button.confirm"), this::send));
    }

    private void send() {
        // Blank input and a repeat while a code is in flight are ignored.
        if (sent || field.m_94155_().isBlank()) return;
        sent = true;
        submit.f_93623_ = false;
        UtopiaNet.sendToServer(new InvitePackets.VerifyCode(field.m_94155_()));
    }

    /** Rejected code: re-enable submission and show the reason. */
    void showError(Component c) {
        this.error = c;
        this.sent = false;
        submit.f_93623_ = true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter or keypad Enter sends whichever widget has focus.
        if (keyCode == 257 || keyCode == 335) {
            send();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Returning false stops Escape from closing the screen.
     */
    @Override
    public boolean m_6913_() { return false; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A near-opaque fill over the whole screen, which is why the default background is skipped
        // below.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xF0050810);
        Panel.draw(g, px, py, pw, ph);
        Panel.logo(g, px + PAD, py + PAD - 2);
        g.m_280614_(f_96547_, UtopiaText.title("utopia.invite.verify.title"),
                px + PAD + 20, py + PAD, 0xFFF2C94C, false);

        g.m_280614_(f_96547_, UtopiaText.ui("utopia.invite.verify.desc1"),
                px + PAD, py + 36, 0xFFE8ECF5, false);
        g.m_280614_(f_96547_, UtopiaText.small("utopia.invite.verify.desc2", attemptsLeft),
                px + PAD, py + 50, 0xFF8A93A8, false);

        // Seconds left until the deadline.
        long left = Math.max(0, (deadline - Util.m_137550_()) / 1000);
        var timer = UtopiaText.ui("utopia.invite.verify.left", left);
        // Right-aligned at the panel's top edge, turning red at 10 seconds or fewer.
        g.m_280614_(f_96547_, timer, px + pw - PAD - f_96547_.m_92852_(timer),
                py + PAD + 2, left <= 10 ? 0xFFE5484D : 0xFF8A93A8, false);

        if (error != null) {
            g.m_280614_(f_96547_, UtopiaText.ui(error), px + PAD, py + 96, 0xFFE5484D, false);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty so the default background is not drawn under the fill in render.
     */
    @Override
    public void m_280273_(GuiGraphics g) {
        // No default backdrop; render fills the screen itself.
    }

    /**
     * Keeps the game running while the screen is open.
     */
    @Override
    public boolean m_7043_() { return false; }
}
