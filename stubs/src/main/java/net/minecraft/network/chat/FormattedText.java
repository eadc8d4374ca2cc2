// Stand-in for Minecraft FormattedText: only what Utopia calls.
package net.minecraft.network.chat;

/** Text that can be measured, cut and drawn; the stand-in reads it as its plain string. */
public interface FormattedText {
    String getString();

    /** The parts one after another. */
    static FormattedText m_130773_(FormattedText... parts) {
        return () -> {
            StringBuilder out = new StringBuilder();
            for (FormattedText part : parts) out.append(part.getString());
            return out.toString();
        };
    }
}
