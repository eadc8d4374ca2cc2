// Stand-in for Minecraft TextColor: only what Utopia calls.
package net.minecraft.network.chat;

/** An RGB text colour. */
public record TextColor(int value) {
    public static TextColor m_131266_(int rgb) { return new TextColor(rgb & 0xFFFFFF); }

    /** "#RRGGBB", or the colour's name when it is one of the sixteen. */
    public String serialize() {
        // Here any value equal to one of the sixteen format colours serializes by name; the game
        // gives a name only to colours made from a format, so fromRgb colours stay "#RRGGBB".
        for (net.minecraft.ChatFormatting f : net.minecraft.ChatFormatting.values())
            if (f.m_126665_() != null && f.m_126665_() == value) return f.name().toLowerCase(java.util.Locale.ROOT);
        return String.format("#%06X", value);
    }
}
