/*
 * Runs the client-side land app: a chunk map with a vertical column view, a list of the player's
 * own parcels, and paged sale listings, each on its own tab. Server data arrives through receive.
 * Map snapshots are grouped into per-chunk columns by setData, and quotes are kept only while they
 * still match the current selection. Action results trigger fresh requests for the map, the owned
 * list and the sale page. buildButtons removes and recreates every widget from the current state,
 * and it runs after each state change. Rendering reads the layout fields computed in the init
 * override. When the dimension changes, detected at init or on tick, resetView wipes the cached
 * state before anything is redrawn.
 */
package kr.zallenex.mod.client.land;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import kr.zallenex.core.bank.BankRates;
import kr.zallenex.core.land.ChunkKey;
import kr.zallenex.core.land.ClaimInfo;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.ConfirmScreen;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.LandPackets;
import kr.zallenex.mod.net.LandQuotePackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

public class LandAppScreen extends Screen implements ClientNet.DataReceiver {

    /**
     * Inner padding in pixels between the panel edge and its content. It is used for both the
     * widget positions and the drawing offsets.
     */
    private static final int PAD = 12;
    /**
     * Map radius in chunks around the center. With 4 the grid is 2 * 4 + 1 = 9 cells per side, and
     * setData and inRange use the same radius.
     */
    private static final int R = 4;
    private static final int GRID = 2 * R + 1;
    /**
     * Pixel height of one row on the owned-parcels tab. Drawing, click hit-testing and the scroll
     * limits all divide by it, so they stay in step.
     */
    private static final int ROW = 17;

    private enum Tab { MAP, MINE, SALE }

    /**
     * Screen restored by the back button and by the close override.
     */
    private final Screen parent;
    /**
     * Vertical slice of the selected chunk. It is laid out in init and given the world's height
     * range whenever new map data arrives.
     */
    private final LandColumnView column = new LandColumnView();

    // map
    private LandPackets.MapData data;
    /**
     * Parcels grouped by packed chunk key, each list sorted by yMin. The map is replaced as a
     * whole in setData and never edited afterwards.
     */
    private Map<Long, List<LandPackets.Parcel>> cols = Map.of();
    private int selCx, selCz;
    private int selY;
    /**
     * False until the first map data, goHere or focus makes a selection. setData reads it to
     * decide whether to jump to the player's chunk and height.
     */
    private boolean selected;

    // mine, sale listings and remote view
    private LandPackets.MineData mine;
    private LandPackets.SalePage salePage;
    /**
     * One-based page number last requested or, after a reply, the page the server actually
     * returned.
     */
    private int salePageNumber = 1;
    /**
     * Incremented for every sale request and on resets. receive drops any SalePage whose id
     * differs, so a late reply cannot overwrite a newer page.
     */
    private int saleRequestId;
    private int saleScroll;
    private UtopiaButton salePrevious;
    private UtopiaButton saleNext;
    private boolean saleLoading;
    /**
     * Set when a listing purchase is sent and cleared only by an ActionResult flagged as a listing
     * result. While it is set, tabs, paging and buy buttons are disabled and the map tab shows no
     * controls.
     */
    private boolean listingPurchasePending;
    /**
     * Player chunk at the time the sale buttons were built. Buy buttons depend on distance, so
     * tick rebuilds them when the player enters another chunk.
     */
    private int saleButtonCx;
    private int saleButtonCz;
    /**
     * True when the map shows a server-sent view centered on viewCx/viewCz instead of the data
     * around the player. receive uses it to discard map packets of the other mode.
     */
    private boolean remote;
    private int viewCx, viewCz;

    // server quote
    private LandQuotePackets.Quote quote;
    /**
     * Last quote request sent. It suppresses duplicate requests, and it is cleared to force a new
     * request after an action result or a focus jump.
     */
    private LandQuotePackets.Request lastRequest;

    private Tab tab = Tab.MAP;
    /**
     * Dimension the cached data belongs to. init and tick compare it with the current dimension to
     * detect a change.
     */
    private String viewDimension = "";
    private boolean pricing;
    private boolean naming;
    private UtopiaTextField priceField;
    private UtopiaTextField nameField;
    /**
     * Text typed into the name or price field. It is kept here because every buildButtons call
     * recreates the fields, which would otherwise lose the input.
     */
    private String draft;
    private Component message;
    private boolean messageOk;
    /**
     * Unpaid tax from either MineData or the latest quote. A nonzero value shows the pay-tax
     * button and the footer alert, and it blocks extending.
     */
    private long arrears;
    private int seized;
    private int mineScroll;

    // layout
    private int px, py, pw, ph;
    /**
     * Layout computed in init: the cell size, the map origin, the column view's x and width, the
     * info pane's x and width, the bottom of the content, and infoBottom, the lowest y the info
     * text may reach above the action buttons.
     */
    private int cell, mapX, mapY, colX, colW, ix, iw, bottom, infoBottom;
    /**
     * Tab button x and widths, shared by buildButtons and by the underline drawn in render.
     */
    private int tabX, tabMapW, tabMineW, tabSaleW;

    /**
     * Seeds the map from ClientLand's cached snapshot so the grid can draw before any reply
     * arrives. Recording that snapshot's dimension keeps init from treating it as a dimension
     * change.
     */
    public LandAppScreen(Screen parent) {
        super(Component.m_237115_("utopia.app.land"));
        this.parent = parent;

        LandPackets.MapData local = ClientLand.latest();
        if (local != null) {
            setData(local);
            viewDimension = local.dimension().toString();
        }
    }

    LandPackets.MapData data() { return data; }
    /**
     * Looks up a parcel by id in the current snapshot. It returns null when there is no data or
     * the id is unknown.
     */
    LandPackets.Parcel parcel(long id) {
        return data == null ? null : data.byId(id).orElse(null);
    }

    /**
     * Parcels of one chunk column, lowest first. Chunks with no parcels get an empty list rather
     * than null.
     */
    List<LandPackets.Parcel> column(int cx, int cz) {
        return cols.getOrDefault(cellKey(cx, cz), List.of());
    }

    // packs both chunk coordinates into one map key
    private static long cellKey(int cx, int cz) {
        // cz is masked to its low 32 bits so its sign cannot spill into cx's half. For example, cx
        // = 1 and cz = -1 give high word 1 and low word 0xFFFFFFFF. Because the high bits of the
        // masked value are zero, the XOR acts as an OR.
        return (((long) cx) << 32) ^ (cz & 0xFFFFFFFFL);
    }

    /**
     * Rebuilds the column index from a snapshot, sets the column's height range and adjusts the
     * selection. Callers pass non-null data, since d.parcels() is read at once.
     */
    private void setData(LandPackets.MapData d) {
        data = d;
        Map<Long, List<LandPackets.Parcel>> map = new HashMap<>();

        for (LandPackets.Parcel p : d.parcels()) {
            map.computeIfAbsent(cellKey(p.cx(), p.cz()), k -> new ArrayList<>()).add(p);
        }

        map.values().forEach(l -> l.sort(Comparator.comparingInt(LandPackets.Parcel::yMin)));
        cols = map;

        // The column view clamps its scrolling to the snapshot's world bounds.
        column.setWorld(d.minY(), d.maxY());

        // The first data selects the center chunk at the player's height. Later data keeps the
        // selection and selY unless the selected chunk is more than R from the new center. For
        // example, center 10 and selCx 15 give 5 > 4, so the selection snaps back to the center.
        if (!selected) {
            selected = true;
            selCx = d.centerCx();
            selCz = d.centerCz();
            selY = d.playerY();
            column.centerOn(selY);
        } else if (!inRange(d, selCx, selCz)) {
            selCx = d.centerCx();
            selCz = d.centerCz();
        }
    }

    /**
     * Chebyshev distance check: both axes must lie within R of the snapshot's center, which
     * matches the square grid drawn by renderMap.
     */
    private static boolean inRange(LandPackets.MapData d, int cx, int cz) {
        return Math.abs(cx - d.centerCx()) <= R && Math.abs(cz - d.centerCz()) <= R;
    }

    /**
     * Returns the first parcel in the selected column whose range contains selY. Since columns are
     * sorted by yMin, overlapping matches resolve to the lowest one.
     */
    private Optional<LandPackets.Parcel> parcel() {
        if (data == null) { return Optional.empty(); }

        for (LandPackets.Parcel p : column(selCx, selCz)) {
            if (p.contains(selY)) { return Optional.of(p); }
        }

        return Optional.empty();
    }

    /**
     * Shifting the block coordinate right by 4 floors it to a chunk index, so block -1 gives chunk
     * -1 and block 31 gives 1. It falls back to 0 when there is no client or player.
     */
    private int playerChunkX() {
        return f_96541_ == null || f_96541_.f_91074_ == null
                ? 0 : f_96541_.f_91074_.m_20183_().m_123341_() >> 4;
    }

