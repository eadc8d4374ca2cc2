// Stand-in for Minecraft KeyMapping: only what Utopia calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

/**
 * A named binding to a key or mouse button. Presses of its key (see {@link #set}/{@link #click})
 * make it down and count clicks that {@link #m_90859_} consumes one by one.
 */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final IKeyConflictContext context;
    private final KeyModifier modifier;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this(name, context, KeyModifier.NONE, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Type type, int keyCode,
                      String category) {
        this.name = name;
        this.category = category;
        this.context = context;
        this.modifier = modifier;
        this.key = new InputConstants.Key(type, keyCode);
        synchronized (ALL) { ALL.put(name, this); }
    }

    public static KeyMapping byName(String name) { synchronized (ALL) { return ALL.get(name); } }

    public static List<KeyMapping> all() { synchronized (ALL) { return List.copyOf(ALL.values()); } }

    /** A press of key: every mapping bound to it counts one click. */
    public static void click(InputConstants.Key key) {
        // Forge counts the click only for the one mapping on that key whose context and modifier
        // are active, but here every mapping bound to the key counts, in any context.
        for (KeyMapping m : all()) if (m.key.equals(key)) m.clickCount++;
    }

    /** Key held or let go: every mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : all()) if (m.key.equals(key)) m.down = down;
    }

    public static void releaseAll() { for (KeyMapping m : all()) { m.down = false; } }

    /** Presses this mapping directly (down then up): one click. */
    public void press() {
        clickCount++;
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Held, and its context and modifier are active. */
    public boolean m_90857_() { return down && context.isActive() && modifier.isActive(context); }

    public boolean m_90832_(int keyCode, int scanCode) {
        if (keyCode == -1) return key.type() == InputConstants.Type.SCANCODE && key.value() == scanCode;
        return key.type() == InputConstants.Type.KEYSYM && key.value() == keyCode;
    }

    public boolean m_90830_(int button) { return key.type() == InputConstants.Type.MOUSE && key.value() == button; }

    public Component m_90863_() {
        // The game names the key by its translated display name, while this stub falls back to the
        // key's raw name.
        return modifier.getCombinedName(key, () -> Component.m_237113_(key.name()));
    }

    public String m_90860_() { return name; }
    public String m_90858_() { return category; }
    public InputConstants.Key getKey() { return key; }
    public KeyModifier getKeyModifier() { return modifier; }

    @Override public String toString() { return name + "=" + key.name(); }
}
