/*
 * Lists quests as cards showing the target item, delivery progress, hours left, the reward line
 * and a preview of what delivering the held items would pay. The quest list starts null, so the
 * first init only builds the back button and sends a QuestRequest. The QuestData reply, handled in
 * receive, stores the quests and world tick and rebuilds the screen, which sizes the panel to the
 * list and adds one deliver button per visible card. Scrolling also rebuilds, so the buttons match
 * the cards render draws at the same scroll, and a DeliverResult sets the message shown beside the
 * back button.
 */
package kr.zallenex.mod.client.market;

import java.util.List;

import kr.zallenex.core.market.Quest;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTheme;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.MarketPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Quest board: each quest with progress, time left, reward, and a deliver-from-inventory button. */
public class QuestAppScreen extends Screen implements ClientNet.DataReceiver {
    private static final int PAD = 12;
    /**
     * Vertical pitch of each card in pixels; cards are drawn CARD - 3 tall, which leaves a 3px gap
     * between them.
     */
    private static final int CARD = 46;

    private final Screen parent;
    /**
     * Null until quest data arrives, which is different from an empty list meaning there are no
     * quests.
     */
    private List<Quest> quests;
    /**
     * World tick sent with the quest list; time left is measured from it.
     */
    private long worldTick;
    private Component message;

    private int px, py, pw, ph;
    private int scroll;

    public QuestAppScreen(Screen parent) {
        super(Component.m_237115_("utopia.app.quest"));
        this.parent = parent;
    }

    private static Item item(String id) {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
    }

    /**
     * Sums untagged stacks of the item in the player's main inventory list; used both to enable
     * delivery and to preview the reward.
     */
    private int have(String id) {
        Item it = item(id);
        int n = 0;
        for (ItemStack s : this.f_96541_.f_91074_.m_150109_().f_35974_) {
            if (s.m_150930_(it) && !s.m_41782_()) n += s.m_41613_();
        }
        return n;
    }