    private int playerChunkZ() {
        return f_96541_ == null || f_96541_.f_91074_ == null
                ? 0 : f_96541_.f_91074_.m_20183_().m_123343_() >> 4;
    }

    /**
     * The differences are taken in long so extreme chunk coordinates cannot overflow before
     * Math.abs. The chunk counts as reachable when both axes lie within MAX_RADIUS of the player.
     */
    private boolean reachable() {
        long dx = (long) selCx - playerChunkX();
        long dz = (long) selCz - playerChunkZ();

        return Math.abs(dx) <= LandPackets.MAX_RADIUS && Math.abs(dz) <= LandPackets.MAX_RADIUS;
    }

    /**
     * Empty when no level is loaded. An empty result stops requestQuote and the requests tick
     * sends after a reset.
     */
    private String currentDimension() {
        return f_96541_ == null || f_96541_.f_91073_ == null
                ? "" : f_96541_.f_91073_.m_46472_().m_135782_().toString();
    }

    /**
     * Remote views ask the server for R chunks around viewCx/viewCz. Otherwise ClientLand handles
     * the request around the player.
     */
    private void requestView() {
        if (remote) {
            UtopiaNet.sendToServer(new LandPackets.MapRequest(R, true, viewCx, viewCz));
        } else {
            ClientLand.request(R);
        }
    }

    private void requestMine() {
        UtopiaNet.sendToServer(new LandPackets.MineRequest());
    }

    /**
     * Clamps the page to at least 1, clears the cached page and scroll, and marks loading. The
     * pre-incremented id tags the request so receive can match the reply.
     */
    private void requestSale(int page) {
        salePageNumber = Math.max(1, page);
        saleScroll = 0;
        salePage = null;
        saleLoading = true;
        UtopiaNet.sendToServer(new LandPackets.SaleRequest(salePageNumber, ++saleRequestId));
    }

    /**
     * claimId is 0 when the selected spot is unclaimed. In that case the coordinates and height
     * identify the request instead.
     */
    private LandQuotePackets.Request wanted() {
        if (data == null || !selected) { return null; }
        return new LandQuotePackets.Request(parcel().map(LandPackets.Parcel::id).orElse(0L), selCx, selCz, selY);
    }

    /**
     * For claimed parcels only the id must match, so moving selY inside one parcel does not
     * resend. For free spots, chunk and height must all match.
     */
    private static boolean sameRequest(LandQuotePackets.Request a, LandQuotePackets.Request b) {
        return a.claimId() == b.claimId()
                && (a.claimId() > 0 || a.cx() == b.cx() && a.cz() == b.cz() && a.y() == b.y());
    }

    /**
     * Besides the ids and coordinates, the claimed flag must agree with whether a parcel is
     * selected, and the dimension must be the current one. This rejects quotes left from an
     * earlier selection or dimension, both on receipt and when read later.
     */
    private boolean quoteMatches(LandQuotePackets.Quote q) {
        LandQuotePackets.Request want = wanted();

        return q != null && want != null
                && q.claimId() == want.claimId() && q.cx() == want.cx() && q.cz() == want.cz()
                && (want.claimId() > 0 || q.y() == want.y())
                && q.claimed() == (want.claimId() > 0)
                && q.dimension().equals(currentDimension());
    }

    private LandQuotePackets.Quote quote() {
        return quoteMatches(quote) ? quote : null;
    }

    /**
     * Called from every buildButtons call. The lastRequest check ensures that a series of rebuilds
     * for the same selection sends at most one request.
     */
    private void requestQuote() {
        LandQuotePackets.Request want = wanted();

        if (want == null || currentDimension().isEmpty() || lastRequest != null && sameRequest(lastRequest, want)) { return; }

        lastRequest = want;
        UtopiaNet.sendToServer(want);
    }

    @Override
    protected void m_7856_() {
        // Runs when the screen opens or resizes. The dimension check comes first so layout and
        // requests never use data from another dimension.
        String dimension = currentDimension();

        if (!dimension.equals(viewDimension)) {
            resetView();
            viewDimension = dimension;
        }

        // The panel is capped at 424 by 248 pixels and keeps at least a 10 px side margin and an 8
        // px vertical margin on smaller windows.
        pw = Panel.appWidth(this, Math.min(f_96543_ - 20, 424));
        ph = Panel.appHeight(this, Math.min(f_96544_ - 16, 248));
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        // Cells shrink to fit the height. For example, ph = 248 gives 248 - 132 = 116, and 116 / 9
        // = 12, which is then clamped between 5 and 13 (11 on narrow panels).
        int maxCell = pw >= 392 ? 13 : 11;
        int gridSpace = ph - 42 - 28 - 8 - 54;
        cell = Math.max(5, Math.min(maxCell, gridSpace / GRID));

        mapX = px + PAD;
        mapY = py + 42;
        colX = mapX + GRID * cell + 8;
        colW = pw >= 392 ? 96 : 84;
        // The info pane takes whatever width remains right of the column view, so on narrow panels
        // iw can get small.
        ix = colX + colW + 8;
        iw = px + pw - PAD - ix;
        // Content ends 20 px above the panel's padded bottom, leaving room for the 16 px footer
        // buttons.
        bottom = py + ph - PAD - 20;
        column.layout(colX, mapY + 18, colW, bottom - (mapY + 18));

        // Without a snapshot, the column view still needs height bounds, so they are taken from
        // the loaded level.
        if (data == null && f_96541_ != null && f_96541_.f_91073_ != null) {
            column.setWorld(f_96541_.f_91073_.m_141937_(), f_96541_.f_91073_.m_151558_() - 1);
        }

        buildButtons();

        // Data is also requested again when the cached snapshot covers a smaller radius than the
        // grid needs.
        if (data == null || data.radius() < R) { requestView(); }
        if (mine == null) { requestMine(); }
        // A sale page is fetched only when on the sale tab with nothing cached and nothing already
        // loading.
        if (tab == Tab.SALE && salePage == null && !saleLoading) { requestSale(salePageNumber); }
    }

    /**
     * Clears everything tied to the old dimension, including the selection and tax figures.
     * Bumping saleRequestId discards sale replies still on their way. The current tab and typed
     * draft are left as they are.
     */
    private void resetView() {
        data = null;
        cols = Map.of();
        mine = null;
        salePage = null;
        salePageNumber = 1;
        saleScroll = 0;
        saleLoading = false;
        saleRequestId++;
        quote = null;
        lastRequest = null;
        remote = false;
        selected = false;
        pricing = false;
        naming = false;
        message = null;
        arrears = 0;
        seized = 0;
        mineScroll = 0;
    }

    private void clearModes() {
        pricing = false;
        naming = false;
        message = null;
        draft = null;
    }

    private void act(LandPackets.Action action) {
        UtopiaNet.sendToServer(action);
    }

    /**
     * Switching tabs drops any naming, pricing or message state. Entering the sale tab always
     * fetches the current page again.
     */
    private void setTab(Tab target) {
        if (tab == target) { return; }

        tab = target;
        clearModes();
        if (target == Tab.SALE) { requestSale(salePageNumber); }
        buildButtons();
    }

