/*
 * Shows one shop's offer from a ShopPackets.View snapshot and trades by quantity buttons. Each
 * button sends a Trade with the shop position and its quantity. When the server answers, receive
 * either replaces the view and rebuilds the buttons, or sets a coloured result message. The screen
 * does not pause the game.
 */
package kr.zallenex.mod.client.shop;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaContainerScreen;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.ShopPackets;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.shop.ShopService;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * 상점 거래 창 — 패널 본체와 헤더, 품목 슬롯 + 설명, 수량 버튼 한 줄과
 * 닫기 버튼.
 */
public class ShopScreen extends Screen implements ClientNet.DataReceiver {
    private static final int PAD = 12;

    /**
     * Replaced whenever a new View packet arrives; everything drawn and enabled is derived from
     * it.
     */
    private ShopPackets.View view;
    private Component message;
    private boolean messageOk;

    private int px;
    private int py;
    private int pw;
    private int ph;

    public ShopScreen(ShopPackets.View view) {
        super(Component.m_237115_("block.utopia.shop"));
        this.view = view;
    }

    public BlockPos pos() {
        return view.pos();
    }

    /**
     * 최대 거래 수량 — 매입 상점은 내 소지 수량과 상점 공간, 판매 상점은
     * 재고·잔액·2304개가 한도다.
     */
    private int max() {
        // A shop with no item or a price below 1 allows 0, so every button is disabled.
        if (view.item().m_41619_() || view.price() < 1) {
            return 0;
        }
        if (view.buying()) {
            // Example: holding 40 with space for 25 allows 25.
            return Math.min(view.have(), view.space());
        }
        // Example: balance 1000 at price 30 affords 33; with stock 100 the cap is 33, and never
        // more than MAX_QTY. The long value is only cast after the minimum is taken with stock.
        long afford = view.balance() / view.price();
        return (int) Math.min(view.stock(), Math.min(afford, ShopService.MAX_QTY));
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 240 wide and at least 20 pixels narrower than the screen, then
        // centred.
        pw = Panel.appWidth(this, Math.min(f_96543_ - 20, 240));
        ph = Panel.appHeight(this, 150);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        int max = max();

        // 수량 버튼 — 1, 16, 64, 최대. 안 되는 수량은 비활성화한다.
        int bw = (pw - PAD * 2 - 12) / 4;
        int y = py + PAD + 30 + 50;
        int x = px + PAD;
        // The fourth button sends max itself, so with max = 10, only the 1 and max buttons are
        // enabled.
        int[] qs = {1, 16, 64, max};
        for (int i = 0; i < 4; i++) {
            int q = qs[i];
            Component label = i == 3
                    ? Component.m_237110_("utopia.shop.view.max", q)
                    : Component.m_237110_("utopia.shop.view.qty", q);
            UtopiaButton b = m_142416_(new UtopiaButton(x + i * (bw + 4), y, bw, 16, label,
                    () -> UtopiaNet.sendToServer(new ShopPackets.Trade(view.pos(), q))));
            // Owners can never trade here, and a quantity of 0 (max 0) is always disabled.
            b.f_93623_ = !view.isOwner() && q >= 1 && q <= max;
        }

        m_142416_(new UtopiaButton(px + PAD, py + ph - PAD - 16, 50, 16,
                Component.m_237115_("utopia.button.close"), this::m_7379_));
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof ShopPackets.View newView) {
            view = newView;
            // Clears and re-runs init, so quantities and enabled states follow the new view.
            m_232761_(); // 새 상태로 버튼을 다시 만든다
        } else if (packet instanceof CashPackets.Result result) {
            // Only keys ending in ".bought" or ".sold" show green; anything else is red.
            messageOk = result.key().endsWith(".bought") || result.key().endsWith(".sold");
            message = Component.m_237115_(result.key());
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);

        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, f_96547_,
                UtopiaText.title(view.buying() ? "utopia.shop.view.title_buying" : "utopia.shop.view.title_selling",
                        view.owner()),
                px, py, pw);

        // 품목 슬롯 + 설명.
        int y = py + PAD + 30;
        // Same not-ready test as in max(), so the text matches the disabled buttons.
        if (view.item().m_41619_() || view.price() < 1) {
            g.m_280614_(f_96547_, UtopiaText.ui("utopia.shop.view.not_ready"),
                    px + PAD, y + 4, 0xFF8A93A8, false);
        } else {
            UtopiaContainerScreen.slotBg(g, px + PAD - 1, y - 1, 0xFFF2C94C);
            g.m_280480_(view.item(), px + PAD, y);

            int tx = px + PAD + 24;
            g.m_280614_(f_96547_, UtopiaText.ui(view.item().m_41786_().m_6881_()),
                    tx, y, 0xFFE8ECF5, false);
            Component price = UtopiaText.ui(Component.m_237110_("utopia.shop.view.price",
                    MoneyText.grouped(view.price())));
            g.m_280614_(f_96547_, price, tx, y + 11, 0xFFF2C94C, false);

            Component info = view.buying()
                    ? Component.m_237110_("utopia.shop.view.info_buying", view.have(), view.space())
                    : Component.m_237110_("utopia.shop.view.info_selling", view.stock());
            g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, info, pw - PAD * 2),
                    px + PAD, y + 26, 0xFF8A93A8, false);
            g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_,
                            Component.m_237110_(view.buying() ? "utopia.shop.view.hint_buying"
                                    : "utopia.shop.view.hint_selling", MoneyText.grouped(view.balance())),
                            pw - PAD * 2),
                    px + PAD, y + 37, 0xFF8A93A8, false);

            // The item tooltip shows while the mouse is over the 16×16 item.
            if (mouseX >= px + PAD && mouseX < px + PAD + 16 && mouseY >= y && mouseY < y + 16) {
                g.m_280153_(f_96547_, view.item(), mouseX, mouseY);
            }
        }

        if (view.isOwner()) {
            g.m_280614_(f_96547_, UtopiaText.small("utopia.shop.view.owner_preview"),
                    px + PAD, py + 80, 0xFF8A93A8, false);
        }

        // 최근 결과 — 닫기 버튼 오른쪽.
        if (message != null) {
            UtopiaText.drawSmallCentered(g, f_96547_, message,
                    px + PAD + 56, py + ph - PAD - 16, 16,
                    messageOk ? 0xFF46A758 : 0xFFE5484D);
        }

        // Widgets are drawn last, so the buttons sit above the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }
}
