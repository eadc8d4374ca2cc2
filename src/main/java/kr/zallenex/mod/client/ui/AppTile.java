/*
 * Draws one hub app as a clickable tile and passes the app to onOpen when pressed. The label and
 * tooltip both come from the app's title key, and the tooltip adds a second line with the
 * shortcut. While hovered, the tile swaps to the hover sprite, rises by one pixel and switches its
 * name and shortcut to the highlight colour.
 */
package kr.zallenex.mod.client.ui;

import java.util.function.Consumer;

import kr.zallenex.mod.client.hub.HubApp;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * 허브에 올라가는 앱 아이콘 타일.
 * 아이콘(아이템) + 이름 + 단축키 표시, 누르면 onOpen으로 앱을 연다.
 */
public class AppTile extends AbstractButton {

    public static final int WIDTH = 48;
    public static final int HEIGHT = 42;

    private final HubApp app;
    private final Consumer<HubApp> onOpen;

    public AppTile(int x, int y, HubApp app, Consumer<HubApp> onOpen) {
        super(x, y, WIDTH, HEIGHT, Component.m_237115_(app.titleKey()));
        this.app = app;
        this.onOpen = onOpen;
        // The tooltip is built once here, from the title and shortcut values at construction time.
        Component tip = UtopiaText.ui(app.titleKey()).m_130946_("\n")
            .m_7220_(UtopiaText.ui("utopia.hub.shortcut", String.valueOf(app.shortcut())));
        m_257544_(Tooltip.m_257550_(tip));
    }

    public HubApp app() {
        return app;
    }

    @Override
    public void m_5691_() {
        onOpen.accept(app);
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean hot = m_198029_();
        // The hover lift moves y, so everything drawn from y shifts up with the tile.
        int x = m_252754_(), y = m_252907_() - (hot ? 1 : 0);
        Panel.draw(g, hot ? UtopiaTheme.TILE_HOVER_SPRITE : UtopiaTheme.TILE_SPRITE,
            x, y, f_93618_, f_93619_);
        // The icon is 16 px wide and centred: x + 48/2 - 8 = x + 16.
        g.m_280480_(app.icon().get(), x + f_93618_ / 2 - 8, y + 8);
        Font font = Minecraft.m_91087_().f_91062_;
        int nameColor = hot ? 0xFFF2C94C : 0xFFE8ECF5;
        Component name = UtopiaText.small(app.titleKey());
        // The name is centred on the tile. For example, a name 30 px wide starts at x + (48-30)/2
        // = x + 9.
        g.m_280614_(font, name, x + (f_93618_ - font.m_92852_(name)) / 2, y + f_93619_ - 12, nameColor, false);
        // The shortcut character is drawn in the top-right corner, 8 px in from the right edge.
        g.m_280614_(font, UtopiaText.small(Component.m_237113_(String.valueOf(app.shortcut()))),
            x + f_93618_ - 8, y + 3, hot ? 0xFFF2C94C : 0xFF8A93A8, false);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
