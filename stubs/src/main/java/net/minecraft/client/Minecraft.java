// Stand-in for Minecraft Minecraft: only what Utopia calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.NetworkRegistry;

/**
 * The client: one local player playing a server player of this same process. It holds the open
 * screen, the HUD, toasts, key mappings and a main-thread task queue. A launcher drives it with
 * {@link #connect}, {@link #tick}, the input methods ({@link #keyPress}, {@link #typeChar},
 * {@link #mouseClick}, {@link #clickWidget}...) and reads it back with {@link #render}.
 */
public class Minecraft {
    private static volatile Minecraft instance;

    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();
    public final ForgeGui f_91065_;
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public HitResult f_91077_;

    private final Window window = new Window();
    private final ToastComponent toasts;
    private final SoundManager sounds = new SoundManager();
    private final SkinManager skins = new SkinManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private ClientPacketListener connection;
    private boolean running = true;
    private double mouseX = -1, mouseY = -1;
    private Map<Object, int[]> placed = new IdentityHashMap<>();

    private Minecraft() {
        f_91065_ = new ForgeGui(this);
        toasts = new ToastComponent(this);
        NetworkRegistry.clientExecutor = this::execute;
    }

    /** The client, made by the first caller (whose thread becomes the client's main thread). */
    public static Minecraft m_91087_() {
        if (instance == null) {
            synchronized (Minecraft.class) {
                if (instance == null) instance = new Minecraft();
            }
        }
        return instance;
    }