    @Override
    protected void m_7856_() {
        this.pw = Panel.appWidth(this, Math.min(this.f_96543_ - 16, 300));
        // Height fits up to five cards, or a 20px line when the list is empty or has not loaded.
        this.ph = Panel.appHeight(this, Panel.fit(this.f_96544_, (this.quests == null || this.quests.isEmpty())
                ? 20 : Math.min(5, this.quests.size()) * CARD));
        this.px = (this.f_96543_ - this.pw) / 2;
        this.py = (this.f_96544_ - this.ph) / 2;
        this.m_142416_(new UtopiaButton(this.px + PAD, this.py + this.ph - PAD - 16, 50, 16, Component.m_237115_("utopia.button.back"), this::m_7379_));
        if (this.quests == null) {
            // Requests the list and stops here; receive then triggers the rebuild that adds the
            // deliver buttons.
            UtopiaNet.sendToServer(new MarketPackets.QuestRequest());
            return;
        }
        // Cards that fit between the list top at py + 42 and the bottom margin, where the +3 lets
        // the last card skip its trailing gap: ph 270 gives (270 - 38 + 3 - 42) / 46 = 4 cards.
        int max = Math.max(0, (this.py + this.ph - 28 - 10 + 3 - (this.py + 42)) / CARD);
        // Re-clamps scroll because a fresh list may be shorter than the old one.
        this.scroll = Math.min(this.scroll, Math.max(0, this.quests.size() - max));
        int end = Math.min(max, this.quests.size() - this.scroll);
        for (int i = 0; i < end; i++) {
            Quest q = this.quests.get(this.scroll + i);
            // Each button sits on its card's row and captures that card's quest, which is why
            // scrolling has to rebuild the buttons.
            UtopiaButton b = this.m_142416_(new UtopiaButton(this.px + this.pw - PAD - 62, this.py + 42 + i * CARD + 8, 62, 16,
                    Component.m_237115_("utopia.quest.deliver"), () -> UtopiaNet.sendToServer(new MarketPackets.Deliver(q.id(), q.itemId()))));
            // Enabled only while the player holds at least one matching untagged item.
            b.f_93623_ = have(q.itemId()) > 0;
        }
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof MarketPackets.QuestData d) {
            this.quests = d.quests();
            this.worldTick = d.worldTick();
            this.m_232761_();  // rebuild rows (deliver buttons) for the fresh list
        } else if (packet instanceof MarketPackets.DeliverResult r) {
            // A result with nothing delivered shows a separate message instead of a zero reward.
            this.message = r.delivered() > 0
                    ? Component.m_237110_("utopia.quest.delivered", r.delivered(), MoneyText.grouped(r.reward()))
                    : Component.m_237115_("utopia.quest.nothing");
        }
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        if (this.quests == null) return false;  // nothing to scroll before the quest list arrives
        // Same fit as in init, since py cancels out; the scroll moves one card per wheel step.
        int max = Math.max(0, (this.ph - 28 - 10 + 3 - 42) / CARD);
        int next = (int) Math.max(0, Math.min(Math.max(0, this.quests.size() - max), this.scroll - Math.signum(delta)));
        // Rebuilds only when the position actually changes.
        if (next != this.scroll) {
            this.scroll = next;
            this.m_232761_();  // reposition the per-card deliver buttons to the scroll
        }
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, this.px, this.py, this.pw, this.ph);
        Panel.header(g, this.f_96547_, UtopiaText.title("utopia.app.quest"), this.px, this.py, this.pw);

        if (this.quests == null) {
            g.m_280614_(this.f_96547_, UtopiaText.ui("utopia.picker.loading"), this.px + PAD, this.py + 42 + 4, 0xFF8A93A8, false);
        } else if (this.quests.isEmpty()) {
            g.m_280614_(this.f_96547_, UtopiaText.ui("utopia.quest.none"), this.px + PAD, this.py + 42 + 4, 0xFF8A93A8, false);
        } else {
            // Must match the count in init so each card lines up with its deliver button.
            int max = Math.max(0, (this.py + this.ph - 28 - 10 + 3 - (this.py + 42)) / CARD);
            int end = Math.min(max, this.quests.size() - this.scroll);
            for (int i = 0; i < end; i++) {
                Quest q = this.quests.get(this.scroll + i);
                int y = this.py + 42 + i * CARD;
                Panel.draw(g, UtopiaTheme.TILE_SPRITE, this.px + PAD, y, this.pw - PAD * 2, CARD - 3);
                ItemStack st = new ItemStack(item(q.itemId()));
                g.m_280480_(st, this.px + PAD + 5, y + 7);
                g.m_280614_(this.f_96547_, UtopiaText.ui(Component.m_237110_("utopia.quest.title", st.m_41786_(), q.needed())),
                        this.px + PAD + 26, y + 4, 0xFFE8ECF5, false);
                // Progress bar under the title line.
                int bw = this.pw - PAD * 2 - 100;
                // The long multiply avoids int overflow, and needed is floored at 1 so a zero
                // target cannot divide by zero: with bw 176, 3 of 8 delivered fills 66px.
                int filled = (int) ((long) bw * q.delivered() / Math.max(1, q.needed()));
                g.m_280509_(this.px + PAD + 26, y + 15, this.px + PAD + 26 + bw, y + 18, 0x60000000);
                g.m_280509_(this.px + PAD + 26, y + 15, this.px + PAD + 26 + filled, y + 18, 0xFF46A758);
                // An expired quest shows 0 rather than a negative time.
                long remaining = Math.max(0, q.expiresWorldTick() - this.worldTick);
                // For example, 2500 ticks left shows 3 and a single tick shows 1.
                long hours = (remaining + 1000 - 1) / 1000;  // rounded up to whole hours
                int have = have(q.itemId());
                // The preview is capped at what the quest still needs, so extra held items do not
                // inflate the shown reward.
                int deliver = Math.min(have, q.remaining());
                // Both detail lines are clipped so long translations don't run under the deliver button.
                int textW = this.pw - PAD * 2 - 26 - 62 - 8;
                g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_, Component.m_237110_("utopia.quest.line",
                        q.delivered(), q.needed(), ClientMarket.exact(q.rewardExact().stripTrailingZeros().toPlainString()), hours, have),
                        textW), this.px + PAD + 26, y + 21, 0xFF8A93A8, false);
                g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_, Component.m_237110_("utopia.quest.reward_preview",
                        deliver, MoneyText.grouped(q.rewardFor(deliver))), textW), this.px + PAD + 26, y + 32, 0xFFF2C94C, false);
            }
        }

        if (this.message != null) {
            // The message shares the bottom line with the back button, starting just to its right.
            UtopiaText.drawSmallCentered(g, this.f_96547_, this.message, this.px + PAD + 56, this.py + this.ph - PAD - 16, 16, 0xFF46A758);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Returns to the parent screen.
     */
    @Override
    public void m_7379_() { this.f_96541_.m_91152_(this.parent); }

    /**
     * The game keeps running while the quest board is open.
     */
    @Override
    public boolean m_7043_() { return false; }
}
