// Stand-in for Minecraft Tag: only what Utopia calls.
package net.minecraft.nbt;

/** A value in an NBT tree; toString() gives SNBT that TagParser reads back. */
public interface Tag {
    byte getId();
    Tag copy();

    /**
     * Always uses double quotes, while Minecraft switches to single quotes around text that holds
     * a double quote.
     */
    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) { if (c == '"' || c == '\\') b.append('\\'); b.append(c); }
        return b.append('"').toString();
    }
}
