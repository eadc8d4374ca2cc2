// Stand-in for Brigadier StringArgumentType: only what Utopia calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** word: up to the next space; string: a word or a quoted phrase; greedy: the rest of the line. */
public final class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, QUOTABLE, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) { this.kind = kind; }

    public static StringArgumentType word() { return new StringArgumentType(Kind.WORD); }
    public static StringArgumentType string() { return new StringArgumentType(Kind.QUOTABLE); }
    public static StringArgumentType greedyString() { return new StringArgumentType(Kind.GREEDY); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return switch (kind) {
            case WORD -> reader.readUnquotedString();
            case QUOTABLE -> reader.readString();
            case GREEDY -> {
                String rest = reader.getRemaining();
                reader.setCursor(reader.getString().length());
                yield rest;
            }
        };
    }

    /** Quotes the text when string() could not read it back as one unquoted word. */
    public static String escapeIfRequired(String input) {
        boolean plain = true;
        for (char c : input.toCharArray()) if (!StringReader.isAllowedInUnquotedString(c)) plain = false;
        if (plain) return input;
        return '"' + input.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
