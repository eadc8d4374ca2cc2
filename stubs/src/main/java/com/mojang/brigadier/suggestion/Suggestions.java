// Stand-in for Brigadier Suggestions: only what Utopia calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** Completions for the text from start onward, sorted and without duplicates. */
public record Suggestions(int getStart, List<String> getList) {}
