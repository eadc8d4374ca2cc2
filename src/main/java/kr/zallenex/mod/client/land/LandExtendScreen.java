/*
 * Lets the player choose a direction and a number of layers to extend one claim vertically, and
 * shows the server's quote for that choice. Every edit goes through markDirty, which drops the
 * current quote, stamps the time and widens the column view. m_86600_ then sends one ExtendRequest
 * once DEBOUNCE_MS has passed since the last edit. receive records the per-side maximum and the
 * max height from any quote for this claim, but keeps a quote only if its claim, side and layers
 * still match the screen, so a late reply to an older choice never enables the confirm button.
 * Confirming opens a ConfirmScreen that sends the extend action with the quoted price, and other
 * packets are passed on to the parent.
 */
package kr.zallenex.mod.client.land;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kr.zallenex.core.land.LandService;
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
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * 한 방향(위/아래)으로 N칸 늘리는 화면.
 *
 * <p>N이나 방향이 바뀌면 잠시 뒤 그 조합의 서버 견적을 받아 비용과 방향별 최대치를 보여 준다.
 * 프리셋(+1/+10/-1/-10)과 [최대]는 그 최대치까지만 조작된다.
 */
final class LandExtendScreen extends Screen implements ClientNet.DataReceiver {
    private static final int PAD = 12;
    /**
     * Wait after the last edit before a quote is requested, so three quick +1 presses within 150
     * ms produce a single request.
     */
    private static final long DEBOUNCE_MS = 150L;
    /**
     * Cap used by cap() while no quote has reported a maximum for the current side; it equals the
     * largest value the three-digit field accepts.
     */
    private static final int UNKNOWN_CAP = 999;

    /**
     * Source of the parcel, the map data and the column of parcels, and the receiver of every
     * packet this screen does not handle itself.
     */
    private final LandAppScreen parent;
    private final long claimId;
    private final LandColumnView view = new LandColumnView();

    private LandService.Side side = LandService.Side.UP;
    private int layers = 10;
    /**
     * Holds only a quote that matched when it arrived; markDirty resets it to null, which disables
     * confirm until a fresh reply matches.
     */
    private LandQuotePackets.ExtendQuote quote;
    /**
     * Filled from every quote for this claim, whatever its layer count, so each side keeps its
     * last known maximum.
     */
    private final Map<LandService.Side, Integer> maxBySide = new EnumMap<>(LandService.Side.class);
    /**
     * Overwritten only by positive values, so 0 means the server has not reported a height limit
     * yet.
     */
    private int maxHeight;
    /**
     * Starts true with dirtyAt at 0, so the first tick requests a quote for the default UP/10 with
     * no user edit.
     */
    private boolean dirty = true;
    private long dirtyAt;
    /**
     * Set while setLayers writes the field, so the field's responder skips the change and does not
     * mark dirty a second time.
     */
    private boolean updatingField;
    private Component message;
    private boolean messageOk;

    private UtopiaTextField layersField;
    private UtopiaButton confirm;

    private int px, py, pw, ph;
    private int rx, rw, top, bottom, sideY;

    LandExtendScreen(final LandAppScreen parent, final long claimId) {
        super(Component.m_237115_("utopia.land.extend.title"));
        this.parent = parent;
        this.claimId = claimId;
    }

    private LandPackets.Parcel parcel() {
        return parent.parcel(claimId);
    }

