// Stand-in for Brigadier ParsedArgument: only what Utopia calls.
package com.mojang.brigadier.context;

/** One argument's value and where it was typed. */
public record ParsedArgument<S, T>(int start, int end, T getResult) {}
