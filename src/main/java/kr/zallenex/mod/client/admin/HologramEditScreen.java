/*
 * Edits one hologram and keeps the server updated while the admin types. A screen from at() first
 * requests the hologram list. receive() then picks the hologram closest to the position, within 3
 * blocks and in the same dimension, or builds a new one with a unique name. A screen from of()
 * starts with data already fetched. Edits go into name, lines and pos, and each change calls
 * touch(), which starts a short countdown. tick() then sends an update packet. Save, delete and
 * close send their own HoloEdit packets. Each rebuild first copies the editor text into lines,
 * because the editors are recreated from that list.
 */
package kr.zallenex.mod.client.admin;

import java.util.ArrayList;
import java.util.List;

import kr.zallenex.core.display.Holograms;
import kr.zallenex.mod.client.ui.ConfirmScreen;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.RichTextField;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.StyleBar;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.display.DisplayText;
import kr.zallenex.mod.net.CashPackets;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.DisplayPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Edits one hologram: its name and each of its lines. Works on the hologram nearest a
 * position, or on a brand-new one when none is close. Only a new hologram's name can be
 * changed.
 */
public final class HologramEditScreen extends Screen implements ClientNet.DataReceiver {

    private static final int PAD = 12;
    private static final int LINE_H = 18;
    /**
     * Number of line editors shown at once. Other lines are reached by scrolling, with scroll kept
     * in 0..max(0, lines.size() - VISIBLE).
     */
    private static final int VISIBLE = 6;

    private final Screen parent;
    private final String dim;
    private Vec3 pos;
    /**
     * Set only by at(). While true, the screen shows just a back button and waits for a HoloList
     * before it knows which hologram it edits.
     */
    private boolean loading;
    /** {@code true} while the hologram has not been saved yet. */
    private boolean isNew;

    private String name = "";
    private final List<String> lines = new ArrayList<>();
    private final List<RichTextField> fields = new ArrayList<>();
    private UtopiaTextField nameField;
    /** The line editor focused most recently — the style buttons act on it. */
    private RichTextField lastField;
    private int scroll;
    /**
     * -1 means no update is pending. touch() sets it to 4, and tick() counts it down and sends an
     * update on the tick it drops below zero.
     */
    private int dirtyTicks = -1;
    /**
     * changed and saved together drive the unsaved notice and decide whether closing sends a final
     * update.
     */
    private boolean changed;
    private boolean saved;
    private Component message;

    private int px, py, pw, ph;

    /** Edits the existing hologram nearest {@code pos} once the list arrives, or starts a new one. */
    public static HologramEditScreen at(String dim, Vec3 pos) {
        HologramEditScreen screen = new HologramEditScreen(null, dim, pos);
        screen.loading = true;
        return screen;
    }

    /** Opens an already-fetched hologram — used by the list screen's edit button. */
    public static HologramEditScreen of(Screen parent, DisplayPackets.Holo h) {
        HologramEditScreen screen = new HologramEditScreen(parent, h.dim(), new Vec3(h.x(), h.y(), h.z()));
        screen.name = h.name();
        screen.lines.addAll(h.lines());
        return screen;
    }

    private HologramEditScreen(Screen parent, String dim, Vec3 pos) {
        super(Component.m_237115_("utopia.holo.ui.title"));
        this.parent = parent;
        this.dim = dim;
        this.pos = pos;
    }

