// Stand-in for Minecraft SoundInstance: only what Utopia calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
