// Stand-in for Minecraft InteractionHand: only what Utopia calls.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
