/*
 * Lists placed holograms, showing each one's name, location and a first-line snippet, with an edit
 * button per visible row. init requests the list from the server whenever none is stored, and
 * receive() stores the reply, clamps the scroll and rebuilds. Opening the editor clears the stored
 * list, so returning here sends a fresh request. Scrolling moves the window of rows one at a time.
 */
package kr.zallenex.mod.client.admin;

import java.util.List;

import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.display.DisplayText;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.DisplayPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The hologram browser: every placed hologram with a snippet of its first line, so you can
 * find and edit one. Each row opens the hologram in the editor.
 */
public final class HologramListScreen extends Screen implements ClientNet.DataReceiver {

    private static final int PAD = 12;
    private static final int ROW = 20;

    private final Screen parent;
    /**
     * Null until a HoloList arrives, and reset to null when an edit button opens the editor.
     */
    private List<DisplayPackets.Holo> list;
    private int scroll;

    private int px, py, pw, ph;
    private int visible;

    public HologramListScreen(Screen parent) {
        super(Component.m_237115_("utopia.holo.ui.list"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        pw = Panel.appWidth(this, Math.min(f_96543_ - 16, 320));
        ph = Panel.appHeight(this, Math.min(f_96544_ - 12, 230));
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        // Number of rows that fit between the how-to line and the back button, at least one. For
        // example, ph 230 gives (230 - 84) / 20 = 7.
        visible = Math.max(1, (ph - 42 - 28 - 14) / ROW);

        m_142416_(new UtopiaButton(px + PAD, py + ph - PAD - 16, 50, 16,
                Component.m_237115_("utopia.button.back"), this::m_7379_));

        if (list == null) {
            // Until the list arrives, only the back button is built, and render shows the loading
            // text.
            UtopiaNet.sendToServer(new DisplayPackets.HoloRequest());
            return;
        }

        int y = py + 42 + 14; // below the how-to line
        for (int i = 0; i < visible && scroll + i < list.size(); i++) {
            // Each button captures its own hologram and opens the editor with this screen as
            // parent, so closing the editor returns here and asks for the list as it now is.
            final DisplayPackets.Holo h = list.get(scroll + i);
            m_142416_(new UtopiaButton(px + pw - PAD - 40, y + i * ROW + 2, 40, 16,
                    Component.m_237115_("utopia.holo.ui.edit"),
                    () -> { list = null; f_96541_.m_91152_(HologramEditScreen.of(this, h)); }));
        }
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof DisplayPackets.HoloList l) {
            list = l.list();
            // Clamped to 0..size - visible. For example, 5 holograms with 7 visible rows gives
            // scroll 0.
            scroll = Math.max(0, Math.min(scroll, list.size() - visible));
            m_232761_();
        }
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (list != null && list.size() > visible) {
            // Each wheel event moves one row, and signum makes the step independent of the delta's
            // size.
            scroll = (int) Math.max(0, Math.min(list.size() - visible, scroll - Math.signum(delta)));
            m_232761_();
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, f_96547_, UtopiaText.title("utopia.holo.ui.list"), px, py, pw);

        // How-to, clipped to the column.
        Component how = UtopiaText.smallClipped(f_96547_,
                Component.m_237115_("utopia.holo.ui.how"), pw - PAD * 2);
        g.m_280614_(f_96547_, how, px + PAD, py + 42, 0xFF8A93A8, false);

        if (list == null) {
            g.m_280614_(f_96547_, UtopiaText.small("utopia.picker.loading"),
                    px + PAD, py + 42 + 16, 0xFF8A93A8, false);
        } else if (list.isEmpty()) {
            g.m_280614_(f_96547_, UtopiaText.small("utopia.holo.ui.empty"),
                    px + PAD, py + 42 + 16, 0xFF8A93A8, false);
        } else {
            int y = py + 42 + 14;
            for (int i = 0; i < visible && scroll + i < list.size(); i++) {
                DisplayPackets.Holo h = list.get(scroll + i);
                int ry = y + i * ROW;
                // A hologram with no lines gets an empty snippet.
                Component first = h.lines().isEmpty() ? Component.m_237119_()
                        : DisplayText.of(h.lines().get(0), null, null);
                // Clip the location line so it doesn't run under the Edit button.
                final int nameMax = pw - PAD * 2 - 46; // leave room for the Edit button
                g.m_280614_(f_96547_, Component.m_237113_(h.name()), px + PAD, ry + 2, 0xFFF2C94C, false);
                // The dimension id loses its "minecraft:" prefix and the coordinates are rounded.
                // For example, minecraft:overworld at 10.6, 64.2, -3.5 reads "overworld 11, 64,
                // -3", because Math.round rounds -3.5 up.
                g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_,
                        Component.m_237113_(h.dim().replace("minecraft:", "")
                                + " " + Math.round(h.x()) + ", " + Math.round(h.y()) + ", " + Math.round(h.z())
                                + " · ").m_7220_(first), nameMax),
                        px + PAD, ry + 12, 0xFF8A93A8, false);
            }
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        // The backdrop is drawn in render via ScreenBackdrop.
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
