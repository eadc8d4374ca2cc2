/*
 * Shows the player's mailbox as a centred panel of paged rows, each with its own claim button,
 * with back, send, claim-all and page-arrow buttons along the bottom. m_7856_ lays out the buttons
 * from the current data and page, and until an inbox has arrived it only asks the server for one.
 * receive swaps in each new MailPackets.Inbox and calls m_232761_ so the layout runs again, while
 * CashPackets.Result keys become a coloured status line. The render method walks the same page
 * slice as m_7856_, so both must use the same row arithmetic for the claim buttons to line up with
 * their rows.
 */
package kr.zallenex.mod.client.mail;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.PickPlayerScreen;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.TimeAgo;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaContainerScreen;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTheme;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.MailPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Mail app: the inbox with per-row claims, claim-all and a send button. */
public class MailAppScreen extends Screen implements ClientNet.DataReceiver {

    private static final int PAD = 12;
    /**
     * Vertical space per mail row in pixels; layout, paging and drawing all step by this amount.
     */
    private static final int ROW = 34;

    private final Screen parent;
    private MailPackets.Inbox data;
    private Component message;
    private boolean messageOk;

    private int px;
    private int py;
    private int pw;
    private int ph;
    private int page;
    private UtopiaButton prev;
    private UtopiaButton next;

    public MailAppScreen(Screen parent) {
        super(Component.m_237115_("utopia.app.mail"));
        this.parent = parent;
    }

    private int perPage() {
        // Takes three 24-pixel bands off the panel height and divides the rest into rows, never
        // below 1, so the page maths cannot divide by zero; for example ph 200 gives (200-72)/34 =
        // 3 rows.
        return Math.max(1, (ph - 24 - 24 - 24) / ROW);
    }

    @Override
    protected void m_7856_() {
        pw = Panel.appWidth(this, Math.min(this.f_96543_ - 20, 320));
        // Size to the mail actually shown.
        int shown = data == null || data.rows().isEmpty()
            ? 0 : Math.min(4, data.rows().size());
        // Asks for room for up to four rows, or for one short line when there is no mail; four
        // rows come to 4*34+12 = 148 before Panel.fit and Panel.appHeight adjust it.
        ph = Panel.appHeight(this, Panel.fit(this.f_96544_,
            shown == 0 ? PAD + 12 : shown * ROW + PAD));
        this.px = (this.f_96543_ - pw) / 2;
        this.py = (this.f_96544_ - ph) / 2;
        int by = py + ph - PAD - 16;
        this.m_142416_(new UtopiaButton(px + PAD, by, 50, 16,
            Component.m_237115_("utopia.button.back"), this::m_7379_));
        // Send opens a player picker that returns to this screen, and choosing a player sends a
        // Compose request carrying that player's uuid.
        this.m_142416_(new UtopiaButton(px + pw - PAD - 64, by, 64, 16,
            Component.m_237115_("utopia.mail.app.send"), () ->
                this.f_96541_.m_91152_(new PickPlayerScreen(this,
                    Component.m_237115_("utopia.mail.app.send_pick"), "all", e ->
                        UtopiaNet.sendToServer(new MailPackets.Compose(e.uuid()))))));
        // Without data only the back and send buttons exist; the layout runs again once receive
        // stores the inbox.
        if (data == null) {
            // A claim of -1 requests the inbox.
            UtopiaNet.sendToServer(new MailPackets.Claim(-1L));
            return;
        }
        if (!data.rows().isEmpty()) {
            // The claim-all button sends claim id 0, which is distinct from the per-row ids and
            // from the -1 inbox request.
            this.m_142416_(new UtopiaButton(px + pw - PAD - 132, by, 64, 16,
                Component.m_237115_("utopia.mail.app.claim_all"), () ->
                    UtopiaNet.sendToServer(new MailPackets.Claim(0L))));
        }
        // Ceiling division: 7 rows at 3 per page give (7+2)/3 = 3 pages, and an empty inbox still
        // counts as one page.
        int pages = Math.max(1, (data.rows().size() + perPage() - 1) / perPage());
        // Pulls page back when the rows shrink; for example, claiming from 7 rows down to 3 leaves
        // only page 0.
        page = Math.min(page, pages - 1);
        // Both arrows are reset so the scroll handler never presses buttons left over from an
        // earlier layout.
        next = null;
        prev = null;
        if (pages > 1) {
            // Each arrow changes page and then calls m_232761_, and the f_93623_ flags set just
            // after stop paging past either end.
            prev = this.m_142416_(new UtopiaButton(px + PAD + 56, by, 16, 16,
                Component.m_237113_("<"), () -> { page = Math.max(0, page - 1); this.m_232761_(); }));
            prev.f_93623_ = page > 0;
            next = this.m_142416_(new UtopiaButton(px + PAD + 76, by, 16, 16,
                Component.m_237113_(">"), () -> { page++; this.m_232761_(); }));
            next.f_93623_ = page < pages - 1;
        }
        int y = py + PAD + 30;
        for (int i = page * perPage(); i < Math.min(data.rows().size(), (page + 1) * perPage()); i++) {
            MailPackets.Row r = data.rows().get(i);
            // Each claim button captures its own row's id, so it claims that mail even if the list
            // changes later.
            this.m_142416_(new UtopiaButton(px + pw - PAD - 40, y + 8, 40, 16,
                Component.m_237115_("utopia.mail.app.claim"), () ->
                    UtopiaNet.sendToServer(new MailPackets.Claim(r.id()))));
            y += ROW;
        }
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // A positive delta picks prev and a negative one picks next; the button is pressed only if
        // it exists and its f_93623_ is set, otherwise the scroll goes to super.
        UtopiaButton b = delta > 0 ? prev : next;
        if (delta != 0 && b != null && b.f_93623_) {
            b.m_5691_();
            return true;
        }
        return super.m_6050_(x, y, delta);
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof MailPackets.Inbox d) {
            this.data = d;
            this.m_232761_();
        } else if (packet instanceof CashPackets.Result r) {
            // Result keys ending in claimed or sent count as success and are drawn green; any
            // other key is drawn red.
            this.messageOk = r.key().endsWith("claimed") || r.key().endsWith("sent");
            this.message = Component.m_237115_(r.key());
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, this.f_96547_, UtopiaText.title("utopia.app.mail"), px, py, pw);
        // Records the item under the mouse during the row loop so that its tooltip can be drawn
        // last, over the buttons.
        ItemStack hovered = ItemStack.f_41583_;