    /**
     * Rebuilds every widget from state and clears focus. infoBottom is reset to bottom, and the
     * naming, pricing and grid builders then move it up above their widgets.
     */
    private void buildButtons() {
        m_169413_();
        m_7522_(null);
        infoBottom = bottom;
        // The quote request is placed here so that any rebuild following a selection change asks
        // for a matching quote.
        requestQuote();

        // Tabs start after the title's rendered width, so a longer translation pushes them right.
        int titleW = f_96547_.m_92852_(UtopiaText.title("utopia.app.land"));
        tabX = px + PAD + 2 + titleW + 12;
        tabMapW = 40;
        tabMineW = 62;
        tabSaleW = 62;

        UtopiaButton mapTab = m_142416_(new UtopiaButton(tabX, py + PAD, tabMapW, 16, Component.m_237115_("utopia.land.app.tab.map"), () -> setTab(Tab.MAP)));
        // Tabs are disabled while a listing purchase is pending, keeping the view where the result
        // message will appear.
        mapTab.f_93623_ = !listingPurchasePending;
        UtopiaButton mineTab = m_142416_(new UtopiaButton(tabX + tabMapW + 4, py + PAD, tabMineW, 16, Component.m_237115_("utopia.land.app.tab.mine"), () -> setTab(Tab.MINE)));
        mineTab.f_93623_ = !listingPurchasePending;
        UtopiaButton saleTab = m_142416_(new UtopiaButton(tabX + tabMapW + 4 + tabMineW + 4, py + PAD, tabSaleW, 16, Component.m_237115_("utopia.land.app.tab.sale"), () -> setTab(Tab.SALE)));
        saleTab.f_93623_ = !listingPurchasePending;

        int footY = py + ph - PAD - 16;
        m_142416_(new UtopiaButton(px + PAD, footY, 60, 16, Component.m_237115_("utopia.button.back"), this::m_7379_));

        // The pay-tax button sits at the right of the footer. render leaves room for it when
        // drawing the arrears alert.
        if (arrears > 0 && !listingPurchasePending) {
            m_142416_(new UtopiaButton(
                    px + pw - PAD - 112, footY, 112, 16,
                    Component.m_237110_("utopia.land.app.pay_tax", MoneyText.grouped(arrears)),
                    () -> act(LandPackets.Action.payTax())
            ));
        }

        // While a listing purchase is pending, the map tab offers no controls, and render shows a
        // waiting note in their place.
        if (listingPurchasePending && tab == Tab.MAP) { return; }

        if (tab == Tab.SALE) {
            buildSaleButtons();
        } else if (tab == Tab.MAP && data != null) {
            // The up and down arrows scroll the column by 16 per click. Mouse-wheel scrolling
            // moves 12.
            m_142416_(new UtopiaButton(colX, mapY, 22, 14, Component.m_237113_("\u25B2"), () -> column.scroll(16)));
            m_142416_(new UtopiaButton(colX + 24, mapY, 22, 14, Component.m_237113_("\u25BC"), () -> column.scroll(-16)));

            UtopiaButton here = m_142416_(new UtopiaButton(colX + 48, mapY, colW - 48, 14, Component.m_237115_("utopia.land.app.here"), this::goHere));
            here.m_257544_(Tooltip.m_257550_(Component.m_237115_("utopia.land.app.here_tip")));

            // Naming or pricing mode shows only while the selected parcel is still manageable.
            // Otherwise the normal action grid is built, even though the flag stays set.
            if (naming && parcel().filter(LandPackets.Parcel::manageable).isPresent()) {
                buildNaming(parcel().get());
            } else if (pricing && parcel().filter(LandPackets.Parcel::manageable).isPresent()) {
                buildPricing(parcel().get());
            } else {
                addGrid(actions());
            }
        }
    }

    /**
     * Returns the selection to the player's own chunk and height in local mode. Existing data is
     * dropped first so a remote snapshot is not kept. Because selected is already true, setData
     * keeps this selection unless it lies out of range.
     */
    private void goHere() {
        if (f_96541_ == null || f_96541_.f_91074_ == null) { return; }

        clearModes();
        remote = false;
        selCx = playerChunkX();
        selCz = playerChunkZ();
        selY = f_96541_.f_91074_.m_20183_().m_123342_();
        selected = true;

        LandPackets.MapData local = ClientLand.latest();
        data = null;

        if (local != null) { setData(local); }

        column.centerOn(selY);
        requestView();
        buildButtons();
    }

    private void buildNaming(LandPackets.Parcel p) {
        // The field row sits one button height plus a 3 px gap above the cancel button at the
        // bottom.
        int fieldY = bottom - 16 - 19;

        nameField = new UtopiaTextField(f_96547_, ix, fieldY, iw - 44, 16).placeholder(Component.m_237115_("utopia.land.app.name_hint"));
        nameField.m_94199_(20);
        // The draft, when present, wins over the stored name, so typing survives the rebuilds.
        nameField.m_94144_(draft != null ? draft : p.name());
        nameField.m_94151_(s -> draft = s);
        m_142416_(nameField);
        m_7522_(nameField);
        nameField.m_93692_(true);

        m_142416_(new UtopiaButton(ix + iw - 40, fieldY, 40, 16, Component.m_237115_("utopia.button.confirm"), () -> {
            // The name is stripped of leading and trailing spaces before it is sent.
            act(LandPackets.Action.rename(p.id(), nameField.m_94155_().strip()));
            naming = false;
            draft = null;
            buildButtons();
        }));

        m_142416_(new UtopiaButton(ix, bottom - 16, iw, 16, Component.m_237115_("utopia.button.cancel"), () -> {
            naming = false;
            draft = null;
            buildButtons();
        }));

        // Moves the info text's lower limit above the field so the two do not overlap.
        infoBottom = fieldY - 3;
    }

    /**
     * Same layout as naming. The field starts empty unless a draft exists.
     */
    private void buildPricing(LandPackets.Parcel p) {
        int fieldY = bottom - 16 - 19;

        priceField = new UtopiaTextField(f_96547_, ix, fieldY, iw - 44, 16).placeholder(Component.m_237115_("utopia.land.app.price"));
        if (draft != null) { priceField.m_94144_(draft); }

        priceField.m_94151_(s -> draft = s);
        m_142416_(priceField);
        m_7522_(priceField);
        priceField.m_93692_(true);

        m_142416_(new UtopiaButton(ix + iw - 40, fieldY, 40, 16, Component.m_237115_("utopia.button.confirm"), () -> {
            // If the price text does not parse, confirm does nothing and the field stays open for
            // correction.
            OptionalLong v = MoneyText.parse(priceField.m_94155_());

            if (v.isPresent()) {
                act(LandPackets.Action.sale(p.id(), v.getAsLong()));
                pricing = false;
                draft = null;
                buildButtons();
            }
        }));

        m_142416_(new UtopiaButton(ix, bottom - 16, iw, 16, Component.m_237115_("utopia.button.cancel"), () -> {
            pricing = false;
            draft = null;
            buildButtons();
        }));

        infoBottom = fieldY - 3;
    }

    /**
     * Builds the action list for the selection in one of three cases: an unclaimed spot, someone
     * else's parcel, or a parcel the player manages. addGrid then arranges the list into rows.
     */
    private List<Btn> actions() {
        List<Btn> list = new ArrayList<>();
        Optional<LandPackets.Parcel> sel = parcel();
        LandQuotePackets.Quote q = quote();

        if (sel.isEmpty()) {
            // site is null when no claimable range exists at the selected spot. Then, or when the
            // spot is out of reach, no buy button is offered.
            int[] site = data.site(selCx, selCz, selY);

            if (site == null || !reachable()) { return list; }

            Component label;

            // The buy button shows a checking label and stays disabled until a buyable quote
            // arrives.
            if (q == null || !q.buyable()) {
                label = Component.m_237115_("utopia.land.app.buy_checking");
            } else {
                label = q.free() ? Component.m_237115_("utopia.land.app.buy_free") : Component.m_237110_("utopia.land.app.buy", MoneyText.grouped(q.price()));
            }

            list.add(Btn.wide(label, () -> confirmBuy(false, q), q != null && q.buyable()));

            // Only party leaders get the second button, which buys on the party's behalf.
            if (data.partyLeader()) {
                list.add(Btn.wide(Component.m_237115_("utopia.land.app.buy_party"), () -> confirmBuy(true, q), q != null && q.buyable()));
            }

            return list;
        }

        LandPackets.Parcel p = sel.get();

        // For parcels the player cannot manage, the only action is buying a listed one, and server
        // parcels are excluded. The SaleRow built from the parcel sends this purchase through the
        // same confirm path as the sale tab.
        if (!p.manageable()) {
            if (p.salePrice() != null && p.kind() != LandPackets.SERVER) {
                LandPackets.SaleRow row = new LandPackets.SaleRow(p.snapshot(data.dimension().toString()), p.name(), p.ownerName(), p.kind());

                list.add(Btn.wide(Component.m_237110_("utopia.land.app.buy", MoneyText.grouped(p.salePrice())), () -> confirmListed(row), canBuy(row)));
            }

            return list;
        }

        // A lock reported by the quote disables sell, trade, to-party and abandon. Trade also
        // stays disabled until a quote exists.
        boolean locked = q != null && q.locked();

        if (p.salePrice() == null) {
            Btn sell = Btn.of(Component.m_237115_("utopia.land.app.sell"), () -> {
                pricing = true;
                naming = false;
                draft = null;
                buildButtons();
            }).when(!locked);

            // The public sale fee appears as a tooltip only when a quote is available.
            list.add(q == null ? sell : sell.tip(Component.m_237110_("utopia.land.trade.public_fee", q.saleFeePercent())));
        } else {
            list.add(Btn.of(Component.m_237115_("utopia.land.app.unsell"), () -> act(LandPackets.Action.on("unsale", p.id()))));
        }

        list.add(Btn.of(Component.m_237115_("utopia.land.app.trade"), () -> {
            LandQuotePackets.Quote now = quote();
            // The quote is read again at click time because the one captured when the button was
            // built may no longer match.
            if (now != null && now.claimed()) { f_96541_.m_91152_(new LandTradeScreen(this, p, now)); }
        }).when(q != null && !locked));

        list.add(Btn.of(Component.m_237110_("utopia.land.app.trust", p.trusts().size()), () -> f_96541_.m_91152_(new TrustScreen(this, p.id()))));

        list.add(Btn.of(Component.m_237115_("utopia.land.app.rename"), () -> {
            naming = !naming;
            pricing = false;
            draft = null;
            buildButtons();
        }).tip(Component.m_237115_("utopia.land.app.rename_tip")));

        // Extending needs the parcel off the market, unlocked and no unpaid tax. The tooltip key
        // switches to explain a block.
        boolean extendable = p.salePrice() == null && !locked && arrears == 0;
        list.add(Btn.of(Component.m_237115_("utopia.land.app.extend"), () -> f_96541_.m_91152_(new LandExtendScreen(this, p.id()))).when(extendable).tip(Component.m_237115_(extendable ? "utopia.land.app.extend_tip" : "utopia.land.app.extend_blocked")));

        if (p.kind() == LandPackets.MINE && data.partyLeader()) {
            list.add(Btn.of(Component.m_237115_("utopia.land.app.to_party"), () -> act(LandPackets.Action.on("toParty", p.id()))).when(!locked));
        }

        list.add(Btn.of(Component.m_237115_("utopia.land.app.abandon"), () -> f_96541_.m_91152_(new ConfirmScreen(this, Component.m_237115_("utopia.land.app.abandon_q"), List.of(LandText.label(p), LandText.range(p), Component.m_237115_("utopia.land.app.abandon_warn")), Component.m_237115_("utopia.land.app.abandon"), () -> act(LandPackets.Action.on("abandon", p.id()))))).when(!locked));

        return list;
    }