    @Override
    protected void m_7856_() {
        final LandPackets.Parcel p = parcel();
        // The parcel is no longer known to the parent, so leave for the parent screen instead of
        // laying out.
        if (p == null) {
            m_7379_();
            return;
        }
        pw = Panel.appWidth(this, Math.min(f_96543_ - 20, 424));
        ph = Panel.appHeight(this, Math.min(f_96544_ - 16, 248));
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
        top = py + 42;
        bottom = py + ph - PAD - 20;

        final int viewW = 96;
        rx = px + PAD + viewW + 14;
        rw = px + pw - PAD - rx;
        view.layout(px + PAD, top, viewW, bottom - top);
        view.setBlocks(144);
        final LandPackets.MapData data = parent.data();
        if (data != null) {
            view.setWorld(data.minY(), data.maxY());
        }
        // Centers the column on the parcel's middle, e.g. yMin 60 and yMax 70 give 65.
        view.centerOn((p.yMin() + p.yMax()) / 2);

        // The two toggles share rw with a 4 px gap; DOWN takes the remainder, so an odd width
        // still fills the row.
        final int half = (rw - 4) / 2;
        sideY = top;
        m_142416_(new UtopiaButton(rx, sideY, half, 16,
                Component.m_237115_("utopia.land.extend.up"), () -> setSide(LandService.Side.UP)));
        m_142416_(new UtopiaButton(rx + half + 4, sideY, rw - half - 4, 16,
                Component.m_237115_("utopia.land.extend.down"), () -> setSide(LandService.Side.DOWN)));

        final int ly = top + 22;
        int x = rx;
        x = step(x, ly, 28, "-10", -10);
        x = step(x, ly, 24, "-1", -1);
        layersField = new UtopiaTextField(f_96547_, x, ly, 44, 16);
        layersField.m_94199_(3);
        // Allows empty text or one to three digits, so typed values run from 0 to 999 and an empty
        // field can exist mid-edit.
        layersField.m_94153_(s -> s.isEmpty() || s.matches("\\d{1,3}"));
        layersField.m_94144_(String.valueOf(layers));
        // Typed values are not clamped to cap(); 0 and empty text are ignored and leave layers at
        // its last value.
        layersField.m_94151_(s -> {
            if (updatingField) {
                return;
            }
            try {
                final int n = Integer.parseInt(s);
                if (n >= 1) {
                    layers = n;
                    markDirty();
                }
            } catch (NumberFormatException ignored) {
                // 비어 있는 중간 상태
            }
        });
        m_142416_(layersField);
        // Skips the 44 px field plus the same 3 px gap that step adds after each button.
        x += 47;
        x = step(x, ly, 24, "+1", 1);
        x = step(x, ly, 28, "+10", 10);
        // [Max] takes the rest of the row but never less than 34 px.
        m_142416_(new UtopiaButton(x, ly, Math.max(34, rx + rw - x), 16,
                Component.m_237115_("utopia.land.extend.max"), this::setMax));

        final int footY = py + ph - PAD - 16;
        m_142416_(new UtopiaButton(px + PAD, footY, 60, 16,
                Component.m_237115_("utopia.button.back"), this::m_7379_));
        confirm = m_142416_(new UtopiaButton(px + pw - PAD - 150, footY, 150, 16,
                Component.m_237115_("utopia.land.extend.confirm"), this::confirmExtend));

        // Sets the initial disabled state and plain label, since confirm exists only from here on.
        updateConfirm();
    }

    /**
     * Adds a preset button that applies its delta through setLayers, so it is clamped, and returns
     * the x for the next button.
     */
    private int step(final int x, final int y, final int w, final String label, final int delta) {
        m_142416_(new UtopiaButton(x, y, w, 16, Component.m_237113_(label),
                () -> setLayers(layers + delta)));
        return x + w + 3;
    }

    /**
     * 현재 방향에서 늘릴 수 있는 최대 칸 수. 견적이 아직 없으면 조작을 막지 않도록
     * 넉넉한 값을 쓴다.
     */
    private int cap() {
        final Integer max = maxBySide.get(side);
        // A reported maximum of 0 becomes 1, so setLayers still yields at least one layer.
        return max == null ? UNKNOWN_CAP : Math.max(1, max);
    }

    private void setLayers(final int n) {
        // Clamps to [1, cap]: with cap 8, layers 5 plus 10 becomes 8, and 5 minus 10 becomes 1.
        layers = Math.max(1, Math.min(cap(), n));
        updatingField = true;
        layersField.m_94144_(String.valueOf(layers));
        updatingField = false;
        markDirty();
    }

