// Stand-in for Minecraft SimpleSoundInstance: only what Utopia calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/** A sound played once, here only described. */
public record SimpleSoundInstance(SoundEvent sound, float volume, float pitch) implements SoundInstance {
    /** A UI sound at the given pitch and volume. */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, volume, pitch);
    }

    @Override public String toString() { return sound + " (pitch " + pitch + ", volume " + volume + ")"; }
}