    /**
     * Does nothing without a buyable quote. The confirm text shows the quote's range and either
     * the party payment, the free-claim line or the price. The purchase itself sends the selection
     * as it stands when confirmed.
     */
    private void confirmBuy(boolean asParty, LandQuotePackets.Quote q) {
        if (q == null || !q.buyable()) { return; }

        List<Component> lines = new ArrayList<>();
        lines.add(LandText.chunk(selCx, selCz));
        lines.add(Component.m_237110_("utopia.land.app.site", LandText.range(q.yMin(), q.yMax())));
        lines.add(asParty ? Component.m_237115_("utopia.land.app.party_pay") : q.free() ? Component.m_237115_("utopia.land.app.buy_free") : Component.m_237110_("utopia.land.app.price_line", MoneyText.grouped(q.price())));

        f_96541_.m_91152_(new ConfirmScreen(this, Component.m_237115_("utopia.land.app.buy_q"), lines, Component.m_237115_("utopia.land.app.buy_short"), () -> act(LandPackets.Action.buy(asParty, selCx, selCz, selY))));
    }

    /**
     * Distance is measured from the player's current chunk and dimension through LandPackets.near.
     */
    private boolean saleNear(LandPackets.SaleRow row) {
        return LandPackets.near(new ChunkKey(currentDimension(), playerChunkX(), playerChunkZ()), row.claim().key());
    }

    /**
     * A listing can be bought only when it is another player's parcel, the player is near it, and
     * no other listing purchase is in flight.
     */
    private boolean canBuy(LandPackets.SaleRow row) {
        return !listingPurchasePending && row.kind() == LandPackets.OTHER && saleNear(row);
    }

    /**
     * Unnamed listings show only their claim id, and named ones show the id and the name.
     */
    private Component saleName(LandPackets.SaleRow row) {
        return row.name().isEmpty()
                ? Component.m_237110_("utopia.land.listings.parcel", row.claim().id())
                : Component.m_237110_("utopia.land.listings.named_parcel", row.claim().id(), row.name());
    }

    private Component saleWhere(LandPackets.SaleRow row) {
        ClaimInfo c = row.claim();

        return Component.m_237110_(
                "utopia.land.listings.where",
                LandText.dimension(c.key().dim()), c.key().cx(), c.key().cz(), c.yMin(), c.yMax()
        );
    }

    /**
     * The near or far note is wrapped in an own-listing message when the row belongs to the player
     * or their party.
     */
    private Component saleState(LandPackets.SaleRow row) {
        Component distance = Component.m_237115_(saleNear(row) ? "utopia.land.listings.near" : "utopia.land.listings.far");

        return row.kind() == LandPackets.MINE || row.kind() == LandPackets.PARTY
                ? Component.m_237110_("utopia.land.listings.own_state", distance) : distance;
    }

    /**
     * canBuy is checked again because the row or the player's position may have changed since the
     * button was built. The pending flag is set and the buttons rebuilt before sending, so a
     * second click cannot send another purchase.
     */
    private void confirmListed(LandPackets.SaleRow row) {
        if (!canBuy(row)) { return; }

        f_96541_.m_91152_(new ConfirmScreen(
                this, Component.m_237115_("utopia.land.app.buy_q"),
                List.of(
                        Component.m_237110_("utopia.land.listings.title", saleName(row), row.seller()),
                        saleWhere(row),
                        Component.m_237110_("utopia.land.listings.price_state", MoneyText.grouped(row.claim().salePrice()), saleState(row))
                ),
                Component.m_237115_("utopia.land.app.buy_short"),
                () -> {
                    listingPurchasePending = true;
                    message = null;
                    buildButtons();
                    UtopiaNet.sendToServer(new LandPackets.BuyListing(row.claim()));
                }
        ));
    }

    private int saleTop() { return mapY + 20; }

    /**
     * Rows take a quarter of the list area, clamped to 28 to 32 px. For example, 120 px of space
     * gives 30 px rows and 4 visible rows.
     */
    private int saleRowHeight() {
        return Math.max(28, Math.min(32, (bottom - 16 - saleTop() - 4) / 4));
    }

    private int saleVisibleRows() {
        return Math.max(0, (bottom - 16 - saleTop() - 4) / saleRowHeight());
    }

    /**
     * Zero when no page is loaded. Otherwise it is the number of rows hidden below the visible
     * ones.
     */
    private int maxSaleScroll() {
        return salePage == null ? 0 : Math.max(0, salePage.rows().size() - saleVisibleRows());
    }

    /**
     * Records the player chunk for tick's movement check, then builds the paging buttons, then one
     * buy button per visible row. Row buttons are skipped when no page exists or the server
     * reported an error.
     */
    private void buildSaleButtons() {
        saleButtonCx = playerChunkX();
        saleButtonCz = playerChunkZ();
        int x = px + PAD;
        int w = pw - PAD * 2;
        int pageY = bottom - 16;

        salePrevious = m_142416_(new UtopiaButton(x, pageY, 55, 16, Component.m_237115_("utopia.land.listings.previous"), () -> {
            message = null;
            requestSale(salePageNumber - 1);
            buildButtons();
        }));
        // Paging is enabled only with a loaded page, nothing loading, no pending purchase, and a
        // page existing in that direction.
        salePrevious.f_93623_ = !listingPurchasePending && !saleLoading && salePage != null && salePage.page() > 1;

        saleNext = m_142416_(new UtopiaButton(x + w - 55, pageY, 55, 16, Component.m_237115_("utopia.land.listings.next"), () -> {
            message = null;
            requestSale(salePageNumber + 1);
            buildButtons();
        }));
        saleNext.f_93623_ = !listingPurchasePending && !saleLoading && salePage != null && salePage.page() < salePage.pages();

        UtopiaButton refresh = m_142416_(new UtopiaButton(x + (w - 58) / 2, pageY, 58, 16, Component.m_237115_("utopia.land.listings.refresh"), () -> {
            requestSale(salePageNumber);
            buildButtons();
        }));
        refresh.f_93623_ = !listingPurchasePending && !saleLoading;

        if (salePage == null || salePage.error()) { return; }

        // Clamps the scroll when a refreshed page has fewer rows than before.
        saleScroll = Math.min(saleScroll, maxSaleScroll());

        int end = Math.min(salePage.rows().size(), saleScroll + saleVisibleRows());

        for (int i = saleScroll; i < end; i++) {
            LandPackets.SaleRow row = salePage.rows().get(i);
            // Buy buttons are placed per visible row, so every scroll step rebuilds them at the
            // new positions.
            int y = saleTop() + (i - saleScroll) * saleRowHeight();
            UtopiaButton buy = m_142416_(new UtopiaButton(x + w - 56, y + 8, 50, 16, Component.m_237115_("utopia.land.app.buy_short"), () -> confirmListed(row)));

            buy.f_93623_ = canBuy(row);
            buy.m_257544_(Tooltip.m_257550_(Component.m_237110_(
                    "utopia.land.listings.tooltip",
                    saleName(row), row.seller(), saleWhere(row),
                    MoneyText.grouped(row.claim().salePrice()), saleState(row)
            )));
        }
    }

