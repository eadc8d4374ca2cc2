// Stand-in for Minecraft Mth: only what Utopia calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** floor */
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    /** floor */
    public static int m_14143_(float v) { return (int) Math.floor(v); }
    /** ceil */
    public static int m_14167_(float v) { return (int) Math.ceil(v); }
    /** clamp */
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    /** clamp */
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    /** lerp */
    public static float m_14179_(float t, float from, float to) { return from + t * (to - from); }
}
