package kr.zallenex.mod.client.hub;

import java.util.ArrayList;
import java.util.List;

import kr.zallenex.mod.client.ClientEvents;
import kr.zallenex.mod.client.ClientState;
import kr.zallenex.mod.client.UtopiaKeys;
import kr.zallenex.mod.client.notify.ClientNotifications;
import kr.zallenex.mod.client.notify.NotificationsScreen;
import kr.zallenex.mod.client.ui.AppTile;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.RollingNumber;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTheme;
import kr.zallenex.mod.config.UtopiaClientConfig;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * The tablet's home screen: a category grid with pinned favorites, and each category's
 * app tiles.
 *
 * <p>The open-hub key closes it too. Apps are plain vanilla screens; their Back button
 * returns here.
 */
public final class HubScreen extends Screen {

    /**
     * Animation lengths in milliseconds. Input is refused until the lift ends, and for PRESS_MS
     * after each press.
     */
    private static final int LIFT_MS = 250;
    private static final int LOWER_MS = 180;
    private static final int PRESS_MS = 220;
    private static final int GAP = 5;
    private static final int PAD = 6;
    private static final int HEADER = 20;
    private static final int FOOTER = 12;
    private static final int SEP = 20;
    /** Magic app id: opens the notification center. */
    private static final String NOTIFICATIONS = "notifications";
    /**
     * Desired icons per grid row. Actual columns are capped by the GUI-scaled screen size
     * so the app list remains playable on larger Minecraft GUI scales.
     */
    private static final int MAX_COLS = 5;

    /** App to auto-open once the lift animation finishes (keybind jump), or null. */
    private final String initialAppId;
    /** True when opened as the tablet item: lift/lower, 3D panel, hand pose. */
    private final boolean held;
    /** Tile widgets in layout order, rebuilt on every init. */
    private final List<AbstractWidget> tiles = new ArrayList<>();
    /** Layout slot per tile: x and y relative to the content top, and height. */
    private final List<int[]> rel = new ArrayList<>();

    /**
     * Tile size for the category view and for favorites; one row advances TILE_H + GAP = 47
     * pixels.
     */
    private static final int COL_W = 48;
    private static final int TILE_H = 42;

    private List<HubApp> allApps = List.of();

    /** Open category id, or null for the top-level category grid. */
    private String category;
    /** Current tile footprint: two-line icon+label when roomy, icon-only on short screens. */
    private int tileW;
    private int tileH;
    /** Y of the favorites divider relative to the content top; -1 inside a category. */
    private int separatorY = -1;
    private int scroll;
    private int contentHeight;
    private int panelX, panelY, panelW, panelH;
    /** Content top and visible content height, set on init. */
    private int gridTop, gridHeight;
    private UtopiaButton backButton;
    /** Right-edge unread badge rect (clickable), set in drawHub. */
    private int unreadBadgeX, unreadBadgeY, unreadBadgeW;

    /** Tablet geometry, recomputed on init. */
    private TabletViewport viewport;
    /**
     * -1 means the phase has not started. loweredAt can lie in the future, because it is scheduled
     * after the press flash.
     */
    private long raisedAt = -1, pressedAt = -1, loweredAt = -1;
    /** Display value that glides toward the authoritative balance. */
    private final RollingNumber balanceShown = new RollingNumber();
    /**
     * Set when an app or the notification center opens, so the next layout pass flashes the held
     * tablet's button.
     */
    private boolean returning;
    /**
     * Shortcut-key target, opened on the next tick rather than inside the key handler.
     */
    private HubApp deferredOpen;
    /** Whether the one-shot initial-app open (keybind jump) has been handled. */
    private boolean initialHandled;

    /** @param initialAppId app to open once raised (keybind jump), or null. */
    public HubScreen(String initialAppId, boolean held) {
        super(Component.m_237115_("utopia.hub.title"));
        this.initialAppId = initialAppId;
        this.held = held;
    }

