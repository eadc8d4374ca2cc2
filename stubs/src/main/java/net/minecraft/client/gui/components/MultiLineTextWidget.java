// Stand-in for Minecraft MultiLineTextWidget: only what Utopia calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A block of text wrapped to a maximum width, each line centred or left-aligned. */
public class MultiLineTextWidget extends AbstractWidget {
    private final Font font;
    private final int maxWidth;
    private final boolean centered;

    public MultiLineTextWidget(int x, int y, Component message, Font font, int maxWidth, boolean centered) {
        super(x, y, Math.min(font.m_92852_(message), maxWidth), font.m_92923_(message, maxWidth).size() * font.f_92710_, message);
        this.font = font;
        this.maxWidth = maxWidth;
        this.centered = centered;
        f_93623_ = false;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int y = m_252907_();
        for (FormattedCharSequence line : font.m_92923_(m_6035_(), maxWidth)) {
            int x = centered ? m_252754_() + (f_93618_ - font.m_92895_(line.text())) / 2 : m_252754_();
            // Lines are drawn in fixed white with no drop shadow, whereas Minecraft's widget draws
            // them with a shadow.
            g.m_280649_(font, line, x, y, 0xFFFFFFFF, false);
            y += font.f_92710_;
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) { m_168802_(output); }
}
