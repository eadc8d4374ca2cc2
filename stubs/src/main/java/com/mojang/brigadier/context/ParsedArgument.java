// Stand-in for Brigadier ParsedArgument: only what Utopia calls.
package com.mojang.brigadier.context;

/** One argument's parsed value. */
public record ParsedArgument<S, T>(T getResult) {}
