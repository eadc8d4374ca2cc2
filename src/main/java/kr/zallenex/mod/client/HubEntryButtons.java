/*
 * Adds hub entry buttons to two vanilla screens when they initialise: an icon button just right of
 * the inventory panel and a text button in the top-left corner of the pause screen. Both call
 * ClientHub.open with an empty app id. The inventory button is held in a static field so the
 * render handler can move it to follow the panel each frame.
 */
package kr.zallenex.mod.client;

import kr.zallenex.mod.client.ui.Panel;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 인벤토리 옆 허브 아이콘 버튼과 일시정지 화면의 허브 버튼. 열기 로직은 둘 다
 * {@link ClientHub#open(String)} 한 곳이다.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class HubEntryButtons {

    /**
     * Width and height of the square icon button.
     */
    private static final int ICON_SIZE = 20;

    /** 인벤토리 아이콘 버튼 핸들. */
    private static Button inventoryButton;

    private HubEntryButtons() {
    }

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post e) {
        var label = Component.m_237115_("utopia.button.hub");
        if (e.getScreen() instanceof InventoryScreen inv) {
            // The button sits 2 pixels past the panel's right edge, level with its top; e.g.
            // guiLeft 100 and xSize 176 put it at x 278.
            inventoryButton = new IconButton(
                    inv.getGuiLeft() + inv.getXSize() + 2, inv.getGuiTop(), label);
            e.addListener(inventoryButton);
        } else if (e.getScreen() instanceof PauseScreen) {
            // The pause button is not stored and stays fixed at (8, 8), 90 by 20.
            e.addListener(Button.m_253074_(
                    label, b -> ClientHub.open(""))
                    .m_252987_(8, 8, 90, 20)
                    .m_253136_());
        }
    }

    /** 인벤토리 GUI 위치가 바뀌어도 버튼이 따라가도록 매 프레임 옮긴다. */
    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Pre e) {
        // The field keeps the last button built even after the inventory closes; the instanceof
        // check limits moves to inventory screens.
        if (inventoryButton != null && e.getScreen() instanceof InventoryScreen inv) {
            inventoryButton.m_264152_(inv.getGuiLeft() + inv.getXSize() + 2, inv.getGuiTop());
        }
    }

    /** 로고를 얹은 아이콘 버튼. 누르면 허브를 연다. */
    static final class IconButton extends Button {

        IconButton(int x, int y, Component label) {
            // The label goes to the tooltip rather than the button message, so the face shows only
            // the logo.
            super(x, y, ICON_SIZE, ICON_SIZE, Component.m_237119_(), b -> ClientHub.open(""), f_252438_);
            m_257544_(Tooltip.m_257550_(label));
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            super.m_87963_(g, mouseX, mouseY, partialTick);
            // The logo is drawn over the normal button body, inset 2 pixels from its top-left
            // corner.
            Panel.logo(g, m_252754_() + 2, m_252907_() + 2);
        }
    }
}
