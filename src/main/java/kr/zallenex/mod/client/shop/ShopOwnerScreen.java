/*
 * Lets a shop owner set the traded item, unit price and buy/sell mode. Every change goes to the
 * server as a ShopPackets.Configure naming a setting ("price", "mode" or "template"), and nothing
 * is changed locally. State is read back from the client-side block entity each time it is needed.
 * updateButtons runs on every price edit and every tick, so the apply button's enabled state and
 * the mode label follow the field and the block entity. Result packets arriving through receive
 * set a coloured message that render draws near the bottom.
 */
package kr.zallenex.mod.client.shop;

import java.util.OptionalLong;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaContainerScreen;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.ShopPackets;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.shop.ShopBlockEntity;
import kr.zallenex.mod.shop.ShopOwnerMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * 상점 관리 창 — 거래 품목 한 칸 + 개당 가격 + 판매/매입 모드 전환.
 */
public class ShopOwnerScreen extends UtopiaContainerScreen<ShopOwnerMenu> implements ClientNet.DataReceiver {
    private UtopiaTextField price;
    private UtopiaButton apply;
    private UtopiaButton mode;
    /**
     * Null until the first result packet arrives; until then no message line is drawn.
     */
    private Component message;
    private boolean messageOk;
    private int tx; // 템플릿 슬롯 화면 좌표
    private int ty;

    public ShopOwnerScreen(ShopOwnerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 196, 214);
    }

    /**
     * Can return null; every caller here checks for null before use.
     */
    private ShopBlockEntity be() {
        return f_97732_.clientBe(f_96541_.f_91074_);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Recomputed on each init from the panel's left and top offsets, so a resize also moves
        // the slot's hit box and drawing.
        tx = f_97735_ + 12;
        ty = f_97736_ + 26;

        ShopBlockEntity be = be();

        int x = tx + 24;

        price = m_142416_(new UtopiaTextField(f_96547_, x, ty + 1, 96, 16)
                .placeholder(Component.m_237115_("utopia.shop.owner.price")));
        // Caps the typed price at 16 characters.
        price.m_94199_(16);

        if (be != null && be.price() > 0) {
            // Prefills the current price with grouping commas removed, for example "12,500"
            // becomes "12500"; a price of 0 leaves the placeholder.
            price.m_94144_(MoneyText.grouped(be.price()).replace(",", ""));
        }

        // Every edit re-checks whether apply may be pressed.
        price.m_94151_(v -> updateButtons());

        apply = m_142416_(new UtopiaButton(x + 100, ty + 1, 36, 16,
                Component.m_237115_("utopia.shop.owner.apply"),
                () -> {
                    // Text that does not parse sends nothing.
                    OptionalLong v = MoneyText.parse(price.m_94155_());
                    if (v.isPresent()) {
                        UtopiaNet.sendToServer(new ShopPackets.Configure(f_97732_.pos, "price", v.getAsLong()));
                    }
                }));

        // Starts with an empty label that updateButtons fills in. Pressing it sends a "mode"
        // request with value 0, and the label changes once the block entity reports the new mode.
        mode = m_142416_(new UtopiaButton(f_97735_ + f_97726_ - 12 - 64, f_97736_ + 7, 64, 14,
                Component.m_237119_(),
                () -> UtopiaNet.sendToServer(new ShopPackets.Configure(f_97732_.pos, "mode", 0L))));

        // Must come after apply and mode are created, since updateButtons touches both.
        updateButtons();
    }

    private void updateButtons() {
        OptionalLong v = MoneyText.parse(price.m_94155_());

        // Enabled only for a parsed value above zero, so "0" or "abc" leaves apply disabled.
        apply.f_93623_ = v.isPresent() && v.getAsLong() > 0;

        ShopBlockEntity be = be();

        // A missing block entity shows the selling label.
        mode.m_93666_(Component.m_237115_(
                be != null && be.buying() ? "utopia.shop.owner.mode_buying" : "utopia.shop.owner.mode_selling"));
    }

    @Override
    public void m_181908_() {
        super.m_181908_();
        updateButtons();
    }

    // 템플릿 슬롯 클릭은 서버에 맡긴다.
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Any mouse button inside the 18×18 template box sends "template" and consumes the click,
        // so the container's own slot handling never sees it.
        if (mx >= tx && mx < tx + 18 && my >= ty && my < ty + 18) {
            UtopiaNet.sendToServer(new ShopPackets.Configure(f_97732_.pos, "template", 0L));
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof CashPackets.Result result) {
            // Only result keys ending in "saved" show green; all others show red.
            messageOk = result.key().endsWith("saved");
            message = Component.m_237115_(result.key());
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(g, mouseX, mouseY, partialTick);

        ShopBlockEntity be = be();

        g.m_280614_(f_96547_, UtopiaText.title("utopia.shop.owner.title"),
                f_97735_ + 12, f_97736_ + 10, 0xFFF2C94C, false);

        slotBg(g, tx, ty, 0xFFF2C94C);

        // With no block entity the template counts as empty, so the "?" placeholder and template
        // hint are shown.
        ItemStack t = be == null ? ItemStack.f_41583_ : be.template();
        boolean over = mouseX >= tx && mouseX < tx + 18 && mouseY >= ty && mouseY < ty + 18;

        if (!t.m_41619_()) {
            g.m_280480_(t, tx + 1, ty + 1);
        } else {
            g.m_280056_(f_96547_, "?", tx + 7, ty + 5, 0xFF8A93A8, false);
        }

        if (over) {
            g.m_280509_(tx + 1, ty + 1, tx + 17, ty + 17, 0x40FFFFFF);
        }

        int my = 60;

        // be.buying() is reached only when t is non-empty, which implies be was non-null.
        Component hint = t.m_41619_()
                ? Component.m_237115_("utopia.shop.owner.hint_template")
                : Component.m_237110_(be.buying() ? "utopia.shop.owner.hint_buying" : "utopia.shop.owner.hint_selling",
                        be.count());

        g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, hint, f_97726_ - 24),
                f_97735_ + 12, f_97736_ + my - 11, 0xFF8A93A8, false);

        // 결과 메시지
        if (message != null) {
            // Drawn at panel top + 119, between the hint line and the player inventory area.
            g.m_280614_(f_96547_, UtopiaText.small(message),
                    f_97735_ + 12, f_97736_ + 132 - 13,
                    messageOk ? 0xFF46A758 : 0xFFE5484D, false);
        }

        // The tooltip appears only when the mouse carries no item.
        if (over && f_97732_.m_142621_().m_41619_()) {
            g.m_280557_(f_96547_,
                    t.m_41619_()
                            ? Component.m_237115_("utopia.shop.owner.template_tip")
                            : Component.m_237115_("utopia.shop.owner.template_clear"),
                    mouseX, mouseY);
        }
    }
}
