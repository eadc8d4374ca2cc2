// Stand-in for Minecraft NarratedElementType: only what Utopia calls.
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE, POSITION, HINT, USAGE }
