// Stand-in for Minecraft Packet: only what Utopia calls.
package net.minecraft.network.protocol;

/** A game packet; the stand-in keeps them as objects and hands them to the receiving player's record. */
public interface Packet<T> {
}
