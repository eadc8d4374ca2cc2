// Stand-in for Minecraft CommandSource: only what Utopia calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's replies go. */
public interface CommandSource {
    /** Drops every reply (a source nobody reads). */
    CommandSource f_80164_ = message -> {};

    void m_213846_(Component message);
}
