// Stand-in for Minecraft PauseScreen: only what Utopia calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The game menu opened with Escape in game: a button back to the game. */
public class PauseScreen extends Screen {
    private final boolean showMenu;

    /**
     * The title is "Game Menu" even when showMenu is false, unlike Minecraft, which titles that
     * case as paused.
     */
    public PauseScreen(boolean showMenu) {
        super(Component.m_237113_("Game Menu"));
        this.showMenu = showMenu;
    }

    @Override
    protected void m_7856_() {
        // Only a Back to Game button is added, unlike Minecraft, whose game menu also holds
        // options, advancements, statistics and quit buttons.
        if (showMenu) m_142416_(Button.m_253074_(Component.m_237113_("Back to Game"), b -> f_96541_.m_91152_(null))
                .m_252987_(f_96543_ / 2 - 102, f_96544_ / 4 + 8, 204, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (showMenu) m_280273_(g);
        g.m_280653_(f_96547_, m_96636_(), f_96543_ / 2, 40, 0xFFFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