    @Override
    protected void m_7856_() {
        // Only the first layout stamps the lift start, so coming back from an app does not replay
        // the lift.
        if (raisedAt < 0) raisedAt = Util.m_137550_();
        tiles.clear();
        backButton = null;
        allApps = HubApps.visible(ClientState.isAdmin());
        // Apps of the open category; empty at the top level, where only favorites are shown.
        List<HubApp> fits = category == null ? List.of()
                : allApps.stream().filter(a -> HubCategories.of(a.id()).equals(category)).toList();
        rel.clear();
        separatorY = -1;
        TabletViewport viewport = TabletViewport.fit(this.f_96543_, this.f_96544_);
        int screenGutter = 6;
        int usableWidth = Math.max(1, viewport.screenWidth() - 2 * screenGutter);
        int gridW = usableWidth;
        List<HubApp> favs = List.of();
        if (category == null) {
            // Category tiles in one row: icon + label when the screen is tall enough,
            // icon-only otherwise.
            int n = HubCategories.ALL.size();
            int tileGap = 5;
            // Category tiles share the row equally, capped at 104 wide. With 300 usable and 4
            // categories: (300 - 15) / 4 = 71.
            tileW = Math.min(CategoryTile.WIDTH, Math.max(1, (usableWidth - (n - 1) * tileGap) / n));
            // Screens under 154 tall (110 plus header, gutters and clearance) get 20-high
            // icon-only tiles.
            tileH = viewport.screenHeight() - HEADER - 2 * screenGutter - 12 < 110 ? 20 : CategoryTile.HEIGHT;
            // Centres the row; with the example above, (300 - 284 - 15) / 2 = 0.
            int start = (gridW - n * tileW - (n - 1) * tileGap) / 2;
            for (int i = 0; i < n; i++) rel.add(new int[]{start + i * (tileW + tileGap), 0, tileH});
            // Tall content is clipped and scrolled in the remaining space; it must remain
            // reachable without pushing the fixed header/footer off a low-resolution GUI.
            separatorY = tileH + (tileH == CategoryTile.HEIGHT ? PAD : 1);
            // Favorites start below the divider and its label: 20 pixels with tall tiles, 12 with
            // icon-only ones.
            int sepRow = tileH == CategoryTile.HEIGHT ? SEP : 12;
            // Favorites: pinned apps below the category row
            // (right-click toggles; empty state shows a hint line).
            favs = favorites();
            // Each column is 48 wide plus a 5 gap; one gap is added to the width because the last
            // column has none. 300 usable gives 305 / 53 = 5.
            int favCols = Math.max(1, (gridW + GAP) / (COL_W + GAP));
            int favW = COL_W + GAP;
            int favVisible = Math.min(favs.size(), favCols);
            // Centres the first row by the number of favorites it holds; later rows share its left
            // edge.
            int startX = Math.max(0, (gridW - (favW * favVisible - GAP)) / 2);
            for (int i = 0; i < favs.size(); i++) {
                rel.add(new int[]{startX + (i % favCols) * favW, tileH + sepRow + (i / favCols) * (TILE_H + GAP), TILE_H});
            }
            int rows = (favs.size() + favCols - 1) / favCols;
            // With no favorites, 10 pixels are kept for the empty-state hint line.
            contentHeight = tileH + sepRow + (rows == 0 ? 10 : rows * TILE_H + (rows - 1) * GAP);
        } else {
            // Inside a category: up to MAX_COLS tiles per row, scrolled when taller than the grid.
            tileW = COL_W;
            tileH = TILE_H;
            // At least one column even on very narrow screens, and never more than MAX_COLS.
            int cols = Math.max(1, Math.min(MAX_COLS, (usableWidth + GAP) / (tileW + GAP)));
            // An empty category still counts as one row, so contentHeight stays positive.
            int rows = Math.max(1, (fits.size() + cols - 1) / cols);
            int startX = Math.max(0, (gridW - (Math.min(fits.size(), cols) * (tileW + GAP) - GAP)) / 2);
            for (int i = 0; i < fits.size(); i++) {
                rel.add(new int[]{startX + (i % cols) * (tileW + GAP), (i / cols) * (TILE_H + GAP), tileH});
            }
            contentHeight = rows * TILE_H + (rows - 1) * GAP;
        }
        // Header and footer stay stationary; only this region scrolls.
        int panelContentClearance = 12;
        int contentSpace = viewport.screenHeight() - HEADER - 2 * screenGutter - panelContentClearance;
        // Example: a 200-tall screen leaves 200 - 20 - 12 - 12 = 156 for the grid.
        gridHeight = Math.max(0, contentSpace);

        this.panelW = viewport.screenWidth();
        this.panelH = viewport.screenHeight();
        this.panelX = viewport.screenX();
        this.panelY = viewport.screenY();
        this.gridTop = panelY + PAD + HEADER;
        this.viewport = viewport;
        // Clamps a scroll left over from a taller layout, e.g. after unpinning a favorite, so the
        // view never starts past the end.
        scroll = Math.min(scroll, Math.max(0, contentHeight - gridHeight));

        // Tiles are added in the same order the rel slots were made: categories then favorites, or
        // the category's apps. layoutTiles pairs them by index.
        if (category == null) {
            for (HubCategories.Category c : HubCategories.ALL) {
                tiles.add(m_142416_(new CategoryTile(c, tileW, tileH, this::openCategory)));
            }
            for (HubApp app : favs) {
                tiles.add(m_142416_(new AppTile(0, 0, app, this::openApp)));
            }
        } else {
            for (HubApp app : fits) {
                tiles.add(m_142416_(new AppTile(0, 0, app, this::openApp)));
            }
            // Back sits in the bottom-left corner of the panel.
            backButton = m_7787_(new UtopiaButton(panelX + PAD, panelY + panelH - PAD - 10, 44, 12,
                    Component.m_237115_("utopia.hub.cat.back"), this::backToCategories));
        }
        layoutTiles();
        if (returning) {
            returning = false;
            // Coming back from an app flashes the held tablet's button, unless it is already
            // lowering.
            if (held && loweredAt < 0) press(true);
        }
    }

