// Stand-in for Brigadier Message: only what Utopia calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