    // wide buttons take a full row, the others are paired two per row
    private void addGrid(List<Btn> buttons) {
        // Rows are filled top to bottom in list order. For example, [wide, a, b, c] becomes
        // [wide], [a, b], [c], and a wide button flushes a half-filled pair onto its own row
        // first.
        List<List<Btn>> rows = new ArrayList<>();
        List<Btn> pair = new ArrayList<>();

        for (Btn b : buttons) {
            if (b.wide()) {
                if (!pair.isEmpty()) {
                    rows.add(pair);
                    pair = new ArrayList<>();
                }

                rows.add(List.of(b));
            } else {
                pair.add(b);

                if (pair.size() == 2) {
                    rows.add(pair);
                    pair = new ArrayList<>();
                }
            }
        }

        if (!pair.isEmpty()) { rows.add(pair); }

        // Rows are stacked upward from bottom at a 19 px pitch. For example, 3 rows start 3 * 19 -
        // 3 = 54 px above bottom.
        int startY = bottom - (rows.size() * 19 - 3);

        for (int r = 0; r < rows.size(); r++) {
            List<Btn> row = rows.get(r);
            int w = row.size() == 1 ? iw : (iw - 4) / 2;

            for (int c = 0; c < row.size(); c++) {
                Btn b = row.get(c);
                int x = ix + c * (w + 4);

                // Single buttons and second columns stretch to the pane's right edge, which
                // absorbs the pixel lost when (iw - 4) / 2 rounds down.
                UtopiaButton button = m_142416_(new UtopiaButton(x, startY + r * 19, c == 1 || row.size() == 1 ? ix + iw - x : w, 16, b.label(), b.action()));
                button.f_93623_ = b.active();

                if (b.tip() != null) {
                    button.m_257544_(Tooltip.m_257550_(b.tip()));
                }
            }
        }

        // The info text stops 3 px above the top row. With no rows it may run down to bottom.
        if (!rows.isEmpty()) { infoBottom = startY - 3; }
    }

    /**
     * Dispatches on the packet type. Each accepted packet updates state and then rebuilds the
     * widgets so enabled states and labels follow the new data.
     */
    @Override
    public void receive(Object packet) {
        if (packet instanceof LandPackets.MapData d) {
            // Drops map data from the other mode, and remote data centered anywhere but the
            // requested view, so that an older request cannot replace the current view.
            if (remote != d.remote() || remote && (d.centerCx() != viewCx || d.centerCz() != viewCz)) {
                return;
            }

            setData(d);
            buildButtons();
        } else if (packet instanceof LandPackets.MineData m) {
            mine = m;
            arrears = m.arrears();
            // The seized count and arrears are also overwritten by later quotes, so the last
            // packet of either kind decides what the alert shows.
            seized = (int) m.rows().stream().filter(LandPackets.MineRow::seized).count();
            mineScroll = Math.min(mineScroll, maxMineScroll());
            buildButtons();
        } else if (packet instanceof LandPackets.SalePage page) {
            // The page number is taken from the reply, so a page the server clamped becomes the
            // one shown and requested next.
            if (page.requestId() != saleRequestId) { return; }

            salePage = page;
            salePageNumber = page.page();
            saleLoading = false;
            buildButtons();
        } else if (packet instanceof LandQuotePackets.Quote q) {
            if (!quoteMatches(q)) { return; }

            quote = q;
            arrears = q.arrears();
            seized = q.seized();
            buildButtons();
        } else if (packet instanceof LandPackets.ActionResult r) {
            // The pending flag is cleared only by listing results. Clearing lastRequest and the
            // quote forces a fresh quote for the same selection, and the map, owned list and sale
            // data are requested again. Away from the sale tab, the sale cache is dropped and its
            // id bumped so that the page is fetched again on return.
            if (r.listing()) {
                listingPurchasePending = false;
            }

            lastRequest = null;
            quote = null;
            message = Component.m_237110_(r.key(), MoneyText.grouped(r.price()));
            messageOk = r.ok();
            pricing = false;
            naming = false;
            requestView();
            requestMine();

            if (tab == Tab.SALE) {
                requestSale(salePageNumber);
            } else {
                salePage = null;
                saleLoading = false;
                saleRequestId++;
            }

            buildButtons();
        }
    }

    /**
     * Checks the dimension every tick. After a change it resets, rebuilds and, when a level is
     * loaded, requests fresh data. On the sale tab, crossing into another chunk rebuilds so that
     * buy buttons reflect the new distance.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();

        String dimension = currentDimension();

        if (!dimension.equals(viewDimension)) {
            resetView();
            viewDimension = dimension;
            buildButtons();

            if (!dimension.isEmpty()) {
                requestView();
                requestMine();

                if (tab == Tab.SALE) { requestSale(salePageNumber); }
            }
        } else if (tab == Tab.SALE && (saleButtonCx != playerChunkX() || saleButtonCz != playerChunkZ())) {
            buildButtons();
        }
    }

    private boolean inMap(double x, double y) {
        return x >= mapX && y >= mapY && x < mapX + GRID * cell && y < mapY + GRID * cell;
    }

    private int listTop() { return mapY + 22; }
    /**
     * Never less than one row, even when the panel is too short for any.
     */
    private int visibleRows() { return Math.max(1, (bottom - 10 - listTop()) / ROW); }

    private int maxMineScroll() {
        return mine == null ? 0 : Math.max(0, mine.rows().size() - visibleRows());
    }

    /**
     * Left clicks on the map tab select a chunk or a height. On the owned tab they open the
     * clicked row. Anything else falls through to the widgets.
     */
    @Override
    public boolean m_6375_(double x, double y, int button) {
        if (button == 0 && tab == Tab.MAP && data != null) {
            if (inMap(x, y)) {
                // Pixels map to chunks relative to the snapshot center. For example, x - mapX = 30
                // with cell = 12 gives index 2, so selCx = center + 2 - 4 = center - 2. selY is
                // left unchanged.
                selCx = data.centerCx() + (int) ((x - mapX) / cell) - R;
                selCz = data.centerCz() + (int) ((y - mapY) / cell) - R;
                clearModes();
                buildButtons();
                return true;
            }

            // The click is consumed even when levelAt finds no level at that spot.
            if (column.contains(x, y)) {
                column.levelAt(y).ifPresent(level -> {
                    selY = level;
                    clearModes();
                    buildButtons();
                });
                return true;
            }
        }

        if (button == 0 && tab == Tab.MINE && mine != null && x >= px + PAD && x < px + pw - PAD && y >= listTop()) {
            int row = mineScroll + (int) ((y - listTop()) / ROW);

            // The second test rejects clicks below the last visible row that would otherwise index
            // a scrolled-off entry.
            if (row < mine.rows().size() && (int) ((y - listTop()) / ROW) < visibleRows()) {
                focus(mine.rows().get(row));
                return true;
            }
        }

        return super.m_6375_(x, y, button);
    }

    /**
     * The wheel scrolls the column (12 per notch), then the owned list, then the sale rows when
     * the pointer is over them and they can move. Otherwise a wheel turn on the sale tab presses
     * previous or next if enabled.
     */
    @Override
    public boolean m_6050_(double x, double y, double delta) {
        if (tab == Tab.MAP && data != null && column.contains(x, y) && delta != 0) {
            column.scroll(delta > 0 ? 12 : -12);
            return true;
        }

        if (tab == Tab.MINE && mine != null && delta != 0) {
            mineScroll = Math.max(0, Math.min(maxMineScroll(), mineScroll + (delta > 0 ? -1 : 1)));
            return true;
        }

        if (tab == Tab.SALE && delta != 0 && maxSaleScroll() > 0
                && x >= px + PAD && x < px + pw - PAD && y >= saleTop()
                && y < saleTop() + saleVisibleRows() * saleRowHeight()) {
            int next = Math.max(0, Math.min(maxSaleScroll(), saleScroll + (delta > 0 ? -1 : 1)));

            if (next != saleScroll) {
                saleScroll = next;
                buildButtons();
                return true;
            }
        }

        if (tab == Tab.SALE && delta != 0) {
            UtopiaButton button = delta > 0 ? salePrevious : saleNext;
            if (button != null && button.f_93623_) {
                button.m_5691_();
                return true;
            }
        }

        return super.m_6050_(x, y, delta);
    }