    public Window m_91268_() { return window; }
    public ToastComponent m_91300_() { return toasts; }
    public SoundManager m_91106_() { return sounds; }
    public SkinManager m_91109_() { return skins; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public ItemRenderer m_91291_() { return itemRenderer; }
    public ClientPacketListener m_91403_() { return connection; }

    /** Quit the game: the client stops running. */
    public void m_91395_() { running = false; }
    public boolean isRunning() { return running; }

    // ---------------------------------------------------------------- main thread

    /** Runs the task now on the client thread, otherwise queues it for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** Queues the task for the next tick, even on the client thread. */
    public void m_6937_(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks now (the launcher, between lines); true when there were any. */
    public boolean runQueuedTasks() {
        boolean any = !tasks.isEmpty();
        runTasks();
        return any;
    }

    private void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    private static boolean post(Event e) { return MinecraftForge.EVENT_BUS.post(e); }

    /**
     * One client tick: queued tasks, ClientTickEvent START, losing the connection, following the
     * server player, the screen's tick, key mappings (inventory, use), then ClientTickEvent END.
     */
    public void tick() {
        runTasks();
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (connection != null && !connection.m_104910_().m_129536_()) disconnect(connection.m_104910_().getDisconnectedReason());
        if (f_91074_ != null) {
            ServerPlayer sp = f_91074_.serverPlayer();
            if (sp.m_9236_() != f_91073_.serverLevel()) {
                f_91073_ = new ClientLevel(sp.m_9236_());
                f_91074_.setLevel(f_91073_);
            }
            f_91074_.sync();
        }
        if (f_91080_ != null) f_91080_.m_86600_();
        while (f_91066_.keyInventory.m_90859_()) {
            if (f_91074_ != null && f_91080_ == null) m_91152_(new InventoryScreen(f_91074_));
        }
        while (f_91066_.keyUse.m_90859_()) {
            if (f_91074_ != null && f_91080_ == null)
                post(new InputEvent.InteractionKeyMappingTriggered(1));
        }
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        runTasks();
    }

    // ---------------------------------------------------------------- screens and the local player

    /** Opens a screen (null: back to the game, or the title screen when not in a world). */
    public void m_91152_(Screen screen) {
        if (screen == null && f_91073_ == null) screen = new TitleScreen();
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        // Unlike Forge's setScreen, no ScreenEvent.Closing or ScreenEvent.Opening is posted here,
        // so listeners cannot cancel or swap the screen. A null screen in a world simply closes
        // the screen, where the game would show the death screen for a dead player.
        f_91080_ = screen;
        KeyMapping.releaseAll();
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /**
     * Makes the server player this client's player: client level and player, the connection, the
     * network hooks (client thread, local player, menu open/close), then the game with no screen, or the window the
     * player has open on the server.
     */
    public void connect(ServerPlayer player) {
        if (connection != null) disconnect(null);
        connection = new ClientPacketListener(player);
        f_91073_ = new ClientLevel(player.m_9236_());
        f_91074_ = new LocalPlayer(f_91073_, player, connection);
        NetworkRegistry.localPlayer = () -> player;
        NetworkHooks.clientOpen = this::openMenu;
        NetworkHooks.clientClose = this::closeMenu;
        m_91152_(null);
        NetworkHooks.showOpen(player);
    }

    /**
     * Leaves the server (LoggingOut fires while the player is still there). With a reason the
     * disconnect screen shows it, otherwise the title screen.
     */
    public void disconnect(Component reason) {
        if (connection != null) post(new ClientPlayerNetworkEvent.LoggingOut());
        connection = null;
        f_91074_ = null;
        f_91073_ = null;
        NetworkRegistry.localPlayer = () -> null;
        m_91152_(reason == null ? null
                : new DisconnectedScreen(new JoinMultiplayerScreen(new TitleScreen()), Component.m_237113_("Connection Lost"), reason));
    }

    private AbstractContainerMenu openMenu(net.minecraft.world.inventory.MenuType<?> type, int windowId, Component title,
                                           net.minecraft.network.FriendlyByteBuf extraData) {
        if (f_91074_ == null) return null;
        AbstractContainerMenu menu = type.create(windowId, f_91074_.m_150109_(), extraData);
        if (!MenuScreens.open(type, menu, this, title)) return null;
        f_91074_.f_36096_ = menu;
        return menu;
    }

    private void closeMenu() {
        if (f_91074_ != null) f_91074_.f_36096_ = f_91074_.inventoryMenu;
        if (f_91080_ instanceof AbstractContainerScreen<?>) m_91152_(null);
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Draws a frame and returns what was drawn: the HUD overlays (when in a world and not hidden,
     * with RenderGuiEvent and RenderGuiOverlayEvent), the screen (ScreenEvent.Render around it),
     * then the toasts.
     */
    public GuiGraphics render() {
        GuiGraphics g = new GuiGraphics(this, new MultiBufferSource.BufferSource());
        int w = window.m_85445_(), h = window.m_85446_();
        if (f_91073_ != null && !f_91066_.f_92062_ && !post(new RenderGuiEvent.Pre(g))) {
            for (NamedGuiOverlay o : GuiOverlayManager.getOverlays()) {
                if (post(new RenderGuiOverlayEvent.Pre(g, o))) continue;
                // The partial tick is always 0 here, where the game passes the fraction of a tick
                // elapsed in the frame; overlays that interpolate by it always draw the tick's
                // start.
                o.overlay().render(f_91065_, g, 0F, w, h);
                post(new RenderGuiOverlayEvent.Post(g, o));
            }
            post(new RenderGuiEvent.Post(g));
        }
        Screen s = f_91080_;
        if (s != null) {
            int mx = (int) mouseX, my = (int) mouseY;
            // The screen also gets a partial tick of 0, and the stored mouse position truncated to
            // whole units.
            if (!post(new ScreenEvent.Render.Pre(s, g, mx, my, 0F))) s.m_280264_(g, mx, my, 0F);
            post(new ScreenEvent.Render.Post(s, g, mx, my, 0F));
        }
        toasts.m_94920_(g);
        placed = g.placed();
        return g;
    }

    // ---------------------------------------------------------------- input

    /** GLFW modifier bits of the held keys: 1 shift, 2 control, 4 alt. */
    public int modifiers() {
        return (Screen.m_96638_() ? 1 : 0) | (Screen.m_96637_() ? 2 : 0) | (Screen.m_96639_() ? 4 : 0);
    }

    /** A key goes down: to the open screen (ScreenEvent.KeyPressed around it), or in game to the key mappings; Escape in game pauses. */
    public void keyPress(int key) {
        InputConstants.setDown(key, true);
        int mods = modifiers();
        // The scancode is always 0 here, unlike the game, which passes the GLFW scancode. No
        // InputEvent.Key is posted, where Forge's keyboard handler posts one for every key action.
        InputConstants.Key k = InputConstants.m_84827_(key, 0);
        KeyMapping.set(k, true);
        Screen s = f_91080_;
        if (s != null) {
            if (!post(new ScreenEvent.KeyPressed.Pre(s, key, 0, mods)) && !s.m_7933_(key, 0, mods))
                post(new ScreenEvent.KeyPressed.Post(s, key, 0, mods));
        } else {
            KeyMapping.click(k);
            if (key == 256 && f_91073_ != null) m_91152_(new PauseScreen(true));
        }
    }

    public void keyRelease(int key) {
        InputConstants.setDown(key, false);
        int mods = modifiers();
        KeyMapping.set(InputConstants.m_84827_(key, 0), false);
        Screen s = f_91080_;
        if (s != null && !post(new ScreenEvent.KeyReleased.Pre(s, key, 0, mods)) && !s.m_7920_(key, 0, mods))
            post(new ScreenEvent.KeyReleased.Post(s, key, 0, mods));
    }

    /** Press and release of a key. */
    public void tapKey(int key) {
        keyPress(key);
        keyRelease(key);
    }

    /** A typed character goes to the open screen. */
    public void typeChar(char c) {
        if (f_91080_ != null) f_91080_.m_5534_(c, modifiers());
    }

    /** Presses a mapping's key or mouse button (an unbound mapping just counts a click). */
    public void pressMapping(KeyMapping mapping) {
        InputConstants.Key k = mapping.getKey();
        if (k.value() < 0) mapping.press();
        else if (k.type() == InputConstants.Type.MOUSE) {
            mouseClick(mouseX, mouseY, k.value());
            mouseRelease(mouseX, mouseY, k.value());
        } else tapKey(k.value());
    }

    public void mouseMove(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    public void mouseClick(double x, double y, int button) {
        // x and y reach the screen unchanged as GUI coordinates, where the game scales window
        // pixels by the GUI scale first. No InputEvent.MouseButton is posted, unlike Forge's mouse
        // handler.
        mouseMove(x, y);
        Screen s = f_91080_;
        InputConstants.Key k = new InputConstants.Key(InputConstants.Type.MOUSE, button);
        if (s == null) {
            KeyMapping.set(k, true);
            KeyMapping.click(k);
        } else if (!post(new ScreenEvent.MouseButtonPressed.Pre(s, x, y, button))) {
            s.m_6375_(x, y, button);
            post(new ScreenEvent.MouseButtonPressed.Post(s, x, y, button));
        }
    }

    public void mouseRelease(double x, double y, int button) {
        mouseMove(x, y);
        KeyMapping.set(new InputConstants.Key(InputConstants.Type.MOUSE, button), false);
        Screen s = f_91080_;
        if (s != null && !post(new ScreenEvent.MouseButtonReleased.Pre(s, x, y, button))) {
            s.m_6348_(x, y, button);
            post(new ScreenEvent.MouseButtonReleased.Post(s, x, y, button));
        }
    }

    public void mouseDrag(double x, double y, int button, double dx, double dy) {
        mouseMove(x, y);
        Screen s = f_91080_;
        if (s != null && !post(new ScreenEvent.MouseDragged.Pre(s, x, y, button, dx, dy)) && s.m_7979_(x, y, button, dx, dy))
            post(new ScreenEvent.MouseDragged.Post(s, x, y, button, dx, dy));
    }

    public void mouseScroll(double x, double y, double delta) {
        mouseMove(x, y);
        Screen s = f_91080_;
        if (s != null && !post(new ScreenEvent.MouseScrolled.Pre(s, x, y, delta)) && s.m_6050_(x, y, delta))
            post(new ScreenEvent.MouseScrolled.Post(s, x, y, delta));
    }

    /** The open screen's widgets (its children, in order), for picking one to click. */
    public List<GuiEventListener> widgets() {
        return f_91080_ == null ? List.of() : new ArrayList<>(f_91080_.m_6702_());
    }

    /**
     * Clicks (press and release) the middle of a widget where it was last drawn on the window
     * (so a screen drawn scaled, like a tablet app, is clicked where it shows).
     */
    public void clickWidget(GuiEventListener widget, int button) {
        render();
        int[] r = placed.get(widget);
        if (r == null && widget instanceof AbstractWidget w)
            r = new int[]{w.m_252754_(), w.m_252907_(), w.m_252754_() + w.m_5711_(), w.m_252907_() + w.m_93694_()};
        if (r == null) return;
        double x = (r[0] + r[2]) / 2.0, y = (r[1] + r[3]) / 2.0;
        mouseClick(x, y, button);
        mouseRelease(x, y, button);
    }
}
