// Stand-in for Mojang Window: only what Utopia calls.
package com.mojang.blaze3d.platform;

/** The game window, known only by its GUI-scaled size (default 427x240: 854x480 at scale 2). */
public class Window {
    private int width = 427;
    private int height = 240;

    public int m_85445_() { return width; }
    public int m_85446_() { return height; }
    /** No native window exists; the handle is 0. */
    public long m_85439_() { return 0L; }

    public void setGuiSize(int width, int height) { this.width = width; this.height = height; }
}