    /** The pinned apps, in config order; stale ids drop silently. */
    private List<HubApp> favorites() {
        List<HubApp> out = new ArrayList<>();
        // Config order is kept; an id listed twice yields the app twice.
        for (String id : UtopiaClientConfig.CLIENT.favoriteApps.get()) {
            allApps.stream().filter(a -> a.id().equals(id)).findFirst().ifPresent(out::add);
        }
        return out;
    }

    /** Pin/unpin an app (the config persists it; the next repopulate re-renders the card). */
    private void toggleFavorite(HubApp app) {
        java.util.List<String> ids = new java.util.ArrayList<>(UtopiaClientConfig.CLIENT.favoriteApps.get());
        // remove reports whether the id was present, so added is true only when it was not pinned
        // yet.
        boolean added = !ids.remove(app.id());
        if (added) ids.add(app.id());
        UtopiaClientConfig.CLIENT.favoriteApps.set(ids);
        UtopiaClientConfig.CLIENT.favoriteApps.save();
        net.minecraft.client.gui.components.toasts.SystemToast.m_94869_(
                this.f_96541_.m_91300_(), net.minecraft.client.gui.components.toasts.SystemToast.SystemToastIds.TUTORIAL_HINT,
                UtopiaText.ui(added ? "utopia.hub.fav.added" : "utopia.hub.fav.removed"),
                UtopiaText.ui(app.titleKey()));
        // Rebuild so the favorites strip picks up the change.
        m_232761_();
    }

