/*
 * Lists the trust entries of one claim and lets the player remove them or grant a level to a party
 * member. The parcel is looked up from the parent app screen by claim id each time it is needed,
 * so the list follows the parent's latest data. Map and mine packets are forwarded to the parent
 * and then trigger a widget rebuild, or the screen closes if the claim is gone. Adding takes two
 * steps: picking a player from the party list stores the choice, then one of three level buttons
 * sends the trust action and clears it. Server action results appear as a green or red message.
 */
package kr.zallenex.mod.client.land;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.PickPlayerScreen;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.LandPackets;
import kr.zallenex.mod.net.PlayerListPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 필지의 신뢰 권한(ACCESS/CONTAINER/BUILD)을 파티원에게 주고 뗀다.
 */
public class TrustScreen extends Screen implements ClientNet.DataReceiver {

    private static final int PAD = 12;

    private final LandAppScreen parent;
    /**
     * Key used to find this claim's parcel in the parent's data.
     */
    private final long claimId;
    /** 파티에서 골라 둔, 권한 수준 선택을 기다리는 대상. */
    private PlayerListPackets.Entry chosen;
    /**
     * Last action result text; messageOk picks green for success and red for failure.
     */
    private Component message;
    private boolean messageOk;
    private int px;
    private int py;
    private int pw;
    private int ph;

    TrustScreen(LandAppScreen parent, long claimId) {
        super(Component.m_237115_("utopia.land.trust.title"));
        this.parent = parent;
        this.claimId = claimId;
    }

    private LandPackets.Parcel parcel() {
        return parent.parcel(claimId);
    }

    private List<LandPackets.Trust> trusts() {
        LandPackets.Parcel p = parcel();
        // A missing claim yields an empty list, so init adds no remove buttons and render shows
        // the "none" text.
        return p == null ? List.of() : p.trusts();
    }

    private void set(UUID target, String level) {
        // The remove buttons send an empty level string through this same action.
        UtopiaNet.sendToServer(LandPackets.Action.trust(claimId, target, level));
    }

    @Override
    protected void m_7856_() {
        pw = Panel.appWidth(this, Math.min(this.f_96543_ - 20, 260));
        ph = Panel.appHeight(this, Math.min(this.f_96544_ - 20, 220));
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;

        // Rows start at listTop and step by 14, the same spacing render uses, so each remove
        // button lines up with its name.
        int y = listTop();
        for (LandPackets.Trust t : trusts()) {
            m_142416_(new UtopiaButton(px + pw - PAD - 40, y, 40, 12,
                    Component.m_237115_("utopia.land.trust.remove"), () -> set(t.uuid(), "")));
            y += 14;
        }

        // The level and add buttons sit 34 above the panel bottom, one row above the back button.
        int by = py + ph - PAD - 34;
        if (chosen == null) {
            m_142416_(new UtopiaButton(px + PAD, by, 100, 16,
                    Component.m_237115_("utopia.land.trust.add"),
                    () -> f_96541_.m_91152_(new PickPlayerScreen(
                            this, Component.m_237115_("utopia.land.trust.pick"), "party",
                            e -> { chosen = e; m_232761_(); }))));
        } else {
            // The first column is the level name sent to the server; the second is its button
            // label key.
            String[][] levels = {
                    {"ACCESS", "utopia.land.trust.access"},
                    {"CONTAINER", "utopia.land.trust.container"},
                    {"BUILD", "utopia.land.trust.build"}
            };
            for (int i = 0; i < levels.length; i++) {
                // Copied into a local so each button's lambda keeps the level for its own index.
                String lv = levels[i][0];
                // Buttons are 58 wide at 62 steps, leaving 4 between them. For example, i = 2
                // places the BUILD button at px + PAD + 124.
                m_142416_(new UtopiaButton(px + PAD + i * 62, by, 58, 16,
                        Component.m_237115_(levels[i][1]), () -> {
                    set(chosen.uuid(), lv);
                    // With the choice cleared, the rebuild shows the add button again.
                    chosen = null;
                    m_232761_();
                }));
            }
        }

        m_142416_(new UtopiaButton(px + PAD, py + ph - PAD - 16, 60, 16,
                Component.m_237115_("utopia.button.back"), this::m_7379_));
    }

    @Override
    public void receive(Object packet) {
        // 갱신 뒤 필지가 사라졌으면 앱 화면으로 돌아간다.
        if (packet instanceof LandPackets.MapData || packet instanceof LandPackets.MineData) {
            parent.receive(packet);
            // Checked after the parent has applied the packet, so a claim that was removed or lost
            // closes this screen.
            if (parcel() == null) {
                m_7379_();
                return;
            }
            // Rebuilds so the remove buttons match the updated trust list.
            m_232761_();
        } else if (packet instanceof LandPackets.ActionResult r) {
            parent.receive(packet);
            // On failure the server's key is used as the translation key, given one empty
            // argument.
            message = Component.m_237110_(r.ok() ? "utopia.land.trust.saved" : r.key(), "");
            messageOk = r.ok();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, this.f_96547_, UtopiaText.title("utopia.land.trust.title"), px, py, pw);

        LandPackets.Parcel p = parcel();
        if (p != null) {
            Component where = UtopiaText.smallClipped(this.f_96547_, Component.m_237110_("utopia.land.app.where",
                    LandText.label(p), LandText.range(p)), pw / 2 + 20);
            g.m_280614_(this.f_96547_, where,
                    px + pw - PAD - this.f_96547_.m_92852_(where), py + 12 + 4, 0xFF8A93A8, false);
        }

        UtopiaText.drawSmallWrapped(g, this.f_96547_, Component.m_237115_("utopia.land.trust.party_only"),
                px + PAD, py + 42 - 4, pw - PAD * 2, 0xFF8A93A8);

        int y = listTop();
        List<LandPackets.Trust> list = trusts();
        if (list.isEmpty()) {
            g.m_280614_(this.f_96547_, UtopiaText.small("utopia.land.trust.none"), px + PAD, y + 2, 0xFF8A93A8, false);
        }
        for (LandPackets.Trust t : list) {
            g.m_280614_(this.f_96547_, UtopiaText.ui(Component.m_237113_(t.name())), px + PAD, y + 2, 0xFFE8ECF5, false);
            // The label key comes from the lowercased level, so "BUILD" maps to
            // "utopia.land.trust.build", the same key as its button.
            g.m_280614_(this.f_96547_, UtopiaText.small("utopia.land.trust." + t.level().toLowerCase(Locale.ROOT)),
                    px + PAD + 100, y + 3, 0xFFF2C94C, false);
            y += 14;
        }

        // While a player is chosen, the level prompt takes the message line's place.
        if (chosen != null) {
            g.m_280614_(this.f_96547_, UtopiaText.small("utopia.land.trust.choose_level", chosen.name()),
                    px + PAD, py + ph - PAD - 46, 0xFFE8ECF5, false);
        } else if (message != null) {
            g.m_280614_(this.f_96547_, UtopiaText.smallClipped(this.f_96547_, message, pw - PAD * 2),
                    px + PAD, py + ph - PAD - 46, messageOk ? 0xFF46A758 : 0xFFE5484D, false);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private int listTop() {
        return py + 42 + 18;
    }

    @Override
    public void m_7379_() {
        // Returns to the app screen; any player chosen but not yet given a level is dropped with
        // this screen.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
