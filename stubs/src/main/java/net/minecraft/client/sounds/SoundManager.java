// Stand-in for Minecraft SoundManager: only what Utopia calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** No audio: each sound played is described in a log. */
public class SoundManager {
    private final List<String> played = new ArrayList<>();

    public synchronized void m_120367_(SoundInstance sound) { played.add(String.valueOf(sound)); }

    public List<String> played() { return played; }
}
