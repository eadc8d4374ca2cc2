/*
 * Draws a floating, bobbing, spinning copy of the shop's template item above the block. When the
 * local player is near, it adds two camera-facing text lines: the price, and a translated buy/sell
 * line with count and owner name.
 */
package kr.zallenex.mod.client.shop;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.shop.ShopBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * 유저 상점 블록 위에 뜨는 홀로그램 BER — 회전하는 거래 품목과, 가까이
 * 있을 때만 그 위에 "단가"와 "판매/매입 정보" 두 줄을 그린다.
 */
public class ShopRenderer implements BlockEntityRenderer<ShopBlockEntity> {
    private final Font font;

    public ShopRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.m_173586_();
    }

    @Override
    public void m_6922_(ShopBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buf, int light,
                        int overlay) {
        ItemStack item = be.template();
        // Nothing is drawn without a template item or a level.
        if (item.m_41619_() || be.m_58904_() == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Game time plus partial tick drives smooth animation between ticks.
        float t = be.m_58904_().m_46467_() + partialTick;

        // Bobs 0.05 blocks around a height of 1.3, with a period of 2π × 10 ≈ 63 ticks.
        double itemY = 1.3 + Math.sin(t / 10.0) * 0.05;

        ps.m_85836_();
        ps.m_85837_(0.5, itemY, 0.5);
        // Turns 2 degrees per tick, a full turn every 180 ticks.
        ps.m_252781_(Axis.f_252436_.m_252977_((t * 2.0F) % 360.0F));
        ps.m_85841_(0.6F, 0.6F, 0.6F);

        mc.m_91291_().m_269128_(item, ItemDisplayContext.GROUND, 15728880,
                OverlayTexture.f_118083_, ps, buf, be.m_58904_(), 0);

        ps.m_85849_();

        // 멀리서는(10블록 넘게) 텍스트를 그리지 않는다.
        if (mc.f_91074_ == null || mc.f_91074_.m_20238_(be.m_58899_().m_252807_()) > 100.0) {
            return;
        }

        Component line1 = Component.m_237113_(MoneyText.grouped(be.price()) + "원")
                .m_130938_(s -> s.m_178520_(0xF2C94C));
        Component line2 = Component.m_237110_(be.buying()
                ? "utopia.shop.label.buying" : "utopia.shop.label.selling", be.count(), be.ownerName());

        ps.m_85836_();
        ps.m_85837_(0.5, itemY, 0.5);
        // Rotates to the camera's orientation so the text always faces the viewer.
        ps.m_252781_(mc.m_91290_().m_253208_());
        ps.m_85837_(0.0, 0.45, 0.0);
        // The negative X and Y scale flips the text right way up; each font pixel becomes 0.022
        // blocks.
        ps.m_85841_(-0.022F, -0.022F, 0.022F);

        Matrix4f m = ps.m_85850_().m_252922_();
        // Turns the opacity into the alpha byte of a black background, for example 0.25 × 255 =
        // 63, giving 0x3F000000.
        int bg = (int) (mc.f_91066_.m_92141_(0.25F) * 255F) << 24;

        // 가격은 위 줄, 거래 정보는 아래 줄.
        int detailY = -font.f_92718_;
        // Y is flipped, so negative values sit higher: the detail line is one line up and the
        // price a further line plus 2 pixels above it.
        int priceY = detailY - font.f_92718_ - 2;
        // Centred by shifting left half the text width.
        font.m_272077_(line1, -font.m_92852_(line1) / 2f, priceY, 0xFFFFFFFF, false, m,
                buf, Font.DisplayMode.NORMAL, bg, 15728880);
        font.m_272077_(line2, -font.m_92852_(line2) / 2f, detailY, 0xFFDDDDDD, false, m,
                buf, Font.DisplayMode.NORMAL, bg, 15728880);

        ps.m_85849_();
    }
}
