// Stand-in for Minecraft Tooltip: only what Utopia calls.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A hover text, wrapped at 170 pixels when shown. */
public class Tooltip {
    private final Component message;

    private Tooltip(Component message) { this.message = message; }

    public static Tooltip m_257550_(Component message) { return new Tooltip(message); }

    public Component message() { return message; }

    public List<FormattedCharSequence> lines(Font font) { return font.m_92923_(message, 170); }
}
