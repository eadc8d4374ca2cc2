/*
 * Keeps a client-side cache of market prices and a market index pushed by the server. It adds
 * trade hints to item tooltips inside container screens and turns key presses over a slot into
 * quote requests. Price packets fill the sorted map through onPrices, and tooltips and onKey read
 * it through price(ItemStack). A hotkey records pendingQuote via requestQuote; onQuote accepts
 * only the reply that matches it, then either opens a ConfirmScreen or, on container screens,
 * stores a HotkeyConfirmation that the render, click and key handlers draw and drive until it is
 * confirmed, cancelled or its screen changes. Trade results end in onTradeResult as a toast and
 * sound, unless an open receiver screen takes them.
 */
package kr.zallenex.mod.client.market;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.UtopiaKeys;
import kr.zallenex.mod.client.notify.UtopiaToast;
import kr.zallenex.mod.client.ui.ConfirmScreen;
import kr.zallenex.mod.client.ui.KeyLabels;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.MarketPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side market: price cache, price tooltips, and the trade hotkeys with
 * their quote confirmation.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "utopia")
public final class ClientMarket {
    /**
     * The single outstanding quote request; the screen is kept so a reply that arrives after the
     * player has left that screen can be dropped.
     */
    private record PendingQuote(long id, Screen screen, String itemId, boolean buy) {}

    private ClientMarket() {}

    /**
     * Keyed by item id string; a TreeMap, so all() returns rows in item id order.
     */
    private static final Map<String, MarketPackets.PriceRow> prices = new TreeMap<>();
    private static volatile int activeQuests = -1;
    /** Market index in basis points (10,000 = 1.0000x). */
    private static volatile int indexBps = 10_000;
    /**
     * Only the latest request is remembered; a newer requestQuote replaces it, so onQuote ignores
     * replies to older ids.
     */
    private static PendingQuote pendingQuote;
    /**
     * Pre-incremented in requestQuote, so the first id sent is 1.
     */
    private static long nextQuoteId;
    /**
     * Non-null while the overlay dialog is open over a container screen; cleared on confirm,
     * cancel, the closing key code, logout, or when another screen is rendered.
     */
    private static HotkeyConfirmation hotkeyConfirmation;
    private static final int BUY_RGB = 0xFF6B6F;
    public static final int SELL_RGB = 0x6FA0FF;

    /**
     * The buttons are created at 0,0 and moved to their real place every frame in
     * renderHotkeyConfirmation.
     */
    private record HotkeyConfirmation(Screen screen, MarketPackets.QuoteData quote,
                                      UtopiaButton confirm,
                                      UtopiaButton cancel) {}

    public static void onPrices(MarketPackets.Prices packet) {
        // A full packet replaces the whole cache; otherwise rows are merged by item id,
        // overwriting matching rows and keeping the rest, while the index is overwritten either
        // way.
        if (packet.full()) prices.clear();
        packet.rows().forEach(row -> prices.put(row.itemId(), row));
        indexBps = packet.indexBps();
        // Forwarded after the cache update, so a receiving screen that calls price() or all()
        // already sees the new rows.
        ClientNet.deliver(packet);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Only prices and the two pending dialogs are reset; activeQuests, indexBps and
        // nextQuoteId keep their last values.
        prices.clear();
        pendingQuote = null;
        hotkeyConfirmation = null;
    }

    public static void onQuests(MarketPackets.QuestData data) {
        activeQuests = data.quests().size();
    }

    /** Cached price row for an item id, or null when there is none. */
    public static MarketPackets.PriceRow price(String itemId) {
        return prices.get(itemId);
    }

    /** Snapshot of all cached price rows. */
    public static List<MarketPackets.PriceRow> all() {
        // An immutable copy, so callers cannot change the cache and later packets do not alter a
        // list already handed out.
        return List.copyOf(prices.values());
    }

    public static int indexBps() {
        return indexBps;
    }

    public static String percent(int bps) {
        // Basis points divided by 100 give a percent with one decimal, e.g. 1234 becomes "12.3%";
        // String.format uses the default locale for the decimal mark.
        return String.format("%.1f%%", bps / 100.0);
    }

    /** Active quest count; -1 until the first push arrives. */
    public static int activeQuests() {
        return activeQuests;
    }

