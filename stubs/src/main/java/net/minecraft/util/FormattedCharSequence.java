// Stand-in for Minecraft FormattedCharSequence: only what Utopia calls.
package net.minecraft.util;

/** A line of text ready to draw (what Font splits components into); the stand-in keeps its plain characters. */
@FunctionalInterface
public interface FormattedCharSequence {
    /** EMPTY */
    FormattedCharSequence f_13691_ = () -> "";

    /** The characters of the sequence, without styles. */
    String text();

    static FormattedCharSequence of(String text) { return () -> text; }
}
