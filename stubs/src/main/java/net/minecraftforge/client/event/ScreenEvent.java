// Stand-in for Forge ScreenEvent: only what Utopia calls.
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Events around a screen's init, render and input; each Pre can be canceled to skip the screen's own handling. */
public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    /** Around a screen's init; addListener adds a widget to the screen (drawn and clickable). */
    public abstract static class Init extends ScreenEvent {
        /**
         * Only adding is offered here; Forge's Init also exposes the screen's listener list and a
         * way to remove a listener.
         */
        private final Consumer<GuiEventListener> add;

        protected Init(Screen screen, Consumer<GuiEventListener> add) {
            super(screen);
            this.add = add;
        }

        public void addListener(GuiEventListener l) { add.accept(l); }

        @Cancelable
        public static class Pre extends Init {
            public Pre(Screen s, Consumer<GuiEventListener> add) { super(s, add); }
        }

        public static class Post extends Init {
            public Post(Screen s, Consumer<GuiEventListener> add) { super(s, add); }
        }
    }

    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics graphics;
        private final int mouseX, mouseY;
        private final float partialTick;

        protected Render(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super(screen);
            this.graphics = graphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.partialTick = partialTick;
        }

        public GuiGraphics getGuiGraphics() { return graphics; }
        public int getMouseX() { return mouseX; }
        public int getMouseY() { return mouseY; }
        public float getPartialTick() { return partialTick; }

        @Cancelable
        public static class Pre extends Render {
            public Pre(Screen s, GuiGraphics g, int x, int y, float pt) { super(s, g, x, y, pt); }
        }

        public static class Post extends Render {
            public Post(Screen s, GuiGraphics g, int x, int y, float pt) { super(s, g, x, y, pt); }
        }
    }

    public abstract static class MouseInput extends ScreenEvent {
        private final double mouseX, mouseY;

        protected MouseInput(Screen screen, double mouseX, double mouseY) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public double getMouseX() { return mouseX; }
        public double getMouseY() { return mouseY; }
    }

    public abstract static class MouseButtonPressed extends MouseInput {
        private final int button;

        protected MouseButtonPressed(Screen s, double x, double y, int button) { super(s, x, y); this.button = button; }

        public int getButton() { return button; }

        @Cancelable
        public static class Pre extends MouseButtonPressed {
            public Pre(Screen s, double x, double y, int button) { super(s, x, y, button); }
        }

        /**
         * This Post has no handled flag; Forge's Post is told whether the screen itself handled
         * the click.
         */
        public static class Post extends MouseButtonPressed {
            public Post(Screen s, double x, double y, int button) { super(s, x, y, button); }
        }
    }

    public abstract static class MouseButtonReleased extends MouseInput {
        private final int button;

        protected MouseButtonReleased(Screen s, double x, double y, int button) { super(s, x, y); this.button = button; }

        public int getButton() { return button; }

        @Cancelable
        public static class Pre extends MouseButtonReleased {
            public Pre(Screen s, double x, double y, int button) { super(s, x, y, button); }
        }

        /**
         * As with the pressed Post, no handled flag is carried here, unlike Forge's.
         */
        public static class Post extends MouseButtonReleased {
            public Post(Screen s, double x, double y, int button) { super(s, x, y, button); }
        }
    }

    public abstract static class MouseDragged extends MouseInput {
        private final int button;
        private final double dragX, dragY;

        protected MouseDragged(Screen s, double x, double y, int button, double dragX, double dragY) {
            super(s, x, y);
            this.button = button;
            this.dragX = dragX;
            this.dragY = dragY;
        }

        public int getMouseButton() { return button; }
        public double getDragX() { return dragX; }
        public double getDragY() { return dragY; }

        @Cancelable
        public static class Pre extends MouseDragged {
            public Pre(Screen s, double x, double y, int button, double dx, double dy) { super(s, x, y, button, dx, dy); }
        }

        public static class Post extends MouseDragged {
            public Post(Screen s, double x, double y, int button, double dx, double dy) { super(s, x, y, button, dx, dy); }
        }
    }

    public abstract static class MouseScrolled extends MouseInput {
        private final double delta;

        protected MouseScrolled(Screen s, double x, double y, double delta) { super(s, x, y); this.delta = delta; }

        public double getScrollDelta() { return delta; }

        @Cancelable
        public static class Pre extends MouseScrolled {
            public Pre(Screen s, double x, double y, double delta) { super(s, x, y, delta); }
        }

        public static class Post extends MouseScrolled {
            public Post(Screen s, double x, double y, double delta) { super(s, x, y, delta); }
        }
    }

    public abstract static class KeyInput extends ScreenEvent {
        private final int keyCode, scanCode, modifiers;

        protected KeyInput(Screen s, int keyCode, int scanCode, int modifiers) {
            super(s);
            this.keyCode = keyCode;
            this.scanCode = scanCode;
            this.modifiers = modifiers;
        }

        public int getKeyCode() { return keyCode; }
        public int getScanCode() { return scanCode; }
        public int getModifiers() { return modifiers; }
    }

    public abstract static class KeyPressed extends KeyInput {
        protected KeyPressed(Screen s, int k, int sc, int m) { super(s, k, sc, m); }

        @Cancelable
        public static class Pre extends KeyPressed {
            public Pre(Screen s, int k, int sc, int m) { super(s, k, sc, m); }
        }

        @Cancelable
        public static class Post extends KeyPressed {
            public Post(Screen s, int k, int sc, int m) { super(s, k, sc, m); }
        }
    }

    public abstract static class KeyReleased extends KeyInput {
        protected KeyReleased(Screen s, int k, int sc, int m) { super(s, k, sc, m); }

        @Cancelable
        public static class Pre extends KeyReleased {
            public Pre(Screen s, int k, int sc, int m) { super(s, k, sc, m); }
        }

        @Cancelable
        public static class Post extends KeyReleased {
            public Post(Screen s, int k, int sc, int m) { super(s, k, sc, m); }
        }
    }
}