    /** Colored change: red for rises, blue for falls. */
    public static Component change(int bp) {
        if (bp == 0) return Component.m_237113_("-").m_130940_(ChatFormatting.GRAY);
        // The arrow carries the sign and Math.abs the size, so -250 becomes "▼2.5%".
        String text = String.format("%s%.1f%%", bp > 0 ? "▲" : "▼", Math.abs(bp) / 100.0);
        return Component.m_237113_(text).m_130938_(style -> style.m_178520_(bp > 0 ? 0xE5484D : 0x3E7BFA));
    }

    /** Groups the integer part of a decimal string with commas. */
    public static String exact(String value) {
        // Trace for "-1234567.89": dot is 8, end is 8, start is 1; commas go before indices 2 and
        // 5, where (end - i) % 3 is 0, giving "-1,234,567", and then ".89" is appended unchanged.
        int dot = value.indexOf('.');
        int end = dot < 0 ? value.length() : dot;
        int start = value.startsWith("-") ? 1 : 0;
        StringBuilder out = new StringBuilder(value.length() + end / 3);
        if (start == 1) out.append('-');
        for (int i = start; i < end; i++) {
            // The i > start test stops a leading comma when the digit count is a multiple of
            // three, so "123456" becomes "123,456".
            if (i > start && (end - i) % 3 == 0) out.append(',');
            out.append(value.charAt(i));
        }
        return dot < 0 ? out.toString() : out.append(value, dot, value.length()).toString();
    }

    /** Asks the server for a quote and remembers it as the pending one. */
    public static void requestQuote(Screen screen, String itemId, boolean buy, int qty) {
        // The id is taken before pendingQuote is replaced, so any reply still in flight for an
        // earlier request no longer matches.
        long id = ++nextQuoteId;
        pendingQuote = new PendingQuote(id, screen, itemId, buy);
        // qty comes from onKey: a positive count, or -1 for the sell-all binding.
        UtopiaNet.sendToServer(new MarketPackets.QuoteRequest(id, itemId, buy, qty));
    }

    public static void onQuote(MarketPackets.QuoteData quote) {
        PendingQuote pending = pendingQuote;
        // A reply must match the pending id, item and direction; unmatched replies are ignored and
        // leave the pending request in place.
        if (pending == null || pending.id() != quote.requestId()
                || !pending.itemId().equals(quote.itemId()) || pending.buy() != quote.buy()) {
            return;
        }
        // Cleared before the screen check, so a matching reply that arrives after a screen change
        // is consumed and discarded.
        pendingQuote = null;
        Minecraft mc = Minecraft.m_91087_();
        // Only the screen that made the request gets a dialog; otherwise the reply is dropped
        // without notice.
        if (mc.f_91080_ != pending.screen()) {
            return;
        }
        // An invalid quote or a negative version is reported through onTradeResult with zero
        // amounts, which shows a failure toast or goes to a receiver screen.
        if (!quote.valid() || quote.version() < 0) {
            onTradeResult(new MarketPackets.TradeResult(false, "utopia.market.quote.failed",
                    quote.buy(), 0, 0, 0));
            return;
        }
        // A sell quote worth nothing reports zero_total and puts minimumQty in the qty field,
        // which failure() then shows in place of the total.
        if (!quote.buy() && quote.total() <= 0) {
            onTradeResult(new MarketPackets.TradeResult(false,
                    "utopia.market.result.zero_total", false,
                    quote.minimumQty(), 0, 0));
            return;
        }
        // Container screens show the confirmation as an overlay instead of switching screens.
        if (pending.screen() instanceof AbstractContainerScreen) {
            // Confirm sends the trade through confirmHotkey; cancel only closes the overlay and
            // sends nothing.
            UtopiaButton confirm = new UtopiaButton(
                    0, 0, 70, 16, Component.m_237115_("utopia.button.confirm"),
                    () -> confirmHotkey(quote));
            UtopiaButton cancel = new UtopiaButton(
                    0, 0, 70, 16, Component.m_237115_("utopia.button.cancel"),
                    () -> hotkeyConfirmation = null);
            hotkeyConfirmation = new HotkeyConfirmation(pending.screen(), quote, confirm, cancel);
            return;
        }
        ItemStack item = new ItemStack(
                MarketAppScreen.item(quote.itemId()));
        List<Component> lines = List.of(
                Component.m_237110_("utopia.market.quote.item", item.m_41786_(),
                        MoneyText.grouped(quote.qty())),
                Component.m_237110_(quote.buy() ? "utopia.market.quote.buy_total"
                        : "utopia.market.quote.sell_total",
                        MoneyText.grouped(quote.total())),
                Component.m_237115_("utopia.market.quote.notice"));
        // Other screens get a full ConfirmScreen with the requesting screen as parent; the Trade
        // packet repeats the quoted version and total.
        mc.m_91152_(new ConfirmScreen(pending.screen(),
                Component.m_237115_(quote.buy() ? "utopia.market.quote.buy_title"
                        : "utopia.market.quote.sell_title"),
                lines, Component.m_237115_("utopia.button.confirm"),
                () -> UtopiaNet.sendToServer(new MarketPackets.Trade(
                        quote.itemId(), quote.buy(), quote.qty(), quote.version(), quote.total()))));
    }