    /** Positions every tile from its layout slot and aims it at the scrolled viewport. */
    private void layoutTiles() {
        for (int i = 0; i < tiles.size() && i < rel.size(); i++) {
            AbstractWidget t = tiles.get(i);
            int[] cell = rel.get(i);
            t.m_252865_(panelX + PAD + cell[0]);
            t.m_253211_(gridTop + cell[1] - scroll);
            // A tile is shown only if its vertical span overlaps the grid window. The right-click
            // pin check skips hidden tiles.
            t.f_93624_ = t.m_252907_() < gridTop + gridHeight && t.m_252907_() + cell[2] > gridTop;
        }
    }

    private void openCategory(HubCategories.Category c) {
        category = c.id();
        scroll = 0;
        m_232761_();
    }

    /** Back from a category to the top-level grid; the held tablet flashes its button. */
    private void backToCategories() {
        if (held) press(true);
        category = null;
        scroll = 0;
        m_232761_();
    }

    @Override
    public void m_86600_() {
        long now = Util.m_137550_();
        if (loweredAt >= 0) {
            // Closes only after the lower animation has run. Once lowering starts, shortcut and
            // initial opens stop.
            if (now - loweredAt >= LOWER_MS) super.m_7379_();
            return;
        }
        // Keep the rolling display aimed at the latest known balance.
        if (ClientState.balance() >= 0) balanceShown.set(ClientState.balance());
        // The keybind jump waits for the lift. An id not among the visible apps opens nothing but
        // is still marked handled.
        if (!initialHandled && ready(now)) {
            initialHandled = true;
            if (NOTIFICATIONS.equals(initialAppId)) {
                openNotifications();
            } else {
                allApps.stream().filter(a -> a.id().equals(initialAppId))
                        .findFirst().ifPresent(this::openApp);
            }
        }
        if (deferredOpen != null) {
            HubApp app = deferredOpen;
            deferredOpen = null;
            openApp(app);
        }
    }

    private boolean ready(long now) {
        // A screen not opened as the tablet has no lift to wait for.
        return !held || now - raisedAt >= LIFT_MS;
    }

    private boolean acceptsInput(long now) {
        // Needs all three: not lowering, the lift done, and PRESS_MS since the last press.
        return loweredAt < 0 && ready(now) && now - pressedAt >= PRESS_MS;
    }

    /** Home button centre, taken from the fitted viewport. */
    private int buttonX() {
        return viewport.buttonX();
    }

    private int buttonY() {
        return viewport.buttonY();
    }

    /** Opens an app; Back returns to this screen. */
    private void openApp(HubApp app) {
        returning = true;
        f_96541_.m_91152_(app.open().apply(this));
    }

    /** Opens the notification center; its Back returns here. */
    private void openNotifications() {
        returning = true;
        f_96541_.m_91152_(new NotificationsScreen(this));
    }

    private void press(boolean lit) {
        pressedAt = Util.m_137550_();
        if (held) ClientEvents.pressTablet(this, lit);
    }

    /** Pressing home inside a category goes back to the categories. */
    private void home() {
        long now = Util.m_137550_();
        // Same gate as acceptsInput, so repeated home presses cannot stack during the flash.
        if (loweredAt >= 0 || !ready(now) || now - pressedAt < PRESS_MS) return;
        // At the top level, home closes the hub.
        if (category != null) backToCategories(); else m_7379_();
    }

    /** True when this screen was opened as the handheld tablet. */
    public boolean usesTablet() {
        return held;
    }

    @Override
    public void m_7379_() {
        if (!held) {
            super.m_7379_();
            return;
        }
        // Repeated close requests are ignored while already lowering.
        if (loweredAt >= 0) return;
        press(false);
        // Starts after the press flash.
        loweredAt = pressedAt + PRESS_MS;
    }

    /** Returns from an app and lowers the tablet. */
    public void lowerFromApp() {
        // Cleared so the return does not flash the button again on top of the lowering press.
        returning = false;
        m_7379_();
        f_96541_.m_91152_(this);
    }

