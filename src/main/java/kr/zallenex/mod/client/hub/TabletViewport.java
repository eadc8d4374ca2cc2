/*
 * Places the tablet on the client window and fits an app screen inside it. fit scales the fixed
 * 390 by 220 tablet down uniformly and centres it, and the screen accessors subtract the
 * TabletFrame panel insets to get the inner display area. sizeApp gives an app screen a logical
 * layout 424 wide whose height follows the display's aspect ratio. project then reads that width
 * and height to build a Projection that maps mouse input into app space and scales the app's
 * drawing onto the display.
 */
package kr.zallenex.mod.client.hub;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;

/**
 * Fits the tablet on the GUI-scaled client window: at most 75% of either axis
 * and never larger than its native size.
 */
public record TabletViewport(int x, int y, int width, int height) {
    private static final int WIDTH = 390;
    private static final int HEIGHT = 220;
    private static final int LAYOUT_WIDTH = 424;

    /**
     * Fits against the current window's GUI-scaled size, so the result changes when the window or
     * GUI scale changes.
     */
    public static TabletViewport current() {
        Window window = Minecraft.m_91087_().m_91268_();
        return fit(window.m_85445_(), window.m_85446_());
    }

    public static TabletViewport fit(int windowWidth, int windowHeight) {
        // Example: a 320 by 180 window gives min(240/390, 135/220) = 0.6136, so w = 239 and h =
        // 135 at x = 40 and y = 22; any window large enough for a factor above 1 keeps the native
        // 390 by 220.
        float scale = Math.min(1.0F, Math.min(windowWidth * 0.75F / WIDTH, windowHeight * 0.75F / HEIGHT));
        int w = Math.round(WIDTH * scale);
        int h = Math.round(HEIGHT * scale);
        return new TabletViewport((windowWidth - w) / 2, (windowHeight - h) / 2, w, h);
    }

    public int screenX() {
        return x + TabletFrame.PANEL_LEFT;
    }

    public int screenY() {
        return y + TabletFrame.PANEL_TOP;
    }

    /**
     * The floor of 1 keeps the divisor in sizeApp and the scale in project above zero even when
     * the tablet shrinks below its frame insets.
     */
    public int screenWidth() {
        return Math.max(1, width - TabletFrame.PANEL_LEFT - TabletFrame.PANEL_RIGHT);
    }

    public int screenHeight() {
        return Math.max(1, height - TabletFrame.PANEL_TOP - TabletFrame.PANEL_BOTTOM);
    }

    /**
     * The button sits BUTTON_INSET in from the right edge, centred vertically.
     */
    public int buttonX() {
        return x + width - TabletFrame.BUTTON_INSET;
    }

    public int buttonY() {
        return y + height / 2;
    }

    public void sizeApp(Screen screen) {
        screen.f_96543_ = LAYOUT_WIDTH;
        // Example: a 360 by 180 display gives a height of round(424 * 0.5) = 212, so the app lays
        // out at 424 by 212 whatever the real display size.
        screen.f_96544_ = Math.round(LAYOUT_WIDTH * (float) screenHeight() / screenWidth());
    }

    /**
     * Each scale is display size over logical size, so it reads the width and height that sizeApp
     * set on the same screen.
     */
    public Projection project(Screen screen) {
        return new Projection(
                screenX(), screenY(),
                (float) screenWidth() / screen.f_96543_,
                (float) screenHeight() / screen.f_96544_,
                screenWidth(), screenHeight());
    }

    /** Maps app coordinates onto the tablet screen, with non-uniform scaling, for input and rendering. */
    public record Projection(int x, int y, float scaleX, float scaleY, int width, int height) {
        /**
         * Half-open bounds, so the pixel at x + width is already outside.
         */
        public boolean contains(double mx, double my) {
            return mx >= x && my >= y && mx < x + width && my < y + height;
        }

        /**
         * Inverse of the translate and scale in render: with x = 50 and scaleX = 0.5, a mouse at
         * 100 maps to app x 100.
         */
        public double mouseX(double mx) {
            return (mx - x) / scaleX;
        }

        public double mouseY(double my) {
            return (my - y) / scaleY;
        }

        public void render(Screen screen, GuiGraphics target, int mouseX, int mouseY, float partialTick) {
            target.m_280262_();
            // A second graphics object on the target's buffers that reports the app's logical size
            // as its width and height, so the app lays itself out in its own coordinates.
            GuiGraphics app = new GuiGraphics(Minecraft.m_91087_(), target.m_280091_()) {
                @Override
                public int m_280182_() {
                    return screen.f_96543_;
                }

                @Override
                public int m_280206_() {
                    return screen.f_96544_;
                }

                @Override
                public void m_280588_(int left, int top, int right, int bottom) {
                    // Scissor boxes are in real screen coordinates and ignore the pose, so app
                    // coordinates are mapped by hand; flooring the start and ceiling the end keeps
                    // partly covered pixels inside the clip.
                    super.m_280588_(
                            Mth.m_14143_(Projection.this.x + left * scaleX),
                            Mth.m_14143_(Projection.this.y + top * scaleY),
                            Mth.m_14167_(Projection.this.x + right * scaleX),
                            Mth.m_14167_(Projection.this.y + bottom * scaleY));
                }
            };
            // Translating before scaling puts app point (ax, ay) at (x + ax * scaleX, y + ay *
            // scaleY), matching mouseX and mouseY.
            app.m_280168_().m_252880_(x, y, 0.0F);
            app.m_280168_().m_85841_(scaleX, scaleY, 1.0F);
            // Clip the app to its own area.
            app.m_280588_(0, 0, screen.f_96543_, screen.f_96544_);
            try {
                // The app gets the mouse in its own coordinates, floored to whole units.
                screen.m_280264_(app, Mth.m_14107_(mouseX(mouseX)), Mth.m_14107_(mouseY(mouseY)), partialTick);
            } finally {
                // Disabling the scissor in finally keeps the clip from spilling onto later drawing
                // even if the app's render throws.
                app.m_280618_();
            }
        }
    }
}
