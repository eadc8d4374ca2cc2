/*
 * Admin editor for one market item. It draws the item's price, current buy and sell quotes, and
 * stock against target from a Detail packet. Its buttons send AdminItem packets made of an action
 * string and a value. Server replies come through receive: a Detail for the same item replaces the
 * data and rebuilds the widgets, and a Result sets a status line. Only the base price action
 * carries a nonzero value, and only price reset passes through a confirmation screen.
 */
package kr.zallenex.mod.client.market;

import java.util.List;
import java.util.OptionalLong;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.ConfirmScreen;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.MarketPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * 어드민 품목 편집.
 *
 * 버튼은 누르면 바로 서버에 요청을 보내고, 가격 리셋만 확인 화면을 한 번 더 거친다.
 */
public class AdminItemScreen extends Screen implements ClientNet.DataReceiver {
    /**
     * Inner margin used for every widget and text row inside the panel.
     */
    private static final int PAD = 12;

    private final Screen parent;
    private final String itemId;
    private final ItemStack icon;
    /**
     * Replaced by receive. Each rebuild rereads it, so button labels and the optional reset row
     * follow the latest server state.
     */
    private MarketPackets.Detail data;

    private UtopiaTextField base;
    private UtopiaButton apply;
    /**
     * Survives rebuilds because init never resets it; messageOk picks green or red.
     */
    private Component message;
    private boolean messageOk;