    @Override
    protected void m_7856_() {
        // The editors are about to be discarded, so their text is copied into lines first;
        // otherwise recent typing would be lost.
        syncFromFields();
        // The style bar's target moves to the new editor of the same line, or to the first one.
        String lastLine = lastField == null ? null : lastField.m_6035_().getString();
        lastField = null;
        fields.clear();
        pw = Panel.appWidth(this, Math.min(f_96543_ - 16, 360));
        ph = Panel.appHeight(this, Math.min(f_96544_ - 12, 250));
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
        final int x = px + PAD;
        int y = py + 42;

        // While loading, each init, including one after a resize, sends a list request and builds
        // only the back button. receive() rebuilds the screen once the list arrives.
        if (loading) {
            UtopiaNet.sendToServer(new DisplayPackets.HoloRequest());
            m_142416_(new UtopiaButton(px + PAD, py + ph - PAD - 16, 50, 16, Component.m_237115_("utopia.button.back"), this::m_7379_));
            return;
        }

        nameField = m_142416_(new UtopiaTextField(f_96547_, x + 34, y, 110, 14));
        nameField.m_94199_(32);
        nameField.m_94144_(name);
        nameField.m_94186_(isNew); // an existing hologram's name is fixed
        // holo() is called before name is replaced, so the packet carries the previous name
        // together with the current position and lines.
        nameField.m_94151_(v -> {
            if (isNew && !v.equals(name)) {
                UtopiaNet.sendToServer(new DisplayPackets.HoloEdit(2, holo()));
                name = v;
                touch();
            }
        });
        m_142416_(new UtopiaButton(px + pw - PAD - 92, y - 1, 92, 16,
                Component.m_237115_("utopia.holo.ui.move_here"), () -> {
            if (f_96541_.f_91074_ != null) {
                // Moves the hologram to the player's position raised by eye height plus half a
                // block.
                pos = f_96541_.f_91074_.m_20182_().m_82520_(0.0, f_96541_.f_91074_.m_20192_() + 0.5, 0.0);
                touch();
            }
        }));
        y += 20;

        StyleBar.add(this::m_142416_, x, y, () -> lastField, this::touch); // style buttons act on lastField
        y += 14;

        // Line editors + delete buttons for the visible slice.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, lines.size() - VISIBLE)));
        for (int i = 0; i < VISIBLE && scroll + i < lines.size(); i++) {
            final int idx = scroll + i;
            int ly = y + i * LINE_H;
            RichTextField f = m_142416_(new RichTextField(f_96547_, x + 16, ly, pw - PAD * 2 - 16 - 20, 16));
            f.m_94144_(lines.get(idx));
            f.m_94151_(v -> {
                // The idx bound skips a callback that fires after lines has shrunk below this
                // editor's index.
                if (idx < lines.size() && !v.equals(lines.get(idx))) {
                    lines.set(idx, v);
                    touch();
                }
            });
            // The editor's message stores its zero-based line index as text. syncFromFields() and
            // the style-target restore in init read it back.
            f.m_93666_(Component.m_237113_(String.valueOf(idx)));
            fields.add(f);
            m_142416_(new UtopiaButton(px + pw - PAD - 16, ly, 16, 16, Component.m_237113_("×"), () -> {
                // Edits are synced before the removal because removing shifts every later index,
                // and the rebuild recreates the editors from lines.
                syncFromFields();
                if (idx < lines.size()) {
                    lines.remove(idx);
                    fields.clear();
                    touch();
                    m_232761_();
                }
            }));
        }

        int by = py + ph - PAD - 16;
        m_142416_(new UtopiaButton(px + PAD, by, 50, 16, Component.m_237115_("utopia.button.back"), this::m_7379_));
        m_142416_(new UtopiaButton(px + PAD + 54, by, 56, 16, Component.m_237115_("utopia.holo.ui.add_line"), () -> {
            syncFromFields();
            lines.add("");
            // Jumps the view to the end so the new empty line is visible. For example, 7 lines
            // gives scroll 1.
            scroll = Math.max(0, lines.size() - VISIBLE);
            touch();
            m_232761_();
        }));
        if (!isNew) {
            m_142416_(new UtopiaButton(px + PAD + 114, by, 50, 16,
                    Component.m_237115_("utopia.holo.ui.delete"), () ->
                            f_96541_.m_91152_(new ConfirmScreen(this,
                                    Component.m_237115_("utopia.holo.ui.delete"),
                                    List.of(Component.m_237110_("utopia.holo.ui.delete_confirm", name)),
                                    Component.m_237115_("utopia.holo.ui.delete"), () -> {
                                // Sent only after confirmation. The screen then switches straight
                                // to parent instead of going through close, so no extra update
                                // follows.
                                UtopiaNet.sendToServer(new DisplayPackets.HoloEdit(3, holo()));
                                saved = true;
                                f_96541_.m_91152_(parent);
                            }))));
        }
        m_142416_(new UtopiaButton(px + pw - PAD - 60, by, 60, 16,
                Component.m_237115_("utopia.holo.ui.save"), () -> {
            syncFromFields();
            // An invalid name blocks the save and shows a message, and the edits stay in place.
            if (!Holograms.validName(name)) {
                message = Component.m_237115_("utopia.holo.bad");
                return;
            }
            UtopiaNet.sendToServer(new DisplayPackets.HoloEdit(1, holo()));
            saved = true;
            changed = false;
            // After a save the hologram counts as existing, so the rebuild locks the name field
            // and adds the delete button.
            isNew = false;
            m_232761_();
        }));
        // lastLine holds the previous target's index text, so this picks the new editor for the
        // same line, if it is still visible.
        for (RichTextField f : fields) if (f.m_6035_().getString().equals(lastLine)) lastField = f;
        if (lastField == null && !fields.isEmpty()) lastField = fields.get(0); // seed the style bar's target
    }

