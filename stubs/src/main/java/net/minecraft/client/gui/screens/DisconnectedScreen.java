// Stand-in for Minecraft DisconnectedScreen: only what Utopia calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.network.chat.Component;

/** Shown after losing the connection: the reason as a text widget and a button back to the parent screen. */
public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final Component reason;

    public DisconnectedScreen(Screen parent, Component title, Component reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    @Override
    protected void m_7856_() {
        MultiLineTextWidget text = new MultiLineTextWidget(0, 0, reason, f_96547_, f_96543_ - 50, true);
        text.m_264152_((f_96543_ - text.m_5711_()) / 2, f_96544_ / 2 - text.m_93694_() / 2);
        m_142416_(text);
        // The label here is literal English, whereas Minecraft builds it from a translation key.
        m_142416_(Button.m_253074_(Component.m_237113_("Back to server list"), b -> f_96541_.m_91152_(parent))
                .m_252987_(f_96543_ / 2 - 100, Math.min(f_96544_ / 2 + text.m_93694_() / 2 + 9, f_96544_ - 30), 200, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280653_(f_96547_, m_96636_(), f_96543_ / 2, f_96544_ / 2 - 40, 0xFFAAAAAA);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override public boolean m_6913_() { return false; }
}