    /** Returns from an app to the top-level hub. */
    public void showHomeFromApp() {
        category = null;
        scroll = 0;
        f_96541_.m_91152_(this);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // The open-hub key closes the hub even mid-animation.
        if (UtopiaKeys.OPEN_HUB.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        long now = Util.m_137550_();
        // Swallows every key during the lift or lower, so nothing reaches the widgets.
        if (loweredAt >= 0 || !ready(now)) return true;
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Inside a category Escape goes through home(), which honours the press cooldown; at
            // the top level it closes directly.
            if (category != null) home(); else m_7379_();
            return true;
        }
        if (!acceptsInput(now)) return true;
        // Tab / Shift+Tab cycles focus through the tiles and the back button, scrolling
        // the focused tile into view.
        if (key == GLFW.GLFW_KEY_TAB) {
            // The back button, when present, takes the slot after the last tile.
            int n = tiles.size() + (backButton == null ? 0 : 1);
            if (n == 0) return true;
            int cur = m_7222_() == backButton && backButton != null
                    ? tiles.size() : tiles.indexOf(m_7222_());
            int step = (mods & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1;
            // With no focus yet, Tab starts at the first item and Shift+Tab at the last; otherwise
            // focus wraps around.
            int next = cur < 0 ? (step > 0 ? 0 : n - 1) : Math.floorMod(cur + step, n);
            if (next == tiles.size()) {
                m_7522_(backButton);
            } else {
                int[] cell = rel.get(next);
                // Scrolls just enough to bring the whole cell into the window, then clamps to the
                // scroll range.
                if (cell[1] < scroll) scroll = cell[1];
                else if (cell[1] + cell[2] > scroll + gridHeight) scroll = cell[1] + cell[2] - gridHeight;
                scroll = Mth.m_14045_(scroll, 0, Math.max(0, contentHeight - gridHeight));
                layoutTiles();
                m_7522_(tiles.get(next));
            }
            return true;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            home();
            return true;
        }
        // Number keys open a category, and an app's shortcut letter opens that app.
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) {
            // The number key codes are consecutive, so key - KEY_1 gives the digit offset.
            char digit = (char) ('1' + (key - GLFW.GLFW_KEY_1));
            for (HubCategories.Category c : HubCategories.ALL) {
                if (c.key() == digit) {
                    openCategory(c);
                    return true;
                }
            }
        }
        char ch = 0;
        // The letter key codes are consecutive too; slash stands for '?'.
        if (key >= GLFW.GLFW_KEY_A && key <= GLFW.GLFW_KEY_Z) ch = (char) ('A' + (key - GLFW.GLFW_KEY_A));
        else if (key == GLFW.GLFW_KEY_SLASH) ch = '?';
        if (ch != 0) {
            for (HubApp app : allApps) {
                // The first visible app with that shortcut wins, and case is ignored.
                if (Character.toUpperCase(app.shortcut()) == ch) {
                    deferredOpen = app;
                    return true;
                }
            }
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        long now = Util.m_137550_();
        if (loweredAt >= 0 || !ready(now)) return true;
        double hx = mx - buttonX();
        double hy = my - buttonY();
        // Home button hit test: within 9 pixels of its centre (81 = 9²), the same radius as the
        // drawn button.
        if (button == 0 && hx * hx + hy * hy <= 81.0) {
            home();
            return true;
        }
        if (!acceptsInput(now)) return true;
        // Right-click a visible app tile in the grid to toggle its pin.
        if (button == 1 && my >= gridTop && my < gridTop + gridHeight) {
            for (AbstractWidget w : tiles) {
                if (w instanceof AppTile app && app.f_93624_ && app.m_5953_(mx, my)) {
                    toggleFavorite(app.app());
                    return true;
                }
            }
        }
        // Click the unread badge → straight to the notification center.
        if (button == 0 && unreadBadgeW > 0 && mx >= unreadBadgeX && mx < unreadBadgeX + unreadBadgeW
                && my >= unreadBadgeY - 1 && my < unreadBadgeY + 10) {
            openNotifications();
            return true;
        }
        // The category back button (outside the grid) must receive its click here — the
        // offscreen-tile guard below would otherwise silently eat it.
        if (backButton != null && backButton.m_6375_(mx, my, button)) return true;
        // No click may escape to tiles outside the viewport.
        if (my < gridTop || my >= gridTop + gridHeight) return false;
        return super.m_6375_(mx, my, button);
    }

    /** Scrolling the app grid pans rows into view. */
    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (!acceptsInput(Util.m_137550_())) return true;
        int max = Math.max(0, contentHeight - gridHeight);
        // With nothing to scroll, the event goes to super.
        if (max <= 0) return super.m_6050_(mx, my, delta);
        // One notch moves one tile row, using only the sign of delta; 42-high tiles scroll 47
        // pixels.
        int step = tileH + GAP;
        scroll = (int) Math.max(0, Math.min(max, scroll - Math.signum(delta) * step));
        layoutTiles();
        return true;
    }