        if (data == null) {
            g.m_280614_(this.f_96547_, UtopiaText.ui("utopia.picker.loading"),
                px + PAD, py + PAD + 30, 0xFF8A93A8, false);
        } else if (data.rows().isEmpty()) {
            g.m_280614_(this.f_96547_, UtopiaText.ui("utopia.mail.app.empty"),
                px + PAD, py + PAD + ROW, 0xFF8A93A8, false);
        } else {
            Component count = UtopiaText.small(Component.m_237110_("utopia.mail.app.count",
                data.rows().size()));
            g.m_280614_(this.f_96547_, count, px + pw - PAD - this.f_96547_.m_92852_(count),
                py + PAD + 4, 0xFF8A93A8, false);
            int y = py + PAD + 30;
            // Uses the same slice as m_7856_, so each drawn row lines up with its claim button at
            // y + 8.
            for (int i = page * perPage(); i < Math.min(data.rows().size(), (page + 1) * perPage()); i++) {
                MailPackets.Row r = data.rows().get(i);
                g.m_280509_(px + PAD - 2, y - 2, px + pw - PAD + 2, y + ROW - 4,
                    0x40000000);
                int x = px + PAD + 2;
                g.m_280614_(this.f_96547_, UtopiaText.ui(Component.m_237113_(r.from())),
                    x, y + 1, 0xFFF2C94C, false);
                int nx = x + this.f_96547_.m_92852_(UtopiaText.ui(
                    Component.m_237113_(r.from()))) + 6;
                Component at = UtopiaText.small(TimeAgo.of(r.at()));
                g.m_280614_(this.f_96547_, at, nx, y + 2, 0xFF8A93A8, false);
                if (r.money() > 0) {
                    Component m = UtopiaText.ui(Component.m_237113_("+" + MoneyText.grouped(r.money())));
                    // The money starts at least 50 pixels after the time text, further if the time
                    // text is wider, which keeps the coins in a column across rows.
                    int coinX = nx + Math.max(50, this.f_96547_.m_92852_(at) + 6);
                    Panel.sprite(g, UtopiaTheme.COIN_SPRITE, coinX, y);
                    g.m_280614_(this.f_96547_, m, coinX + 11, y + 1, 0xFF46A758, false);
                }
                int ix = x;
                for (ItemStack s : r.items()) {
                    UtopiaContainerScreen.slotBg(g, ix - 1, y + 11, 0xFF2E3A5C);
                    g.m_280480_(s, ix, y + 12);
                    g.m_280370_(this.f_96547_, s, ix, y + 12);
                    // The hit box is the 16x16 item square, and items sit 18 pixels apart.
                    if (mouseX >= ix && mouseX < ix + 16 && mouseY >= y + 12 && mouseY < y + 28) {
                        hovered = s;
                    }
                    ix += 18;
                }
                if (!r.message().isEmpty()) {
                    // The memo is cut to the space between the last item and the 40-pixel claim
                    // button, leaving a small gap on each side.
                    String msg = this.f_96547_.m_92834_(r.message(),
                        px + pw - PAD - 46 - ix - 4);
                    g.m_280614_(this.f_96547_, UtopiaText.small(Component.m_237113_(msg)),
                        ix + 4, y + 17, 0xFFE8ECF5, false);
                }
                y += ROW;
            }
        }
        if (message != null) {
            g.m_280614_(this.f_96547_, UtopiaText.small(message),
                px + PAD, py + ph - PAD - 28,
                messageOk ? 0xFF46A758 : 0xFFE5484D, false);
        }
        // super draws the buttons, so the tooltip drawn next sits on top of them.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (!hovered.m_41619_()) {
            g.m_280153_(this.f_96547_, hovered, mouseX, mouseY);
        }
    }

    /**
     * The back button also calls this method, so both ways out return to parent.
     */
    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
