/*
 * Draws one hub category as a clickable card and, when pressed, passes its Category to the onOpen
 * callback. Tiles shorter than HEIGHT get a single row; taller ones get a three-line card. In both
 * cases text is scaled down so it fits the width.
 */
package kr.zallenex.mod.client.hub;

import java.util.function.Consumer;

import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * 허브의 카테고리 타일 — 아이콘·이름·설명·단축키가 있는 큰 카드.
 * 슬롯 높이에 따라 두 가지 자세로 그린다.
 * 낮은 타일: 아이콘+이름 가로 행. 높은 타일: 아이콘+이름+설명 세로 카드.
 */
final class CategoryTile extends AbstractButton {
    static final int WIDTH = 104;
    static final int HEIGHT = 54;

    private final HubCategories.Category category;
    private final Consumer<HubCategories.Category> onOpen;

    CategoryTile(HubCategories.Category category, int width, int height,
            Consumer<HubCategories.Category> onOpen) {
        // Created at 0,0. Drawing reads m_252754_ and m_252907_ each frame, so only the width and
        // height are fixed here.
        super(0, 0, width, height, Component.m_237115_(category.titleKey()));
        this.category = category;
        this.onOpen = onOpen;
    }

    @Override
    public void m_5691_() {
        onOpen.accept(category);
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean hot = m_198029_();
        int x = m_252754_();
        // While hot, the card shifts up one pixel and uses the hover sprite and the highlight text
        // color.
        int y = m_252907_() - (hot ? 1 : 0);
        Panel.draw(g, hot ? UtopiaTheme.TILE_HOVER_SPRITE : UtopiaTheme.TILE_SPRITE,
                x, y, this.f_93618_, this.f_93619_);
        Font font = Minecraft.m_91087_().f_91062_;
        Component title = UtopiaText.ui(category.titleKey());
        if (this.f_93619_ < HEIGHT) {
            // 낮은 자세: "아이콘 이름 … 단축키" 한 줄. 버튼 폭에 맞춰 이름만 자동 축소한다.
            g.m_280480_(category.icon().get(), x + 2, y + 2);
            int nameMaxW = this.f_93618_ - 29;
            // With width 104 the name gets 75 pixels, so a title 100 wide scales to 0.75 and a
            // shorter one stays at 1. The max(1, …) terms keep the division defined and the scale
            // positive.
            float nameScale = Math.min(1.0F, Math.max(1, nameMaxW) / (float) Math.max(1, font.m_92852_(title)));
            // The push and pop bracket the translate and scale so they do not affect the key label
            // drawn afterwards.
            g.m_280168_().m_85836_();
            // Subtracting 9 × scale from the height and halving the rest keeps the scaled line
            // vertically centered.
            g.m_280168_().m_252880_(x + 20, y + (this.f_93619_ - 9 * nameScale) / 2.0F, 0.0F);
            g.m_280168_().m_85841_(nameScale, nameScale, 1.0F);
            g.m_280614_(font, title, 0, 0, hot ? 0xFFF2C94C : 0xFFE8ECF5, false);
            g.m_280168_().m_85849_();
            g.m_280614_(font, UtopiaText.small(Component.m_237113_(String.valueOf(category.key()))),
                    x + this.f_93618_ - 8, y + 2, hot ? 0xFFF2C94C : 0xFF8A93A8, false);
            return;
        }
        // 높은 자세: 아이콘, 이름, 설명 세 줄.
        g.m_280480_(category.icon().get(), x + this.f_93618_ / 2 - 8, y + 8);
        g.m_280614_(font, title, x + (this.f_93618_ - font.m_92852_(title)) / 2, y + 30,
                hot ? 0xFFF2C94C : 0xFFE8ECF5, false);
        Component desc = UtopiaText.small(category.descKey());
        // 카드보다 긴 설명은 폭에 맞게 축소한다.
        float scale = Math.min(1.0F, (this.f_93618_ - 4) / (float) Math.max(1, font.m_92852_(desc)));
        g.m_280168_().m_85836_();
        // Translating to the card's center and drawing at minus half the unscaled width keeps the
        // text centered at any scale.
        g.m_280168_().m_252880_(x + this.f_93618_ / 2.0F, y + 43, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280614_(font, desc, -font.m_92852_(desc) / 2, 0, 0xFF8A93A8, false);
        g.m_280168_().m_85849_();
        g.m_280614_(font, UtopiaText.small(Component.m_237113_(String.valueOf(category.key()))),
                x + this.f_93618_ - 9, y + 3, hot ? 0xFFF2C94C : 0xFF8A93A8, false);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        this.m_168802_(output);
    }
}
