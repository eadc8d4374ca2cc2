/*
 * Lets the player send money and a memo to the recipient named by MailComposeMenu, showing the fee
 * and the current balance as well. The amount field's responder re-checks on every edit whether
 * Send is enabled. doSend disables Send and sends a MailPackets.Send. The next CashPackets.Result
 * that arrives through receive shows its message and runs update, so Send can be used again.
 */
package kr.zallenex.mod.client.mail;

import java.util.OptionalLong;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ClientState;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaContainerScreen;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.mail.MailComposeMenu;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.MailPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Mail compose screen: money amount, memo and a Send button. */
public class MailComposeScreen extends UtopiaContainerScreen<MailComposeMenu> implements ClientNet.DataReceiver {

    private UtopiaTextField amount;
    private UtopiaTextField memo;
    private UtopiaButton send;
    private Component message;

    public MailComposeScreen(MailComposeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 196, 196);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int x = this.f_97735_ + 12;
        int y = this.f_97736_ + 30 + 24;
        this.amount = this.m_142416_(new UtopiaTextField(this.f_96547_, x, y, 80, 14)
            .placeholder(Component.m_237115_("utopia.mail.compose.amount")));
        // The amount is capped at 16 characters, and every edit re-checks it through update.
        this.amount.m_94199_(16);
        this.amount.m_94151_(v -> this.update());
        this.memo = this.m_142416_(new UtopiaTextField(this.f_96547_, x + 84, y,
            this.f_97726_ - 24 - 84, 14)
            .placeholder(Component.m_237115_("utopia.mail.compose.memo")));
        this.memo.m_94199_(60);
        this.send = this.m_142416_(new UtopiaButton(this.f_97735_ + this.f_97726_ - 12 - 56, y + 22, 56, 16,
            Component.m_237115_("utopia.mail.compose.send"), this::doSend));
        this.update();
    }

    /** Parses the amount ("" → 0; bad text → absent). */
    private OptionalLong money() {
        String v = this.amount.m_94155_().strip();
        // A blank field means 0, so a mail with only a memo is allowed; any other text goes to
        // MoneyText.parse, and an empty result marks the text as invalid.
        return v.isEmpty() ? OptionalLong.of(0) : MoneyText.parse(v);
    }

    /** Send is enabled whenever the amount is valid. */
    private void update() {
        OptionalLong m = this.money();
        // The responder is registered before send is created, so update can run while send is
        // still null.
        if (this.send != null) {
            this.send.f_93623_ = m.isPresent() && m.getAsLong() >= 0;
        }
    }

    private void doSend() {
        OptionalLong m = this.money();
        if (m.isPresent()) {
            // Send stays disabled until a result arrives, so repeated clicks cannot send twice
            // while the first request is pending.
            this.send.f_93623_ = false;
            UtopiaNet.sendToServer(new MailPackets.Send(m.getAsLong(), this.memo.m_94155_()));
        }
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof CashPackets.Result r) {
            // Any result, success or failure, re-enables Send as long as the amount is still
            // valid.
            this.message = Component.m_237115_(r.key());
            this.update();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280614_(this.f_96547_, UtopiaText.title("utopia.mail.compose.to",
            this.f_97732_.toName), this.f_97735_ + 12, this.f_97736_ + 10, 0xFFF2C94C, false);
        int y = this.f_97736_ + 30 + 42;
        OptionalLong m = this.money();
        // Invalid text shows an error line in red, a positive amount previews the grouped sum, and
        // zero shows the hint.
        Component line1 = m.isEmpty()
            ? Component.m_237115_("utopia.cash.result.invalid_amount")
            : m.getAsLong() > 0
                ? Component.m_237110_("utopia.mail.compose.with_money", MoneyText.grouped(m.getAsLong()))
                : Component.m_237115_("utopia.mail.compose.hint");
        g.m_280614_(this.f_96547_, UtopiaText.small(line1),
            this.f_97735_ + 12, y, m.isPresent() ? 0xFF8A93A8 : 0xFFE5484D, false);
        g.m_280614_(this.f_96547_, UtopiaText.small(Component.m_237110_("utopia.mail.compose.fee",
            MoneyText.grouped(this.f_97732_.fee))), this.f_97735_ + 12, y + 10, 0xFF8A93A8, false);
        g.m_280614_(this.f_96547_, UtopiaText.small(Component.m_237110_("utopia.mail.compose.balance",
            MoneyText.grouped(ClientState.balance()))), this.f_97735_ + 12, y + 20, 0xFF8A93A8, false);
        if (this.message != null) {
            // The message is right-aligned near the bottom of the panel and is always red,
            // whatever the result key.
            g.m_280614_(this.f_96547_, UtopiaText.small(this.message),
                this.f_97735_ + this.f_97726_ - 12
                    - this.f_96547_.m_92852_(UtopiaText.small(this.message)),
                this.f_97736_ + 114 - 11, 0xFFE5484D, false);
        }
    }
}
