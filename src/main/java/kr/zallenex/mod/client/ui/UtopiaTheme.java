/*
 * Shared colour and sprite constants for the Utopia widgets. Colours are ARGB ints, and every
 * Sprite locates a region of the single ATLAS texture together with the border width used for
 * 9-slice drawing.
 */
package kr.zallenex.mod.client.ui;

import net.minecraft.resources.ResourceLocation;

/** UI 색상·sprite 상수. */
public final class UtopiaTheme {
    public static final int BG = 0xE6141B2E;
    public static final int PANEL = 0xF01E2742;
    public static final int BORDER = 0xFF2E3A5C;
    public static final int GOLD = 0xFFF2C94C;
    public static final int TEXT = 0xFFE8ECF5;
    public static final int MUTED = 0xFF8A93A8;
    public static final int UP = 0xFFE5484D;
    public static final int DOWN = 0xFF3E7BFA;
    public static final int OK = 0xFF46A758;

    public static final ResourceLocation ATLAS =
            new ResourceLocation("utopia", "textures/gui/atlas.png");

    /** atlas 안의 영역(u, v, w, h)과 9-slice 테두리 폭. */
    public record Sprite(int u, int v, int w, int h, int slice) {}

    /**
     * Hover sprites share size and slice with their base sprites, so widgets swap them by focus or
     * hover without any change to layout; slice 0 leaves no border for the logo and coin.
     */
    public static final Sprite PANEL_SPRITE = new Sprite(0, 0, 32, 32, 8);
    public static final Sprite TILE_SPRITE = new Sprite(32, 0, 32, 32, 6);
    public static final Sprite TILE_HOVER_SPRITE = new Sprite(64, 0, 32, 32, 6);
    public static final Sprite LOGO_SPRITE = new Sprite(96, 0, 16, 16, 0);
    public static final Sprite COIN_SPRITE = new Sprite(112, 0, 9, 9, 0);
    public static final Sprite BUTTON_SPRITE = new Sprite(0, 32, 32, 16, 4);
    public static final Sprite BUTTON_HOVER_SPRITE = new Sprite(0, 48, 32, 16, 4);

    private UtopiaTheme() {}
}
