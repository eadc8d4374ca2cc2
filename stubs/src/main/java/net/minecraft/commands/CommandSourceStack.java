// Stand-in for Minecraft CommandSourceStack: only what Utopia calls.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command, where, and with what permission level. Replies are kept here and delivered:
 * to the player when the source is a player, otherwise to the CommandSource (e.g. the server console).
 */
public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final List<Component> messages = Collections.synchronizedList(new ArrayList<>());

    public CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.position = position;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public MinecraftServer m_81377_() { return server; }
    public ServerLevel m_81372_() { return level; }
    public Vec3 m_81371_() { return position; }
    public Entity m_81373_() { return entity; }
    public String m_81368_() { return textName; }

    /** The player running the command, or null when it is not a player. */
    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer p ? p : null; }

    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** A success reply; the supplier is only asked when the reply is sent. */
    public void m_288197_(Supplier<Component> message, boolean informAdmins) {
        // informAdmins is ignored and every reply is sent; Minecraft skips silent sources and,
        // when informAdmins is true, also tells operators.
        deliver(message.get());
    }

    /** A failure reply, shown red where the message sets no colour of its own. */
    public void m_81352_(Component message) {
        deliver(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    private void deliver(Component message) {
        messages.add(message);
        if (entity instanceof ServerPlayer p) p.m_213846_(message);
        else source.m_213846_(message);
    }

    /** Every reply sent through this source, in order. */
    public List<Component> messages() {
        synchronized (messages) { return List.copyOf(messages); }
    }
}