    private void setMax() {
        final Integer max = maxBySide.get(side);
        // Does nothing until a quote for the current side has reported a positive maximum.
        if (max != null && max > 0) {
            setLayers(max);
        }
    }

    private void setSide(final LandService.Side target) {
        // Clicking the already selected side sends no new request and keeps the message.
        if (side == target) {
            return;
        }
        side = target;
        message = null;
        markDirty();
    }

    private void markDirty() {
        dirty = true;
        dirtyAt = System.currentTimeMillis();
        quote = null;
        updateConfirm();
        // 미리보기가 그려질 구간으로 가시 범위를 넓힌다.
        final LandPackets.Parcel p = parcel();
        if (p != null) {
            // Widens the view to cover both the parcel and the range the preview will mark.
            final int[] ext = previewRange(p);
            view.reveal(Math.min(p.yMin(), ext[0]), Math.max(p.yMax(), ext[1]));
        }
    }

    /** 미리보기에 표시할 구간: [min, max]. */
    private int[] previewRange(final LandPackets.Parcel p) {
        // With yMax 70 and 10 layers, UP gives [71, 80]; with yMin 60, DOWN gives [50, 59].
        return side == LandService.Side.UP
                ? new int[]{p.yMax() + 1, p.yMax() + layers}
                : new int[]{p.yMin() - layers, p.yMin() - 1};
    }

    private boolean matches(final LandQuotePackets.ExtendQuote q) {
        // The quote carries the side as a string, so it is compared with the enum's name.
        return q != null && q.claimId() == claimId && q.side().equals(side.name()) && q.layers() == layers;
    }

    private void updateConfirm() {
        if (confirm == null) {
            return;
        }
        // The button is enabled only when the player can afford the price, but the label below
        // still shows the price when they cannot.
        final boolean ok = matches(quote) && quote.ok() && quote.price() <= quote.payerBalance();
        confirm.f_93623_ = ok;
        confirm.m_93666_(matches(quote) && quote.ok()
                ? Component.m_237110_("utopia.land.extend.confirm_price",
                        MoneyText.grouped(quote.price()))
                : Component.m_237115_("utopia.land.extend.confirm"));
    }

    private void confirmExtend() {
        final LandPackets.Parcel p = parcel();
        final LandQuotePackets.ExtendQuote q = quote;
        // Checked again on click, because the quote can be cleared between render and click.
        if (p == null || !matches(q) || !q.ok()) {
            return;
        }
        // Side, layers and q are captured now, so edits made while the dialog is open cannot
        // change what is sent.
        final LandService.Side chosenSide = side;
        final int chosenLayers = layers;
        final List<Component> lines = new ArrayList<>();
        lines.add(LandText.label(p));
        lines.add(Component.m_237110_(chosenSide == LandService.Side.UP
                ? "utopia.land.extend.dir_up" : "utopia.land.extend.dir_down", chosenLayers));
        lines.add(Component.m_237110_("utopia.land.extend.after",
                LandText.range(q.newYMin(), q.newYMax())));
        lines.add(Component.m_237110_("utopia.land.extend.cost", MoneyText.grouped(q.price())));
        lines.add(Component.m_237110_("utopia.land.extend.tax",
                MoneyText.grouped(q.taxNow()), MoneyText.grouped(q.taxAfter()), q.periodDays()));
        f_96541_.m_91152_(new ConfirmScreen(this,
                Component.m_237115_("utopia.land.extend.confirm_q"), lines,
                Component.m_237115_("utopia.land.extend.do"),
                () -> UtopiaNet.sendToServer(LandPackets.Action.extend(claimId, chosenSide, chosenLayers, q.price()))));
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // dirty is cleared before sending, so a burst of edits yields one request per pause.
        if (dirty && System.currentTimeMillis() - dirtyAt >= DEBOUNCE_MS) {
            dirty = false;
            UtopiaNet.sendToServer(new LandQuotePackets.ExtendRequest(claimId, side.name(), layers));
        }
    }

