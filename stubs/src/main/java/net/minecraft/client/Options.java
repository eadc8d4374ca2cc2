// Stand-in for Minecraft Options: only what Utopia calls.
package net.minecraft.client;

import java.util.Arrays;

/** Settings: the key mappings (the game's few the stand-in uses, plus registered ones) and a few switches. */
public class Options {
    public final KeyMapping f_92099_ = new KeyMapping("key.playerlist", 258, "key.categories.multiplayer");
    public final KeyMapping keyUse = new KeyMapping("key.use", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    /** The HUD is hidden (F1). */
    public boolean f_92062_;
    public KeyMapping[] f_92059_ = {f_92099_, keyUse, keyInventory};

    public void add(KeyMapping mapping) {
        f_92059_ = Arrays.copyOf(f_92059_, f_92059_.length + 1);
        f_92059_[f_92059_.length - 1] = mapping;
    }

    /** Text background opacity; the stand-in keeps the default the caller gives. */
    public float m_92141_(float fallback) { return fallback; }
}