    /** Pulls the live editor contents into {@link #lines} before a rebuild or save. */
    private void syncFromFields() {
        for (RichTextField f : fields) {
            // This parse relies on init having set each editor's message to its line index.
            // Indices past the end of lines are skipped.
            int idx = Integer.parseInt(f.m_6035_().getString());
            if (idx < lines.size()) lines.set(idx, f.m_94155_());
        }
    }

    private DisplayPackets.Holo holo() {
        // List.copyOf gives the packet its own immutable snapshot of the lines.
        return new DisplayPackets.Holo(name, dim, pos.f_82479_, pos.f_82480_, pos.f_82481_, List.copyOf(lines));
    }

    private void touch() {
        changed = true;
        saved = false;
        dirtyTicks = 4; // send an update shortly after the last edit
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Example: touch() sets 4, the counter reaches -1 on the fifth tick after the last edit,
        // and only then is a code-0 update sent, and only if the name is valid. Each further edit
        // restarts the count.
        if (dirtyTicks >= 0 && --dirtyTicks < 0 && Holograms.validName(name)) {
            UtopiaNet.sendToServer(new DisplayPackets.HoloEdit(0, holo()));
        }
    }

    @Override
    public void m_7522_(GuiEventListener l) {
        super.m_7522_(l);
        if (l instanceof RichTextField f) lastField = f; // the focused editor becomes the style bar's target
    }