    @Override
    public void receive(final Object packet) {
        if (packet instanceof LandQuotePackets.ExtendQuote q) {
            if (q.claimId() != claimId) {
                return;
            }
            // Any side string other than DOWN's name is treated as UP.
            final LandService.Side qs = q.side().equals(LandService.Side.DOWN.name())
                    ? LandService.Side.DOWN : LandService.Side.UP;
            // Stored before the match check, so the max line updates even when the layer count has
            // changed since the request.
            maxBySide.put(qs, q.maxLayers());
            if (q.maxHeight() > 0) {
                maxHeight = q.maxHeight();
            }
            if (matches(q)) {
                quote = q;
                updateConfirm();
            }
            return;
        }
        // Forwarded first; the branches below then read the parent's state through parcel().
        parent.receive(packet);
        if (packet instanceof LandPackets.ActionResult r) {
            // A failed result uses its own key as the translation key, with the price as its
            // argument.
            message = r.ok()
                    ? Component.m_237110_("utopia.land.extend.done", MoneyText.grouped(r.price()))
                    : Component.m_237110_(r.key(), MoneyText.grouped(r.price()));
            messageOk = r.ok();
            // The parcel's range may have changed, so a new quote is fetched.
            markDirty();
        } else if (packet instanceof LandPackets.MapData) {
            if (parcel() == null) {
                m_7379_();
                return;
            }
            // 지도 데이터가 바뀌면 견적을 다시 받는다.
            markDirty();
        }
    }

    /**
     * 현재 방향으로 더 늘릴 수 없는 이유의 번역 키.
     *
     * <p>한도가 겹칠 때의 우선순위: 이웃 → 월드 → 최대 높이.
     * 지도 데이터가 아직 없으면 null.
     */
    private String limitReason(final LandPackets.Parcel p) {
        final LandPackets.MapData data = parent.data();
        if (data == null) {
            return null;
        }
        // Room left under the height limit; with no known limit it never wins the comparison
        // below.
        final int heightRoom = maxHeight > 0 ? maxHeight - p.layers() : Integer.MAX_VALUE;
        final int worldRoom = side == LandService.Side.UP ? data.maxY() - p.yMax() : p.yMin() - data.minY();
        int neighborRoom = Integer.MAX_VALUE;
        // Finds the nearest parcel on the chosen side in the same column: yMax 70 and a neighbour
        // at yMin 75 leave room 4 (71 to 74).
        for (final LandPackets.Parcel o : parent.column(p.cx(), p.cz())) {
            if (o.id() == p.id()) {
                continue;
            }
            if (side == LandService.Side.UP && o.yMin() > p.yMax()) {
                neighborRoom = Math.min(neighborRoom, o.yMin() - p.yMax() - 1);
            } else if (side == LandService.Side.DOWN && o.yMax() < p.yMin()) {
                neighborRoom = Math.min(neighborRoom, p.yMin() - o.yMax() - 1);
            }
        }
        // On ties the ternary picks neighbour, then world, then height, e.g. neighbour 0 and world
        // 0 report neighbour.
        final int least = Math.min(neighborRoom, Math.min(worldRoom, heightRoom));
        return least == neighborRoom ? "utopia.land.extend.limit.neighbor"
                : least == worldRoom ? "utopia.land.extend.limit.world" : "utopia.land.extend.limit.height";
    }

    @Override
    public void m_88315_(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, f_96547_, UtopiaText.title("utopia.land.extend.title"), px, py, pw);
        final LandPackets.Parcel p = parcel();
        if (p == null) {
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }
        // The label is clipped to half the panel width and right-aligned in the header.
        final Component head = UtopiaText.smallClipped(f_96547_, LandText.label(p), pw / 2 - PAD);
        g.m_280614_(f_96547_, head, px + pw - PAD - f_96547_.m_92852_(head), py + 12 + 4, 0xFF8A93A8, false);

        // 거절된 견적이면 미리보기 구간을 불가로 표시한다.
        final int[] ext = previewRange(p);
        // True only for a quote that matches the current choice and was rejected.
        final boolean bad = matches(quote) && !quote.ok();
        final LandPackets.MapData data = parent.data();