    private static float progress(long now, long start, int ms) {
        // Fraction of ms elapsed since start, clamped to 0..1; before start it is 0.
        return Mth.m_14036_((float) (now - start) / ms, 0f, 1f);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        long now = Util.m_137550_();
        // EaseOutCubic lift; EaseIn fall. held=false keeps the tablet fully raised.
        float up = held ? progress(now, raisedAt, LIFT_MS) : 1f;
        // Ease-out cubic: halfway through the lift, 1 - 0.5³ = 0.875.
        float t1 = 1f - (1f - up) * (1f - up) * (1f - up);
        float down = loweredAt < 0 ? 0f : progress(now, loweredAt, LOWER_MS);
        // t is 0 when fully raised and 1 when fully lowered; the fall eases in through down².
        float t = 1f - t1 * (1f - down * down);
        float press = pressedAt < 0 ? 0f
                : (float) Math.sin(Math.PI * progress(now, pressedAt, PRESS_MS));

        if (held) {
            // Dim the world behind the tablet; the dim fades as it lowers.
            g.m_280509_(0, 0, this.f_96543_, this.f_96544_,
                    ((int) (0x50 * (1f - t))) << 24 | 0x00070A17);
        } else {
            ScreenBackdrop.draw(this, g);
        }
        g.m_280168_().m_85836_();
        // At t = 1 the frame is pushed 12 pixels past the bottom edge of the screen.
        int drop = Math.round(t * (this.f_96544_ - viewport.y() + 12));
        g.m_280168_().m_252880_(0, drop, 0);
        TabletFrame.draw(g, viewport.x(), viewport.y(),
                viewport.width(), viewport.height(), press);
        g.m_280509_(viewport.screenX(), viewport.screenY(),
                viewport.screenX() + viewport.screenWidth(), viewport.screenY() + viewport.screenHeight(),
                0xFF0C1019);
        // The mouse is shifted by drop so hover tests match the translated content. Once lowering
        // starts, only the frame is drawn.
        if (loweredAt < 0) drawHub(g, mx, my - drop, pt, drop);
        g.m_280168_().m_85849_();
    }