    public static Component failure(MarketPackets.TradeResult r) {
        // For zero_total the argument is the quantity (the minimum set in onQuote); for every
        // other key it is the total.
        Object argument = r.key().equals("utopia.market.result.zero_total")
                ? MoneyText.grouped(r.qty())
                : MoneyText.grouped(r.total());
        return Component.m_237110_(r.key(), argument);
    }

    private static void confirmHotkey(MarketPackets.QuoteData quote) {
        // Cleared before sending, so the click and key handlers return early afterwards and the
        // same dialog cannot send a second trade.
        hotkeyConfirmation = null;
        UtopiaNet.sendToServer(new MarketPackets.Trade(
                quote.itemId(), quote.buy(), quote.qty(), quote.version(), quote.total()));
    }

    /** Draws the hotkey quote dialog over the container screen. */
    @SubscribeEvent
    public static void renderHotkeyConfirmation(ScreenEvent.Render.Post event) {
        HotkeyConfirmation confirmation = hotkeyConfirmation;
        if (confirmation == null) return;
        Screen screen = event.getScreen();
        // The event now fires for a different screen, so the overlay is dropped rather than
        // carried over.
        if (confirmation.screen() != screen) {
            hotkeyConfirmation = null;
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        Font font = Minecraft.m_91087_().f_91062_;
        // Width is at most 300, with 8 px kept on each side of narrow screens; e.g. a 200 px wide
        // screen gives w = 184 and x = 8, while height stays 102.
        int w = Math.min(screen.f_96543_ - 16, 300);
        int h = 102;
        int x = (screen.f_96543_ - w) / 2;
        int y = (screen.f_96544_ - h) / 2;
        // The whole screen is dimmed before the panel is drawn, so the container behind it reads
        // as inactive.
        graphics.m_280509_(0, 0, screen.f_96543_, screen.f_96544_, 0xA005080F);
        Panel.draw(graphics, x, y, w, h);
        MarketPackets.QuoteData quote = confirmation.quote();
        Panel.header(graphics, font,
                UtopiaText.title(quote.buy() ? "utopia.market.quote.buy_title"
                        : "utopia.market.quote.sell_title"), x, y, w);
        ItemStack item = new ItemStack(
                MarketAppScreen.item(quote.itemId()));
        // Three text rows sit at y + 42, 55 and 68 below the header; the notice row is clipped to
        // the panel width minus 24.
        graphics.m_280614_(font, UtopiaText.small(Component.m_237110_(
                "utopia.market.quote.item", item.m_41786_(),
                MoneyText.grouped(quote.qty()))), x + 12, y + 42, 0xFFE8ECF5, false);
        graphics.m_280614_(font, UtopiaText.small(Component.m_237110_(
                quote.buy() ? "utopia.market.quote.buy_total" : "utopia.market.quote.sell_total",
                MoneyText.grouped(quote.total()))), x + 12, y + 55, 0xFFF2C94C, false);
        graphics.m_280614_(font, UtopiaText.smallClipped(font,
                Component.m_237115_("utopia.market.quote.notice"), w - 24),
                x + 12, y + 68, 0xFF8A93A8, false);
        // Repositioned every frame so the buttons follow window resizes; cancel sits at the left
        // margin and confirm at w - 82 (70 px width plus 12 px margin), both 25 px above the
        // bottom edge.
        confirmation.cancel().m_252865_(x + 12);
        confirmation.cancel().m_253211_(y + h - 25);
        confirmation.confirm().m_252865_(x + w - 82);
        confirmation.confirm().m_253211_(y + h - 25);
        confirmation.cancel().m_88315_(graphics, event.getMouseX(), event.getMouseY(), event.getPartialTick());
        confirmation.confirm().m_88315_(graphics, event.getMouseX(), event.getMouseY(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void clickHotkeyConfirmation(ScreenEvent.MouseButtonPressed.Pre event) {
        HotkeyConfirmation confirmation = hotkeyConfirmation;
        if (confirmation == null || confirmation.screen() != event.getScreen()) return;
        // Every mouse press on that screen is cancelled, including other buttons, so no click
        // reaches the slots behind the overlay.
        event.setCanceled(true);
        if (event.getButton() != 0) return;
        // Both buttons get the press with its coordinates; which one reacts is up to UtopiaButton.
        confirmation.cancel().m_6375_(event.getMouseX(), event.getMouseY(), event.getButton());
        confirmation.confirm().m_6375_(event.getMouseX(), event.getMouseY(), event.getButton());
    }

    public static MarketPackets.PriceRow price(ItemStack stack) {
        if (stack.m_41619_() || stack.m_41782_())
            return null; // tagged stacks get no price
        // The lookup key is the item's registry key as a string, the same form as the itemId keys
        // of the cache.
        return prices.get(BuiltInRegistries.f_257033_
                .m_7981_(stack.m_41720_()).toString());
    }

    private static MutableComponent key(KeyMapping binding) {
        // Wraps the binding's label in brackets, e.g. "[" + label + "]".
        return Component.m_237113_("[").m_7220_(KeyLabels.of(binding)).m_130946_("]");
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        MarketPackets.PriceRow r = price(event.getItemStack());
        if (r == null) return;
        // set is the item's maximum stack size for the buy-set hint and count is the current stack
        // size for the sell-stack hint, the same quantities onKey sends.
        int set = event.getItemStack().m_41741_();
        int count = event.getItemStack().m_41613_();
        List<Component> tip = event.getToolTip();
        // The hints are added only while a container screen is open, since onKey handles hotkeys
        // only there.
        if (!(Minecraft.m_91087_().f_91080_ instanceof AbstractContainerScreen<?>))
            return;
        // A blank line separates the market hints from the existing tooltip.
        tip.add(Component.m_237119_());
        if (r.buyEnabled()) {
            tip.add(key(UtopiaKeys.MARKET_BUY_ONE)
                    .m_130940_(ChatFormatting.WHITE)
                    .m_7220_(Component.m_237110_("utopia.market.tip.buy_one", exact(r.buyExact()))
                            .m_130938_(style -> style.m_178520_(BUY_RGB))));
            tip.add(key(UtopiaKeys.MARKET_BUY_SET).m_130940_(ChatFormatting.WHITE)
                    .m_7220_(Component.m_237110_("utopia.market.tip.buy_set", set)
                            .m_130938_(style -> style.m_178520_(BUY_RGB))));
        }
        // The blank line between the buy and sell groups appears only when both are enabled.
        if (r.buyEnabled() && r.sellEnabled()) {
            tip.add(Component.m_237119_());
        }
        if (r.sellEnabled()) {
            tip.add(key(UtopiaKeys.MARKET_SELL_ONE)
                    .m_130940_(ChatFormatting.WHITE)
                    .m_7220_(Component.m_237110_("utopia.market.tip.sell_one", exact(r.sellExact()))
                            .m_130938_(style -> style.m_178520_(SELL_RGB))));
            tip.add(key(UtopiaKeys.MARKET_SELL_STACK).m_130940_(ChatFormatting.WHITE)
                    .m_7220_(Component.m_237110_("utopia.market.tip.sell_stack", count)
                            .m_130938_(style -> style.m_178520_(SELL_RGB))));
            tip.add(key(UtopiaKeys.MARKET_SELL_ALL).m_130940_(ChatFormatting.WHITE)
                    .m_7220_(Component.m_237115_("utopia.market.tip.sell_all")
                            .m_130938_(style -> style.m_178520_(SELL_RGB))));
        }
    }

    @SubscribeEvent
    public static void onKey(ScreenEvent.KeyPressed.Pre event) {
        HotkeyConfirmation confirmation = hotkeyConfirmation;
        // While the overlay is open on this screen every key is swallowed, so inventory keys
        // cannot act behind it.
        if (confirmation != null && confirmation.screen() == event.getScreen()) {
            event.setCanceled(true);
            // Key code 256 closes the dialog, 257 or 335 confirms it, and any other key is only
            // swallowed.
            if (event.getKeyCode() == 256) hotkeyConfirmation = null;
            else if (event.getKeyCode() == 257 || event.getKeyCode() == 335)
                confirmHotkey(confirmation.quote());
            return;
        }
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen))
            return;
        if (screen instanceof CreativeModeInventoryScreen) return;
        // While an EditBox on the screen has focus, keys are left to it for typing.
        if (screen.m_7222_() instanceof EditBox box && box.m_93696_())
            return;
        Slot slot = screen.getSlotUnderMouse();
        // Requires a slot under the cursor that passes m_6657_ and holds a stack with a cached
        // price.
        if (slot == null || !slot.m_6657_()) return;
        ItemStack stack = slot.m_7993_();
        MarketPackets.PriceRow r = price(stack);
        if (r == null) return;
        InputConstants.Key k =
                InputConstants.m_84827_(event.getKeyCode(), event.getScanCode());
        int mods = event.getModifiers();
        boolean buy = false;
        int qty = 0;
        // Checked from the most to the least specific binding; selling a stack
        // or a single item only works on the player's own inventory slots.
        if (matches(UtopiaKeys.MARKET_BUY_SET, k, mods)) {
            buy = true;
            qty = stack.m_41741_();
        } else if (matches(UtopiaKeys.MARKET_SELL_ALL, k, mods))
            qty = -1;
        else if (matches(UtopiaKeys.MARKET_BUY_ONE, k, mods)) {
            buy = true;
            qty = 1;
        }
        else if (matches(UtopiaKeys.MARKET_SELL_STACK, k, mods)
                && slot.f_40218_ instanceof Inventory)
            qty = stack.m_41613_();
        else if (matches(UtopiaKeys.MARKET_SELL_ONE, k, mods)
                && slot.f_40218_ instanceof Inventory)
            qty = 1;
        // Zero means no binding matched, or a sell-stack or sell-one key was pressed over a slot
        // outside the player's inventory; the key then passes through untouched.
        if (qty == 0) return;
        // Cancelled before the throttle check, so a throttled press is still swallowed.
        event.setCanceled(true);
        // At most one hotkey quote request every 250 ms.
        long now = System.currentTimeMillis();
        // Presses at 1000 and 1200 ms: the second is swallowed and lastTrade stays at 1000, so a
        // press at 1250 ms goes through.
        if (now - lastTrade < 250) return;
        lastTrade = now;
        requestQuote(screen, r.itemId(), buy, qty);
    }

    /** True when the key matches the binding and the held modifiers satisfy its modifier. */
    private static boolean matches(KeyMapping binding,
                                   InputConstants.Key key, int mods) {
        // The key must equal the binding's key exactly before modifiers are considered.
        if (!binding.getKey().equals(key)) return false;
        boolean shift = (mods & 1) != 0;
        boolean ctrl = (mods & 2) != 0 || (mods & 8) != 0; // control or super
        boolean alt = (mods & 4) != 0;
        // A modifier binding only needs its own modifier held, so a Shift binding also matches
        // Shift+Ctrl; the default case requires that none of shift, control/super or alt is held.
        return switch (binding.getKeyModifier()) {
            case SHIFT -> shift;
            case CONTROL -> ctrl;
            case ALT -> alt;
            default -> !shift && !ctrl && !alt;
        };
    }

    /**
     * Millisecond time of the last hotkey quote request; it starts at 0, so the first press always
     * passes the throttle.
     */
    private static long lastTrade;

    public static void onTradeResult(MarketPackets.TradeResult r) {
        Minecraft mc = Minecraft.m_91087_();
        // An open receiver screen handles the result itself.
        if (mc.f_91080_ instanceof ClientNet.DataReceiver) {
            ClientNet.deliver(r);
            return;
        }
        Component title = r.ok()
                ? Component.m_237110_(r.buy() ? "utopia.market.toast.bought"
                : "utopia.market.toast.sold", r.qty())
                : Component.m_237115_("utopia.market.toast.failed");
        Component body = r.ok()
                ? Component.m_237110_(r.buy() ? "utopia.market.toast.paid" : "utopia.market.toast.received",
                MoneyText.grouped(r.total()))
                : failure(r);
        // Only a successful buy with a positive tax gets the extra newbie line appended after the
        // paid amount.
        if (r.ok() && r.buy() && r.tax() > 0) {
            body = Component.m_237119_().m_7220_(body).m_7220_(Component.m_237110_(
                    "utopia.market.toast.newbie", MoneyText.grouped(r.tax())));
        }
        mc.m_91300_().m_94922_(new UtopiaToast(
                title, body, new ItemStack(Items.f_42616_)));
        // Only the sound event and the first float depend on the outcome (1.2F for success, 1.0F
        // for failure); 0.6F is used in both cases.
        mc.m_91106_().m_120367_(SimpleSoundInstance
                .m_119755_(r.ok() ? SoundEvents.f_11871_
                        : SoundEvents.f_12507_, r.ok() ? 1.2F : 1.0F, 0.6F));
    }
}