        view.render(g, f_96547_, parent.column(p.cx(), p.cz()),
                new LandColumnView.Marks(p.id(), LandColumnView.Marks.NONE,
                        data == null ? LandColumnView.Marks.NONE : data.playerY(),
                        null, ext, bad));

        // Text starts below the side toggles and the preset row.
        int y = top + 44;
        y = drawLine(g, Component.m_237110_("utopia.land.extend.current",
                LandText.range(p)), y, 0xFFE8ECF5);
        final Integer max = maxBySide.get(side);
        if (matches(quote)) {
            if (quote.ok()) {
                y = drawLine(g, Component.m_237110_("utopia.land.extend.after",
                        LandText.range(quote.newYMin(), quote.newYMax())), y, 0xFFF2C94C);
                y = drawLine(g, Component.m_237110_("utopia.land.extend.cost",
                        MoneyText.grouped(quote.price())), y, 0xFFF2C94C);
                y = drawLine(g, Component.m_237110_("utopia.land.extend.market",
                        MoneyText.grouped(quote.marketNow()),
                        MoneyText.grouped(quote.marketAfter())), y, 0xFF8A93A8);
                y = drawLine(g, Component.m_237110_("utopia.land.extend.tax",
                        MoneyText.grouped(quote.taxNow()),
                        MoneyText.grouped(quote.taxAfter()), quote.periodDays()), y, 0xFF8A93A8);
                if (quote.price() > quote.payerBalance()) {
                    y = drawLine(g, Component.m_237110_("utopia.land.extend.no_funds",
                            MoneyText.grouped(quote.payerBalance())), y, 0xFFE5484D);
                }
            } else {
                // The rejection key is filled with an empty argument.
                y = drawLine(g, Component.m_237110_(quote.key(), ""), y, 0xFFE5484D);
            }
        } else {
            // No matching quote yet, either because none was received or because an edit cleared
            // it.
            y = drawLine(g, Component.m_237115_("utopia.land.app.buy_checking"), y, 0xFF8A93A8);
        }
        // No line is shown for a side that no quote has reported on.
        if (max != null) {
            if (max > 0) {
                y = drawLine(g, Component.m_237110_("utopia.land.extend.max_info", max), y, 0xFF8A93A8);
            } else {
                // 지도 데이터가 없으면 이유는 비워 둔다.
                final String why = limitReason(p);
                y = drawLine(g, Component.m_237110_("utopia.land.extend.cannot",
                        why == null
                                ? Component.m_237119_()
                                : Component.m_237110_(why, maxHeight)),
                        y, 0xFFE5484D);
            }
        }
        if (message != null) {
            drawLine(g, message, y, messageOk ? 0xFF46A758 : 0xFFE5484D);
        }

        // Widgets are drawn after the text, and the highlight after the widgets so its border sits
        // on top.
        super.m_88315_(g, mouseX, mouseY, partialTick);

        // 선택된 방향 토글을 노란 테두리로 표시한다.
        final int half = (rw - 4) / 2;
        // Repeats the toggle geometry from m_7856_, so both places must change together.
        final int hx = side == LandService.Side.UP ? rx : rx + half + 4;
        g.m_280637_(hx - 1, sideY - 1, (side == LandService.Side.UP ? half : rw - half - 4) + 2, 18, 0xFFF2C94C);
    }

    /**
     * Wraps to rw at 9 px per line and stops before a line whose 8 px would pass bottom; it adds a
     * 2 px gap only when every line fit.
     */
    private int drawLine(final GuiGraphics g, final Component text, final int y, final int color) {
        int yy = y;
        for (final FormattedCharSequence part : f_96547_.m_92923_(UtopiaText.small(text), rw)) {
            if (yy + 8 > bottom) {
                return yy;
            }
            g.m_280649_(f_96547_, part, rx, yy, color, false);
            yy += 9;
        }
        return yy + 2;
    }

    @Override
    public void m_7379_() {
        // Hands the parent to m_91152_, so the back button and any other m_7379_ call both lead
        // back to the land app.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
