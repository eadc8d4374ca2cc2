// Stand-in for Minecraft PushReaction: only what Utopia calls.
package net.minecraft.world.level.material;

/** What a piston does to a block: push it, break it, or stop. */
public enum PushReaction { NORMAL, DESTROY, BLOCK }