    /**
     * Jumps the map to an owned parcel. Rows from other dimensions are ignored. A parcel within R
     * of the local snapshot reuses it. Otherwise a remote view centered on the parcel is
     * requested, and the map stays empty until it arrives.
     */
    private void focus(LandPackets.MineRow row) {
        if (!row.dimension().equals(currentDimension())) { return; }

        LandPackets.Parcel p = row.parcel();
        LandPackets.MapData local = ClientLand.latest();

        boolean near = local != null && inRange(local, p.cx(), p.cz());
        tab = Tab.MAP;
        clearModes();
        quote = null;
        lastRequest = null;
        remote = !near;
        viewCx = p.cx();
        viewCz = p.cz();
        selCx = p.cx();
        selCz = p.cz();
        // Full-height parcels select the player's height. Others select the midpoint, so 60..80
        // gives 70.
        selY = p.fullHeight()
                ? (local != null ? local.playerY() : f_96541_.f_91074_.m_20183_().m_123342_()) : (p.yMin() + p.yMax()) / 2;
        selected = true;
        data = null;
        cols = Map.of();

        if (near) { setData(local); }

        column.centerOn(selY);
        requestView();
        buildButtons();
    }

    /**
     * Each entry holds an RGB color, a prefix glyph and a translation key. renderMap draws one
     * line per entry, 9 px apart below the grid.
     */
    private static final Object[][] LEGEND = {
            {0xF2C94C, "\u25A0 ", "utopia.land.app.legend.mine"},
            {0x46A758, "\u25A0 ", "utopia.land.app.legend.party"},
            {0xE5484D, "\u25A0 ", "utopia.land.app.legend.other"},
            {0x8A93A8, "\u25A0 ", "utopia.land.app.legend.server"},
            {0x6FA0FF, "\u25A1 ", "utopia.land.app.legend.sale"},
            {0xF2C94C, "\u25B6 ", "utopia.land.app.legend.me"}
    };

    /**
     * Draws the panel, the active tab's underline, the header count (only when at least 60 px
     * remain right of the tabs), the arrears alert and the active tab's content. The widgets are
     * drawn last so they sit on top.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, f_96547_, UtopiaText.title("utopia.app.land"), px, py, pw);

        int tabsEnd = tabX + tabMapW + 4 + tabMineW + 4 + tabSaleW;
        int underlineX = tab == Tab.MAP ? tabX : tab == Tab.MINE ? tabX + tabMapW + 4 : tabX + tabMapW + tabMineW + 8;
        int underlineW = tab == Tab.MAP ? tabMapW : tab == Tab.MINE ? tabMineW : tabSaleW;

        g.m_280509_(underlineX, py + PAD + 17, underlineX + underlineW, py + PAD + 19, 0xFFF2C94C);

        if (data != null && px + pw - PAD - tabsEnd >= 60) {
            Component head = UtopiaText.smallClipped(
                    f_96547_,
                    Component.m_237110_(
                            "utopia.land.app.count", data.myCount(), data.maxParcels(), MoneyText.grouped(data.balance())
                    ),
                    Math.max(40, px + pw - PAD - tabsEnd - 10)
            );

            g.m_280614_(f_96547_, head, px + pw - PAD - f_96547_.m_92852_(head), py + PAD + 4, 0xFF8A93A8, false);
        }

        if (arrears > 0) {
            // The alert's width leaves room for the 60 px back button, the 112 px pay button and
            // the gaps.
            Component alert = UtopiaText.smallClipped(
                    f_96547_,
                    seized > 0
                            ? Component.m_237110_("utopia.land.app.arrears_alert_seized", MoneyText.grouped(arrears), seized)
                            : Component.m_237110_("utopia.land.app.arrears_alert", MoneyText.grouped(arrears)),
                    pw - PAD * 2 - 60 - 112 - 12
            );

            g.m_280614_(f_96547_, alert, px + PAD + 66, py + ph - PAD - 12, 0xFFE5484D, false);
        }

        if (tab == Tab.MAP) {
            renderMap(g, mouseX, mouseY);

            if (listingPurchasePending) {
                UtopiaText.drawSmallWrapped(g, f_96547_, Component.m_237115_("utopia.land.listings.buy_waiting"), ix, bottom - 12, iw, 0xFF8A93A8);
            }
        } else if (tab == Tab.MINE) {
            renderMine(g, mouseX, mouseY);
        } else {
            renderSale(g);
        }

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Walks the grid row by row. dx and dz run from -R to R, so index 0 is the west or north edge
     * and the center cell is index R.
     */
    private void renderMap(GuiGraphics g, int mouseX, int mouseY) {
        int pcx = playerChunkX();
        int pcz = playerChunkZ();

        for (int dz = -R; dz <= R; dz++) {
            for (int dx = -R; dx <= R; dx++) {
                int x = mapX + (dx + R) * cell;
                int y = mapY + (dz + R) * cell;

                int cx = data == null ? 0 : data.centerCx() + dx;
                int cz = data == null ? 0 : data.centerCz() + dz;
                List<LandPackets.Parcel> col = data == null ? List.of() : column(cx, cz);
                LandPackets.Parcel at = null;

                // Keeps the last matching parcel in the sorted column as the one drawn.
                for (LandPackets.Parcel p : col) {
                    if (p.contains(selY)) { at = p; }
                }

                // Parcel cells use their kind's color with alpha 0xC0. Empty cells get a faint
                // white fill.
                int fill = at != null ? ClientLand.color(at.kind()) & 0xFFFFFF | 0xC0000000 : 0x40FFFFFF;
                g.m_280509_(x + 1, y + 1, x + cell - 1, y + cell - 1, fill);

                if (at != null && at.salePrice() != null) {
                    g.m_280637_(x, y, cell, cell, 0xFF3E7BFA);
                }

                // marks columns that hold more parcels than the one shown
                if (col.size() > (at != null ? 1 : 0)) {
                    // For example, a column with two parcels and one shown gets the dot, and so
                    // does a column with one parcel that does not contain selY.
                    g.m_280509_(x + cell - 4, y + 2, x + cell - 2, y + 4, 0xFFE8ECF5);
                }

                if (data != null && cx == selCx && cz == selCz) {
                    g.m_280637_(x, y, cell, cell, 0xFFFFFFFF);
                }

                if (data != null && cx == pcx && cz == pcz) {
                    g.m_280509_(x + cell / 2 - 1, y + cell / 2 - 1, x + cell / 2 + 2, y + cell / 2 + 2, 0xFFFFFFFF);
                }
            }
        }

        int ly = mapY + GRID * cell + 4;

        for (Object[] item : LEGEND) {
            Style style = Style.f_131099_.m_131148_(TextColor.m_131266_((Integer) item[0]));
            Component line = Component.m_237113_((String) item[1]).m_130948_(style).m_7220_(Component.m_237115_((String) item[2]).m_130948_(style));

            g.m_280614_(f_96547_, UtopiaText.small(line), mapX, ly, 0xFF8A93A8, false);
            ly += 9;
        }

        if (data == null) {
            UtopiaText.drawSmallWrapped(g, f_96547_, Component.m_237115_("utopia.land.mine.loading"), ix, mapY, iw, 0xFF8A93A8);
            return;
        }

        Optional<LandPackets.Parcel> sel = parcel();
        // A claimable range is computed only for unclaimed spots. A buyable quote replaces it with
        // the server's range, which may be trimmed.
        int[] site = sel.isEmpty() ? data.site(selCx, selCz, selY) : null;
        LandQuotePackets.Quote q = quote();

        if (site != null && q != null && q.buyable()) {
            site = new int[]{q.yMin(), q.yMax()};
        }

        column.render(g, f_96547_, column(selCx, selCz),
                new LandColumnView.Marks(sel.map(LandPackets.Parcel::id).orElse(0L), selY, data.playerY(), site, null, false));

        renderInfo(g, sel, site, q);

        // The hover tooltip describes the height under the pointer in the selected column, which
        // may differ from selY.
        if (column.contains(mouseX, mouseY)) {
            column.levelAt(mouseY).ifPresent(level -> renderHover(g, mouseX, mouseY, level));
        }
    }