    /**
     * Draws in panel coordinates under the caller's translation; drop is needed only for the clip
     * box.
     */
    private void drawHub(GuiGraphics g, int mx, int my, float pt, int drop) {
        Panel.draw(g, panelX, panelY, panelW, panelH);
        Panel.logo(g, panelX + PAD, panelY + PAD - 2);

        // Breadcrumb title: inside a category the panel names where you are.
        Component heading = category == null ? UtopiaText.title("utopia.hub.title")
                : UtopiaText.title("utopia.hub.title_cat",
                        Component.m_237115_("utopia.hub.cat." + category));
        g.m_280614_(this.f_96547_, heading, panelX + PAD + 20, panelY + PAD + 2, 0xFFF2C94C, false);

        // Balance readout, flush right, with the shared coin sprite leading it.
        int right = panelX + panelW - PAD;
        int headerY = panelY + PAD;
        long balance = ClientState.balance();
        // Negative balances show "-" instead, and the display target never drops below zero.
        balanceShown.set(Math.max(0L, balance));
        Component bal = UtopiaText.ui(Component.m_237113_(balance < 0 ? "-" : UtopiaText.money(balanceShown.current())));
        int balW = this.f_96547_.m_92852_(bal);
        g.m_280614_(this.f_96547_, bal, right - balW, headerY + 4, 0xFFF2C94C, false);
        Panel.sprite(g, UtopiaTheme.COIN_SPRITE, right - balW - 12, headerY);

        // Unread badge — left of the balance, only when something is waiting. Click
        // opens the notification center.
        int unread = ClientNotifications.unread();
        unreadBadgeW = 0;
        if (unread > 0) {
            Component badge = UtopiaText.small("utopia.hub.unread", unread);
            unreadBadgeW = this.f_96547_.m_92852_(badge) + 6;
            // The badge sits 8 pixels left of the 12-wide coin sprite.
            unreadBadgeX = right - balW - 12 - 8 - unreadBadgeW;
            unreadBadgeY = headerY;
            g.m_280509_(unreadBadgeX, headerY - 1, unreadBadgeX + unreadBadgeW, headerY + 10, 0xFFB3363A);
            g.m_280614_(this.f_96547_, badge, unreadBadgeX + 3, headerY + 1, 0xFFFFFFFF, false);
        }

        g.m_280509_(panelX + PAD, panelY + PAD + HEADER - 8,
                panelX + panelW - PAD, panelY + PAD + HEADER - 7, 0xFF2E3A5C);

        // Clip the scrolling tiles (and their overflow) to the grid area.
        g.m_280588_(panelX, gridTop - 2 + drop, panelX + panelW, gridTop + gridHeight + 2 + drop);
        // Divider + label over the scrolling favorites strip (top-level only).
        if (separatorY >= 0) {
            int dy = gridTop + separatorY - scroll;
            g.m_280509_(panelX + PAD, dy, panelX + panelW - PAD, dy + 1, 0xFF2E3A5C);
            // More layout slots than categories means at least one favorite exists.
            Component hint = UtopiaText.small(rel.size() > HubCategories.ALL.size()
                    ? "utopia.hub.fav.title" : "utopia.hub.fav.empty");
            g.m_280614_(this.f_96547_, hint, panelX + PAD, dy + (tileH == CategoryTile.HEIGHT ? 4 : 2), 0xFF8A93A8, false);
        }
        super.m_88315_(g, mx, my, pt); // tiles render inside the clip
        g.m_280618_();
        // Proportional position telegraphs that more content is reachable (wheel scrolls).
        int overflow = contentHeight - gridHeight;
        if (overflow > 0) {
            // Thumb length is proportional, at least 12. Example: a 100-tall window over 200 of
            // content gives 50, which then moves (100 - 50) · scroll / 100.
            int barH = Math.max(12, gridHeight * gridHeight / contentHeight);
            int barY = gridTop + (gridHeight - barH) * scroll / overflow;
            g.m_280509_(panelX + panelW - PAD, barY, panelX + panelW - PAD + 2, barY + barH, 0xFFF2C94C);
        }
        Component bottom = UtopiaText.small(
                category == null ? "utopia.hub.footer.top" : "utopia.hub.footer.cat", "");
        int bottomX = category == null ? panelX + (panelW - this.f_96547_.m_92852_(bottom)) / 2
                : right - this.f_96547_.m_92852_(bottom);
        g.m_280614_(this.f_96547_, bottom, bottomX, panelY + panelH - 12, 0xFF8A93A8, false);
        // Drawn after the clip is removed, since it sits outside the grid.
        if (backButton != null) backButton.m_88315_(g, mx, my, pt); // category view: on top
    }

    // The hub never pauses the game.
    @Override
    public boolean m_7043_() {
        return false;
    }

}
