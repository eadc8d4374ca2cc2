// Stand-in for Brigadier LiteralMessage: only what Utopia calls.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override public String toString() { return getString; }
}