    /**
     * Lists every parcel in the selected column that contains the hovered level. When none does,
     * the spot is marked free.
     */
    private void renderHover(GuiGraphics g, int mouseX, int mouseY, int level) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.m_237110_("utopia.land.app.sel_y", level));

        for (LandPackets.Parcel p : column(selCx, selCz)) {
            if (p.contains(level)) {
                tip.add(Component.m_237110_("utopia.land.app.hover_parcel", LandText.label(p), p.ownerName()));
                tip.add(LandText.range(p));
            }
        }

        if (tip.size() == 1) { tip.add(Component.m_237115_("utopia.land.app.hover_free")); }

        g.m_280666_(f_96547_, tip, mouseX, mouseY);
    }

    /**
     * Builds the info pane's lines. A selected parcel shows its owner, range, sale price, quote
     * figures and lock. A free spot shows its claimable range, the pricing formula, the tax effect
     * and reachability.
     */
    private List<Line> infoLines(Optional<LandPackets.Parcel> sel, int[] site, LandQuotePackets.Quote q) {
        List<Line> lines = new ArrayList<>();

        if (sel.isPresent()) {
            LandPackets.Parcel p = sel.get();

            lines.add(new Line(LandText.label(p), 0xFFE8ECF5, true));
            lines.add(Line.of(Component.m_237110_("utopia.land.app.owner", p.ownerName()), 0xFF000000 | ClientLand.color(p.kind())));
            lines.add(Line.of(Component.m_237110_("utopia.land.app.where", LandText.chunk(p.cx(), p.cz()), LandText.range(p)), 0xFFE8ECF5));

            if (p.salePrice() != null) {
                lines.add(Line.of(Component.m_237110_("utopia.land.app.on_sale", MoneyText.grouped(p.salePrice())), 0xFF6FA0FF));
            }

            if (q == null) {
                lines.add(Line.of(Component.m_237115_("utopia.land.app.buy_checking"), 0xFF8A93A8));
            } else {
                addTaxWarnings(lines, q);
                lines.add(Line.of(Component.m_237110_("utopia.land.quote.value", MoneyText.grouped(q.market())), 0xFF8A93A8));

                if (p.manageable()) {
                    lines.add(Line.of(
                            Component.m_237110_("utopia.land.quote.tax_this", MoneyText.grouped(q.taxThis()), MoneyText.grouped(q.taxNow()), q.periodDays(), q.daysUntil()),
                            0xFF8A93A8
                    ));
                }

                if (q.locked()) {
                    lines.add(Line.of(Component.m_237115_("utopia.land.quote.locked"), 0xFFF2C94C));
                }
            }

            // The too-far warning applies only to a listed parcel the player could buy, mirroring
            // the conditions under which actions offers that purchase.
            if (!p.manageable() && p.salePrice() != null && p.kind() != LandPackets.SERVER && !reachable()) {
                lines.add(Line.of(Component.m_237110_("utopia.land.app.too_far", LandPackets.MAX_RADIUS), 0xFFE5484D));
            }
        } else {
            lines.add(new Line(Component.m_237115_("utopia.land.app.free"), 0xFFE8ECF5, true));
            lines.add(Line.of(
                    Component.m_237110_(
                            "utopia.land.app.where",
                            LandText.chunk(selCx, selCz), Component.m_237110_("utopia.land.app.sel_y", selY)
                    ),
                    0xFFE8ECF5
            ));

            if (site == null) {
                lines.add(Line.of(Component.m_237115_("utopia.land.app.out_of_range"), 0xFFE5484D));
            } else {
                lines.add(Line.of(Component.m_237110_("utopia.land.app.site", LandText.range(site[0], site[1])), 0xFFF2C94C));

                // A quote that exists but is not buyable adds no line here. The buy button then
                // keeps its checking label.
                if (q == null || !q.buyable()) {
                    if (q == null) { lines.add(Line.of(Component.m_237115_("utopia.land.app.buy_checking"), 0xFF8A93A8)); }
                } else {
                    if (q.trimmed()) {
                        lines.add(Line.of(Component.m_237115_("utopia.land.app.site_trimmed"), 0xFFF2C94C));
                    }

                    addTaxWarnings(lines, q);
                    lines.add(Line.of(
                            Component.m_237110_(
                                    "utopia.land.quote.formula",
                                    q.ownedMul(), q.owned(), q.densityMul(), q.others(), q.cells(), q.heightMul(), q.layers(), BankRates.percent(q.indexBps())
                            ),
                            0xFF8A93A8
                    ));
                    lines.add(Line.of(Component.m_237110_("utopia.land.quote.value", MoneyText.grouped(q.market())), 0xFF8A93A8));
                    lines.add(Line.of(
                            Component.m_237110_("utopia.land.quote.tax_after", MoneyText.grouped(q.taxNow()), MoneyText.grouped(q.taxAfter()), q.periodDays()),
                            0xFF8A93A8
                    ));
                }

                if (!reachable()) {
                    lines.add(Line.of(Component.m_237110_("utopia.land.app.too_far", LandPackets.MAX_RADIUS), 0xFFE5484D));
                }
            }
        }

        return lines;
    }

    /**
     * Adds tax warnings from the quote: arrears, with a seized count when nonzero, and a note when
     * this spot was seized.
     */
    private void addTaxWarnings(List<Line> lines, LandQuotePackets.Quote q) {
        if (q.arrears() > 0) {
            lines.add(Line.of(
                    q.seized() > 0
                            ? Component.m_237110_("utopia.land.quote.arrears_seized", MoneyText.grouped(q.arrears()), q.seized())
                            : Component.m_237110_("utopia.land.quote.arrears", MoneyText.grouped(q.arrears())),
                    0xFFFFFFFF
            ));
        }

        if (q.seizedHere()) {
            lines.add(Line.of(Component.m_237115_("utopia.land.quote.seized_here"), 0xFFFFFFFF));
        }
    }

    /**
     * Info lines flow down from mapY. The action message takes up to three wrapped lines ending at
     * infoBottom. Titles wider than the pane are cut with an ellipsis, and wrapped text stops
     * before reaching the message area.
     */
    private void renderInfo(GuiGraphics g, Optional<LandPackets.Parcel> sel, int[] site, LandQuotePackets.Quote q) {
        List<FormattedCharSequence> msg =
                message == null ? List.of() : f_96547_.m_92923_(UtopiaText.small(message), iw);
        int msgLines = Math.min(3, msg.size());
        int msgTop = infoBottom - msgLines * 9;
        int y = mapY;

        List<Line> lines = infoLines(sel, site, q);

        // While pricing, the public sale fee is appended so the seller sees it next to the price
        // field.
        if (pricing && q != null && sel.isPresent()) {
            lines.add(Line.of(Component.m_237110_("utopia.land.trade.public_fee", q.saleFeePercent()), 0xFF8A93A8));
        }

        for (Line line : lines) {
            if (line.title()) {
                Component title = UtopiaText.ui(line.text());

                if (f_96547_.m_92852_(title) > iw) {
                    title = UtopiaText.ui(Component.m_237113_(f_96547_.m_92854_(title, Math.max(10, iw - 8)).getString() + "\u2026"));
                }

                g.m_280614_(f_96547_, title, ix, y, line.color(), false);
                y += 13;
            } else {
                // stop above the message lines
                for (FormattedCharSequence part : f_96547_.m_92923_(UtopiaText.small(line.text()), iw)) {
                    // y + 8 is the bottom of a 9 px line, which must stay at least 1 px above
                    // msgTop.
                    if (y + 8 > msgTop - 1) { break; }
                    g.m_280649_(f_96547_, part, ix, y, line.color(), false);
                    y += 9;
                }

                y += 2;
            }
        }

        for (int i = 0; i < msgLines; i++) {
            g.m_280649_(f_96547_, msg.get(i), ix, msgTop + i * 9, messageOk ? 0xFF46A758 : 0xFFE5484D, false);
        }
    }

    /**
     * Shows the purchase status or last message, then loading or error text, then the page header,
     * the rows and a scrollbar.
     */
    private void renderSale(GuiGraphics g) {
        int x = px + PAD;
        int w = pw - PAD * 2;

        if (listingPurchasePending || message != null) {
            Component status = listingPurchasePending ? Component.m_237115_("utopia.land.listings.buy_waiting") : message;
            int color = listingPurchasePending ? 0xFF8A93A8 : messageOk ? 0xFF46A758 : 0xFFE5484D;

            g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, status, w), x, mapY + 9, color, false);
        }

        if (saleLoading || salePage == null) {
            UtopiaText.drawSmallWrapped(g, f_96547_, Component.m_237115_("utopia.land.mine.loading"), x, mapY, w, 0xFF8A93A8);
            return;
        }

        if (salePage.error()) {
            UtopiaText.drawSmallWrapped(g, f_96547_, Component.m_237115_("utopia.land.listings.error"), x, mapY, w, 0xFFE5484D);
            return;
        }

        Component head = Component.m_237110_("utopia.land.listings.header", salePage.page(), salePage.pages());

        g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, head, w), x, mapY, 0xFF8A93A8, false);

        if (salePage.rows().isEmpty()) {
            UtopiaText.drawSmallWrapped(g, f_96547_, Component.m_237115_("utopia.land.listings.empty"), x, saleTop() + 4, w, 0xFF8A93A8);
            return;
        }

        int visible = saleVisibleRows();
        int end = Math.min(salePage.rows().size(), saleScroll + visible);

        for (int i = saleScroll; i < end; i++) {
            LandPackets.SaleRow row = salePage.rows().get(i);
            int y = saleTop() + (i - saleScroll) * saleRowHeight();
            int textW = w - 68;

            g.m_280509_(x, y, x + w, y + saleRowHeight() - 2, 0x20FFFFFF);

            // The name takes 55% of the text width and the seller the rest. The 68 px reserved on
            // the right holds the buy button.
            int nameW = textW * 55 / 100;

            g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, saleName(row), nameW - 4), x + 6, y + 4, 0xFFE8ECF5, false);
            g.m_280614_(
                    f_96547_,
                    UtopiaText.smallClipped(f_96547_, Component.m_237110_("utopia.land.app.owner", row.seller()), textW - nameW),
                    x + 6 + nameW, y + 4, 0xFFE8ECF5, false
            );
            g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, saleWhere(row), textW), x + 6, y + 13, 0xFF8A93A8, false);

            int stateW = Math.min(110, textW / 2);
            Component price = Component.m_237110_("utopia.land.trade.gross", MoneyText.grouped(row.claim().salePrice()));

            g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, price, textW - stateW - 4), x + 6, y + 22, 0xFFF2C94C, false);
            g.m_280614_(
                    f_96547_,
                    UtopiaText.smallClipped(f_96547_, saleState(row), stateW),
                    x + 6 + textW - stateW, y + 22, saleNear(row) ? 0xFFF2C94C : 0xFF8A93A8, false
            );
        }

        // The thumb is proportional to the visible share. For example, 4 visible rows of 10 with
        // 30 px rows give a track of 120 and a thumb of 48, and the offset spreads the remaining
        // 72 px across the scroll range.
        if (visible > 0 && maxSaleScroll() > 0) {
            int track = visible * saleRowHeight();
            int thumb = track * visible / salePage.rows().size();
            int offset = (track - thumb) * saleScroll / maxSaleScroll();

            g.m_280509_(x + w - 3, saleTop(), x + w - 1, saleTop() + track, 0xFF2E3A5C);
            g.m_280509_(x + w - 3, saleTop() + offset, x + w - 1, saleTop() + offset + thumb, 0xFF8A93A8);
        }
    }

    /**
     * Draws the totals, then one row per visible owned parcel with its name or coordinates, range,
     * market value and state tags, plus a scrollbar when not all rows fit.
     */
    private void renderMine(GuiGraphics g, int mouseX, int mouseY) {
        int x = px + PAD;
        int w = pw - PAD * 2;

        if (mine == null) {
            UtopiaText.drawSmallWrapped(g, f_96547_, Component.m_237115_("utopia.land.mine.loading"), x, mapY, w, 0xFF8A93A8);
            return;
        }

        g.m_280614_(
                f_96547_,
                UtopiaText.smallClipped(f_96547_, Component.m_237110_("utopia.land.mine.line1", mine.rows().size(), MoneyText.grouped(mine.totalMarket())), w),
                x, mapY, 0xFFE8ECF5, false
        );
        g.m_280614_(
                f_96547_,
                UtopiaText.smallClipped(
                        f_96547_,
                        Component.m_237110_("utopia.land.mine.line2", MoneyText.grouped(mine.taxNow()), mine.periodDays(), mine.daysUntil(), data == null ? "-" : String.valueOf(data.myCount()), mine.maxParcels()),
                        w
                ),
                x, mapY + 11, 0xFF8A93A8, false
        );

        if (mine.rows().isEmpty()) {
            UtopiaText.drawSmallWrapped(g, f_96547_, Component.m_237115_("utopia.land.mine.empty"), x, listTop() + 4, w, 0xFF8A93A8);
            return;
        }

        int top = listTop();
        // Bounds the loop both by the visible rows and by the rows remaining after the scroll
        // offset.
        int shown = Math.min(visibleRows(), mine.rows().size() - mineScroll);
        int coordW = Math.max(110, w * 30 / 100);
        int rangeW = Math.max(70, w * 22 / 100);
        int marketW = Math.max(54, w * 14 / 100);

        for (int i = 0; i < shown; i++) {
            LandPackets.MineRow r = mine.rows().get(mineScroll + i);
            LandPackets.Parcel p = r.parcel();
            int y = top + i * ROW;

            boolean here = r.dimension().equals(currentDimension());
            // Only rows in the current dimension highlight under the pointer, because focus
            // ignores clicks on the others.
            boolean hot = here && mouseX >= x && mouseX < x + w - 6 && mouseY >= y && mouseY < y + ROW - 1;

            g.m_280509_(x, y, x + w - 6, y + ROW - 1, hot ? 0x40FFFFFF : 0x20FFFFFF);
            g.m_280509_(x, y, x + 2, y + ROW - 1, 0xFF000000 | ClientLand.color(p.kind()));

            int textY = y + 4;
            int color = here ? 0xFFE8ECF5 : 0xFF8A93A8;
            Component where = p.name().isEmpty()
                    ? Component.m_237110_("utopia.land.mine.where", LandText.dimension(r.dimension()), p.cx(), p.cz())
                    : Component.m_237110_("utopia.land.app.named", p.name());

            g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, where, coordW - 4), x + 6, textY, color, false);
            g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, LandText.range(p), rangeW - 4), x + 6 + coordW, textY, color, false);

            // Seized parcels show a dash instead of a market value.
            Component market = r.seized() ? Component.m_237113_("-") : Component.m_237113_(MoneyText.grouped(r.market()));
            int marketX = x + 6 + coordW + rangeW;

            g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, market, marketW - 4), marketX, textY, 0xFFF2C94C, false);

            int stateX = marketX + marketW;
            Component state = stateOf(r, here);

            g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, state, x + w - 8 - stateX), stateX, textY, 0xFF8A93A8, false);
        }

        if (mine.rows().size() > shown) {
            int trackH = shown * ROW;
            // The thumb is kept at least 8 px tall. Math.max(1, ...) prevents a division by zero
            // when the scroll limit is 0.
            int thumbH = Math.max(8, trackH * shown / mine.rows().size());
            int thumbY = top + (trackH - thumbH) * mineScroll / Math.max(1, maxMineScroll());

            g.m_280509_(x + w - 4, top, x + w - 2, top + trackH, 0x20FFFFFF);
            g.m_280509_(x + w - 4, thumbY, x + w - 2, thumbY + thumbH, 0xFF8A93A8);
        }

        int hintY = bottom - 8;
        g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, Component.m_237115_("utopia.land.mine.hint"), w), x, hintY, 0xFF8A93A8, false);
    }

    /**
     * Collects colored tags for seized, locked, on sale, party and other-dimension rows, joined by
     * single spaces. It returns an empty component when no tag applies.
     */
    private static Component stateOf(LandPackets.MineRow r, boolean here) {
        List<Component> parts = new ArrayList<>();
        LandPackets.Parcel p = r.parcel();

        if (r.seized()) { parts.add(Component.m_237115_("utopia.land.mine.seized").m_130948_(Style.f_131099_.m_178520_(0xE5484D))); }
        if (r.locked()) { parts.add(Component.m_237115_("utopia.land.mine.locked").m_130948_(Style.f_131099_.m_178520_(0xF2C94C))); }
        if (p.salePrice() != null) { parts.add(Component.m_237110_("utopia.land.mine.sale", MoneyText.grouped(p.salePrice())).m_130948_(Style.f_131099_.m_178520_(0x6FA0FF))); }
        if (p.kind() == LandPackets.PARTY) { parts.add(Component.m_237115_("utopia.land.mine.party").m_130948_(Style.f_131099_.m_178520_(0x46A758))); }
        if (!here) { parts.add(Component.m_237115_("utopia.land.mine.other_dim").m_130948_(Style.f_131099_.m_178520_(0x8A93A8))); }

        MutableComponent s = Component.m_237119_();

        for (int i = 0; i < parts.size(); i++) {
            s.m_7220_(i == 0 ? parts.get(i) : Component.m_237113_(" ").m_7220_(parts.get(i)));
        }

        return s;
    }

    /**
     * Closing returns to the parent screen instead of leaving the menus.
     */
    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Immutable button description. when and tip return modified copies, so they can be chained.
     * Buttons from of are enabled and paired in rows, while wide ones take a full row.
     */
    private record Btn(Component label, Runnable action, boolean active, Component tip, boolean wide) {
        static Btn of(Component label, Runnable action) { return new Btn(label, action, true, null, false); }
        static Btn wide(Component label, Runnable action, boolean active) {
            return new Btn(label, action, active, null, true);
        }

        Btn when(boolean on) { return new Btn(label, action, on, tip, wide); }
        Btn tip(Component text) { return new Btn(label, action, active, text, wide); }
    }

    /**
     * A text line for the info pane. Titles are drawn at full size with 13 px spacing, and other
     * lines are wrapped small text.
     */
    private record Line(Component text, int color, boolean title) {
        static Line of(Component text, int color) { return new Line(text, color, false); }
    }
}