    /**
     * Panel rectangle, recomputed on every init from the current screen size.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;

    public AdminItemScreen(Screen parent, MarketPackets.Detail data) {
        super(Component.m_237115_("utopia.market.admin.title"));
        this.parent = parent;
        // The id is fixed for the screen's life; later Details for any other id are ignored.
        this.itemId = data.itemId();
        this.icon = new ItemStack(MarketAppScreen.item(this.itemId));
        this.data = data;
    }

    private void send(String action, long value) {
        UtopiaNet.sendToServer(new MarketPackets.AdminItem(this.itemId, action, value));
    }

    @Override
    protected void m_7856_() {
        this.pw = Math.min(this.f_96543_ - 20, 300);
        // The reset-price row exists only for versioned prices. Example: priceVersion 3 asks for
        // 96+20+4+16 = 136 pixels of content, and 0 asks for 116.
        int actionsHeight = this.data.priceVersion() > 0L ? 20 : 0;
        this.ph = Panel.fit(this.f_96544_, 96 + actionsHeight + 4 + 16);
        this.px = (this.f_96543_ - this.pw) / 2;
        this.py = (this.f_96544_ - this.ph) / 2;

        // Sits below the info box that render draws at py+42 with height 46, plus a 10 pixel gap.
        int y = this.py + 42 + 46 + 10;
        // Keeps typed text across rebuilds, so a Detail arriving mid-edit does not wipe the field;
        // on the first init there is no field yet, so it starts empty.
        String keep = this.base == null ? "" : this.base.m_94155_();
        this.base = this.m_142416_(new UtopiaTextField(
                this.f_96547_, this.px + PAD, y, this.pw - PAD * 2 - 64, 16)
                .placeholder(Component.m_237115_("utopia.market.admin.base_hint")));
        this.base.m_94199_(16);
        this.base.m_94144_(keep);
        // Attached only after the restored text is set. update reads apply, which is created
        // below, so the button state is computed once at the end of init.
        this.base.m_94151_(v -> this.update());
        this.apply = this.m_142416_(new UtopiaButton(this.px + this.pw - PAD - 60, y, 60,
                16, Component.m_237115_("utopia.settings.apply"), () -> {
            OptionalLong v = MoneyText.parse(this.base.m_94155_());
            // Unparsable text sends nothing. On success the field is cleared, and the server's
            // reply then redraws the screen.
            if (v.isPresent()) {
                this.send("base", v.getAsLong());
                this.base.m_94144_("");
            }
        }));

        // 누르면 바로 서버에 보내는 버튼들.
        int by = y + 16 + 8;
        // Three equal buttons with 4 pixel gaps. Example: pw 300 gives (300-24-8)/3 = 89, so the
        // buttons start at px+12, px+105 and px+198, and the last ends at px+287.
        int bw = (this.pw - PAD * 2 - 8) / 3;
        // The label reflects the current state from data. The action needs no amount, so 0 is
        // sent.
        this.m_142416_(new UtopiaButton(this.px + PAD, by, bw, 16,
                Component.m_237115_(this.data.buyEnabled()
                        ? "utopia.market.admin.buy_on" : "utopia.market.admin.buy_off"),
                () -> this.send("buy", 0L)));
        this.m_142416_(new UtopiaButton(this.px + PAD + bw + 4, by, bw, 16,
                Component.m_237115_(this.data.sellEnabled()
                        ? "utopia.market.admin.sell_on" : "utopia.market.admin.sell_off"),
                () -> this.send("sell", 0L)));
        this.m_142416_(new UtopiaButton(this.px + PAD + 2 * (bw + 4), by, bw, 16,
                Component.m_237115_("utopia.market.admin.reset_stock"),
                () -> this.send("stock", 0L)));

        // 가격 리셋은 확인 화면을 거친다.
        if (this.data.priceVersion() > 0L) {
            Component title = Component.m_237115_("utopia.market.admin.reset_price");
            this.m_142416_(new UtopiaButton(this.px + PAD, by + 20,
                    this.pw - PAD * 2, 16, title,
                    () -> this.f_96541_.m_91152_(new ConfirmScreen(this, title,
                            List.of(Component.m_237115_("utopia.market.admin.reset_price_detail")),
                            Component.m_237115_("utopia.button.confirm"),
                            () -> this.send("reset_price", 0L)))));
        }

        // Bottom-left of the panel. It reuses the close override below, which returns to the
        // parent screen.
        this.m_142416_(new UtopiaButton(this.px + PAD, this.py + this.ph - PAD - 16,
                50, 16, Component.m_237115_("utopia.button.back"), this::m_7379_));
        this.update();
    }

    private void update() {
        OptionalLong v = MoneyText.parse(this.base.m_94155_());
        // Enabled only for a parsed amount above zero, so text that parses to 0 leaves apply
        // disabled.
        this.apply.f_93623_ = v.isPresent() && v.getAsLong() > 0L;
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof MarketPackets.Detail d && d.itemId().equals(this.itemId)) {
            this.data = d;
            // 새 상태로 위젯을 다시 만든다.
            this.m_232761_();
        } else if (packet instanceof CashPackets.Result r) {
            // A result key ending in "saved" is shown green; any other key is shown red.
            this.messageOk = r.key().endsWith("saved");
            this.message = Component.m_237115_(r.key());
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, this.px, this.py, this.pw, this.ph);
        Panel.header(g, this.f_96547_, UtopiaText.titleText(Component.m_237110_(
                "utopia.market.admin.title_item", MarketAppScreen.name(this.itemId))),
                this.px + 18, this.py, this.pw - 18);
        g.m_280480_(this.icon, this.px + PAD + 1, this.py + PAD + 1);

        int y = this.py + 42;
        g.m_280509_(this.px + PAD, y, this.px + this.pw - PAD, y + 46, 0x40000000);
        // indexBps is in basis points, so 10250 becomes 102.5 and prints as "102.5%".
        String index = String.format("%.1f%%", this.data.indexBps() / 100.0);
        // Versioned prices show only the catalog base; otherwise the raw base is shown with the
        // index.
        Component catalog = this.data.priceVersion() > 0L
                ? Component.m_237110_("utopia.market.admin.catalog",
                        MoneyText.grouped(this.data.rawBase()))
                : Component.m_237110_("utopia.market.admin.raw",
                        MoneyText.grouped(this.data.rawBase()), index);
        g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_,
                catalog, this.pw - PAD * 2 - 12), this.px + PAD + 6, y + 5, 0xFFE8ECF5,
                false);
        g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_,
                Component.m_237110_("utopia.market.admin.now",
                        ClientMarket.exact(this.data.buyExact()),
                        ClientMarket.exact(this.data.sellExact())),
                this.pw - PAD * 2 - 12), this.px + PAD + 6, y + 18, 0xFFF2C94C, false);
        g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_,
                Component.m_237110_("utopia.market.admin.stock",
                        MoneyText.grouped(this.data.stock()),
                        MoneyText.grouped(this.data.target())),
                this.pw - PAD * 2 - 12), this.px + PAD + 6, y + 31, 0xFF8A93A8, false);

        if (this.message != null) {
            // Starts 58 pixels past the margin, to the right of the 50-wide back button on the
            // same row.
            UtopiaText.drawSmallCentered(g, this.f_96547_, this.message,
                    this.px + PAD + 58, this.py + this.ph - PAD - 16,
                    16, this.messageOk ? 0xFF46A758 : 0xFFE5484D);
        }
        // Called last so the widgets are painted over the panel and the text rows.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_280273_(GuiGraphics g) {
    }

    @Override
    public void m_7379_() {
        // Only returns to the parent screen; state held here is dropped with this instance.
        this.f_96541_.m_91152_(this.parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