    @Override
    public void receive(Object packet) {
        // Only the first list after at() is used. Later lists, and any list that reaches a screen
        // opened with of(), are ignored.
        if (packet instanceof DisplayPackets.HoloList list && loading) {
            loading = false;
            // Find the nearest hologram in this dimension.
            DisplayPackets.Holo best = null;
            // This is compared against squared distances, so a match must be strictly closer than
            // 3 blocks.
            double bestD = 3 * 3; // within 3 blocks
            for (DisplayPackets.Holo h : list.list()) {
                double d = pos.m_82531_(h.x(), h.y(), h.z());
                if (h.dim().equals(dim) && d < bestD) {
                    best = h;
                    bestD = d;
                }
            }
            if (best == null) {
                isNew = true;
                // Pick a name no other hologram uses.
                int n = list.list().size() + 1;
                String cand = "안내" + n;
                while (true) {
                    boolean clash = false;
                    for (DisplayPackets.Holo h : list.list()) {
                        if (h.name().equals(cand)) { clash = true; break; }
                    }
                    if (!clash) break;
                    cand = "안내" + (n++);
                }
                name = cand;
                // A new hologram starts with two default lines and is marked dirty, so the tick
                // countdown sends it once the name passes validation.
                lines.add("&6&l새 안내");
                lines.add("&f여기에 글을 쓰세요");
                touch();
            } else {
                name = best.name();
                // The position snaps to the found hologram, so later packets carry its exact
                // coordinates.
                pos = new Vec3(best.x(), best.y(), best.z());
                lines.addAll(best.lines());
            }
            m_232761_();
        } else if (packet instanceof CashPackets.Result r) {
            // Result packets only set the status text shown at the bottom of the panel.
            message = Component.m_237115_(r.key());
        }
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Syncs first because the rebuild replaces the editors. Each wheel event moves one line,
        // whatever the delta's size.
        if (lines.size() > VISIBLE) {
            syncFromFields();
            scroll = (int) Math.max(0, Math.min(lines.size() - VISIBLE, scroll - Math.signum(delta)));
            m_232761_();
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, f_96547_, UtopiaText.title(isNew ? "utopia.holo.ui.new" : "utopia.holo.ui.title"), px, py, pw);

        if (loading) {
            g.m_280614_(f_96547_, UtopiaText.small("utopia.picker.loading"), px + PAD, py + 42 + 4, 0xFF8A93A8, false);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        int y = py + 42;
        UtopiaText.drawSmallCentered(g, f_96547_, Component.m_237115_("utopia.holo.ui.name"), px + PAD, y, 14, 0xFF8A93A8);
        UtopiaText.drawSmallCentered(g, f_96547_, Component.m_237113_(
                String.format("%.1f, %.1f, %.1f", pos.f_82479_, pos.f_82480_, pos.f_82481_)), px + PAD + 150, y, 14, 0xFF8A93A8);

        // Row numbers in the left margin.
        final int ly = y + 34;
        // Row labels are one-based (scroll + i + 1), while editor messages hold zero-based
        // indices.
        for (int i = 0; i < VISIBLE && scroll + i < lines.size(); i++) {
            UtopiaText.drawSmallCentered(g, f_96547_, Component.m_237113_(String.valueOf(scroll + i + 1)),
                    px + PAD + 2, ly + i * LINE_H, 16, 0xFF8A93A8);
        }

        // Live preview of the styled lines.
        final int prevTop = ly + VISIBLE * LINE_H + 2;
        final int prevBot = py + ph - PAD - 20;
        g.m_280509_(px + PAD, prevTop, px + pw - PAD, prevBot, 0x80000000);
        UtopiaText.drawSmallCentered(g, f_96547_, Component.m_237115_("utopia.holo.ui.preview"), px + PAD + 3, prevTop, 10, 0xFF8A93A8);
        int cy = prevTop + 11;
        for (String line : lines) {
            // The preview starts from the first line whatever the scroll, and stops when the next
            // 10-pixel row would pass prevBot.
            if (cy + 9 > prevBot) break;
            Component c = DisplayText.of(line, null, null);
            g.m_280653_(f_96547_, c, px + pw / 2, cy, 0xFFFFFFFF);
            cy += 10;
        }

        // A message takes precedence over the unsaved notice. Both are right-aligned to end 64
        // pixels inside the panel's padding, left of the save button.
        if (message != null) {
            Component m = UtopiaText.small(message);
            g.m_280614_(f_96547_, m, px + pw - PAD - 64 - f_96547_.m_92852_(m), py + ph - PAD - 12, 0xFFF2C94C, false);
        } else if (changed && !saved) {
            Component m = UtopiaText.small("utopia.holo.ui.unsaved");
            g.m_280614_(f_96547_, m, px + pw - PAD - 64 - f_96547_.m_92852_(m), py + ph - PAD - 12, 0xFF8A93A8, false);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        // The backdrop is drawn in render via ScreenBackdrop.
    }

    @Override
    public void m_7379_() {
        // Closing with unsaved edits sends one final code-2 update. Nothing is sent while still
        // loading.
        if (!loading && changed && !saved) {
            UtopiaNet.sendToServer(new DisplayPackets.HoloEdit(2, holo()));
        }
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
