// Stand-in for Mojang InputConstants: only what Utopia calls.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** Keys as (type, code) pairs, and which keys are held; the launcher's key presses drive {@link #setDown}. */
public final class InputConstants {
    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public record Key(Type type, int value) {
        public Type m_84868_() { return type; }
        public int m_84873_() { return value; }
        /** Display name: the letter, digit or key name. */
        public String name() {
            if (value < 0) return "Not bound";
            if (type == Type.MOUSE) return value == 0 ? "Left Button" : value == 1 ? "Right Button" : "Button " + (value + 1);
            if (value >= 'A' && value <= 'Z' || value >= '0' && value <= '9') return String.valueOf((char) value);
            if (value >= 290 && value <= 314) return "F" + (value - 289);
            return switch (value) {
                case 32 -> "Space";
                case 256 -> "Escape";
                case 257 -> "Enter";
                case 258 -> "Tab";
                case 259 -> "Backspace";
                case 340 -> "Left Shift";
                case 341 -> "Left Control";
                case 342 -> "Left Alt";
                default -> "Key " + value;
            };
        }
    }

    private static final Set<Integer> DOWN = new HashSet<>();

    private InputConstants() {}

    /** The key for a key event: its key code, or its scan code when the code is unknown (-1). */
    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? new Key(Type.SCANCODE, scanCode) : new Key(Type.KEYSYM, keyCode);
    }

    /**
     * Ignores the window handle and reads the set that setDown fills; Minecraft asks GLFW for that
     * window's key state.
     */
    public static boolean m_84830_(long window, int keyCode) {
        synchronized (DOWN) { return DOWN.contains(keyCode); }
    }

    public static void setDown(int keyCode, boolean down) {
        synchronized (DOWN) { if (down) DOWN.add(keyCode); else DOWN.remove(keyCode); }
    }
}
