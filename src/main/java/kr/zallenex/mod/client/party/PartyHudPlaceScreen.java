/*
 * Lets the player drag the party HUD box to a new position over a dimmed backdrop and store it in
 * the client config. m_7856_ loads the saved position and picks the preview rows: the live members
 * if any, otherwise two sample members. Mouse press inside the box starts a drag and records the
 * grab offset, drag events move the box clamped to the screen, release ends it, and m_88315_ draws
 * the box with PartyHud.draw plus a highlight outline. Only the save button writes the
 * coordinates; cancel and closing return to the parent unchanged.
 */
package kr.zallenex.mod.client.party;

import java.util.List;
import java.util.UUID;

import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.config.UtopiaClientConfig;
import kr.zallenex.mod.net.PartyHudPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PartyHudPlaceScreen extends Screen {

    private final Screen parent;
    private int x;
    private int y;
    private boolean dragging;
    private double grabX;
    private double grabY;
    /**
     * Rows shown in the preview; their count sets the box height used for hit testing, clamping
     * and the outline.
     */
    private List<PartyHudPacket.Member> sample;

    public PartyHudPlaceScreen(Screen parent) {
        super(Component.m_237115_("utopia.party.hud.place"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        x = UtopiaClientConfig.CLIENT.partyHudX.get();
        y = UtopiaClientConfig.CLIENT.partyHudY.get();
        // Falls back to two made-up members with fixed UUIDs so the box has a realistic size even
        // without party data.
        sample = PartyHud.members().isEmpty()
                ? List.of(
                new PartyHudPacket.Member(UUID.nameUUIDFromBytes("a".getBytes()), "파티원1", true, 16, 20),
                new PartyHudPacket.Member(UUID.nameUUIDFromBytes("b".getBytes()), "파티원2", true, 7, 20))
                : PartyHud.members();
        int by = f_96544_ - 28;
        m_142416_(new UtopiaButton(f_96543_ / 2 - 104, by, 66, 16,
                Component.m_237115_("utopia.party.hud.default"), () -> {
            x = 4;
            y = 4;
        }));
        m_142416_(new UtopiaButton(f_96543_ / 2 - 33, by, 66, 16,
                Component.m_237115_("utopia.party.hud.save"), () -> {
            UtopiaClientConfig.CLIENT.partyHudX.set(x);
            UtopiaClientConfig.CLIENT.partyHudY.set(y);
            UtopiaClientConfig.CLIENT.partyHudX.save();
            f_96541_.m_91152_(parent);
        }));
        m_142416_(new UtopiaButton(f_96543_ / 2 + 38, by, 66, 16,
                Component.m_237115_("utopia.button.cancel"), () -> f_96541_.m_91152_(parent)));
    }

    private boolean inside(double mx, double my) {
        // Hit test against the box's current preview rectangle, matching the size PartyHud.draw
        // uses for the sample.
        return mx >= x && mx < x + PartyHud.W && my >= y && my < y + PartyHud.height(sample.size());
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (button == 0 && inside(mx, my)) {
            dragging = true;
            // Stores the cursor's offset inside the box so the box does not jump to put its corner
            // under the cursor while dragging.
            grabX = mx - x;
            grabY = my - y;
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            // Keeps the box fully inside the screen, using the same bounds PartyHud.draw applies
            // when the HUD is shown.
            x = (int) Math.max(0, Math.min(f_96543_ - PartyHud.W, mx - grabX));
            y = (int) Math.max(0, Math.min(f_96544_ - PartyHud.height(sample.size()), my - grabY));
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Any button release ends a drag, even one started with another button.
        dragging = false;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x80000000);
        Component t = UtopiaText.ui("utopia.party.hud.place_hint");
        g.m_280614_(f_96547_, t, (f_96543_ - f_96547_.m_92852_(t)) / 2, f_96544_ - 44, 0xFFF2C94C, false);
        PartyHud.draw(g, f_96541_, sample, x, y);
        // The outline shows while hovering or during a drag, so it stays even if the cursor
        // outruns the box at a screen edge.
        if (inside(mouseX, mouseY) || dragging) {
            g.m_280637_(x - 1, y - 1, PartyHud.W + 2, PartyHud.height(sample.size()) + 2, 0xFFF2C94C);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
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
