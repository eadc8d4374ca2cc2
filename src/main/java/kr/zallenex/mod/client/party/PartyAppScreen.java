/*
 * Shows the player's party panel and turns each button press into a PartyPackets.Action sent to
 * the server. m_7856_ sizes the panel from the current PartyPackets.Data snapshot and adds the
 * widgets; m_88315_ draws text, heads and the invite scrollbar at matching coordinates; m_6050_
 * scrolls the invite list. Until a snapshot arrives there is only a back button and a loading
 * line, and a PartyPackets.Request is sent; receive then stores the snapshot and calls m_232761_.
 * Without a party the panel offers a name field, a create button and invites to accept; in a party
 * it lists members with leader tools and settings.
 */
package kr.zallenex.mod.client.party;

import java.util.List;
import java.util.UUID;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.ConfirmScreen;
import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.PickPlayerScreen;
import kr.zallenex.mod.client.ui.ScreenBackdrop;
import kr.zallenex.mod.client.ui.SkinHeads;
import kr.zallenex.mod.client.ui.UtopiaButton;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.client.ui.UtopiaTextField;
import kr.zallenex.mod.config.UtopiaClientConfig;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.PartyPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PartyAppScreen extends Screen implements ClientNet.DataReceiver {

    /**
     * Inner margin of the panel; ROW is the vertical step shared by invite rows, member rows and
     * the content-height math.
     */
    private static final int PAD = 12;
    private static final int ROW = 16;

    private final Screen parent;
    /**
     * Latest server snapshot; null until the first PartyPackets.Data is received, which switches
     * the screen out of its loading state.
     */
    private PartyPackets.Data data;
    private UtopiaTextField nameField;
    private Component message;
    private boolean messageOk;
    /**
     * Panel rectangle, recomputed on each m_7856_ and reused by m_88315_ and m_6050_ so drawing,
     * widgets and the scroll hit area line up.
     */
    private int px, py, pw, ph;
    /**
     * Distance from the content top to the first invite row, sized so the list starts below the
     * wrapped help text.
     */
    private int inviteOffset;
    /**
     * Index of the first invite shown; clamped in m_7856_ and m_6050_ to the range 0 to invites
     * minus visibleInvites.
     */
    private int inviteScroll;
    /**
     * Number of invite rows that fit above the bottom button row; only updated while the player
     * has no party, and read by drawing and scrolling.
     */
    private int visibleInvites;

    public PartyAppScreen(Screen parent) {
        super(Component.m_237115_("utopia.app.party"));
        this.parent = parent;
    }

    /**
     * Every action shares one packet shape; callers pass "", null or 0L for the fields their
     * action doesn't use.
     */
    private void act(String action, String name, UUID target, long partyId) {
        UtopiaNet.sendToServer(new PartyPackets.Action(action, name, target, partyId));
    }

    @Override
    protected void m_7856_() {
        pw = Panel.appWidth(this, Math.min(f_96543_ - 20, 280));
        // Counts how many lines the help text wraps to at the panel's inner width (at least 10
        // px), so the invite list can start below it.
        int helpLines = f_96547_.m_92923_(UtopiaText.small("utopia.party.app.none"),
                Math.max(10, pw - PAD * 2)).size();
        // Example: 2 help lines give 23 + 18 + 4 = 45.
        inviteOffset = 23 + helpLines * 9 + 4;
        // Content height per state: loading needs one row; in a party, 3 members give 14 + 48 + 26
        // + 16 + 4 = 108 (header, rows, two button rows); without a party the invite list reserves
        // at least one row for the empty-list line.
        int content = data == null ? ROW + 4
                : data.inParty()
                ? 14 + data.members().size() * ROW + 26 + ROW + 4
                : inviteOffset + Math.max(1, data.invites().size()) * ROW;
        ph = Panel.appHeight(this, Panel.fit(f_96544_, content));
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;
        m_142416_(new UtopiaButton(px + PAD, py + ph - PAD - 16, 60, 16,
                Component.m_237115_("utopia.button.back"), this::m_7379_));
        // With no snapshot only the back button exists; the request's reply arrives through
        // receive, and each layout pass while data is still null sends another request.
        if (data == null) {
            UtopiaNet.sendToServer(new PartyPackets.Request());
            return;
        }
        int y = py + PAD + 30;
        if (!data.inParty()) {
            // Keeps the typed party name, since m_7856_ runs again on each new snapshot or scroll
            // and creates a new field each time.
            String keep = nameField == null ? "" : nameField.m_94155_();
            nameField = new UtopiaTextField(f_96547_, px + PAD, y, pw - PAD * 2 - 80, 16)
                    .placeholder(Component.m_237115_("utopia.party.app.name"));
            nameField.m_94199_(16);
            nameField.m_94144_(keep);
            m_142416_(nameField);
            m_7522_(nameField);
            nameField.m_93692_(true);
            // The create label includes the formatted price only when the server reports a cost
            // above zero.
            m_142416_(new UtopiaButton(px + pw - PAD - 76, y, 76, 16,
                    data.createCost() > 0
                            ? Component.m_237110_("utopia.party.app.create_cost", MoneyText.grouped(data.createCost()))
                            : Component.m_237115_("utopia.party.app.create"),
                    () -> act("create", nameField.m_94155_(), null, 0L)));
            int iy = y + inviteOffset;
            // Rows that fit between the list top and the bottom button row with a 4 px gap;
            // example ph = 160 and inviteOffset 45 leave 160 - 32 - 87 = 41 px, so 2 rows.
            visibleInvites = Math.max(0, (py + ph - PAD - 16 - 4 - iy) / ROW);
            // Re-clamps the scroll when the invite list shrank or the panel got smaller, so the
            // shown window never runs past the end.
            inviteScroll = Math.min(inviteScroll, Math.max(0, data.invites().size() - visibleInvites));
            int end = Math.min(data.invites().size(), inviteScroll + visibleInvites);
            // Only visible invites get accept buttons, placed at the same row y that m_88315_ uses
            // for their text.
            for (int i = inviteScroll; i < end; i++) {
                PartyPackets.InviteRow inv = data.invites().get(i);
                m_142416_(new UtopiaButton(px + pw - PAD - 50, iy, 50, 14,
                        Component.m_237115_("utopia.party.app.accept"), () -> act("accept", "", null, inv.partyId())));
                iy += ROW;
            }
            return;
        }
        int my = y + 14;
        for (PartyPackets.Member m : data.members()) {
            // Kick buttons appear only when the viewer leads the party, and never on the leader's
            // own row.
            if (data.leader() && !m.leader()) {
                m_142416_(new UtopiaButton(px + pw - PAD - 40, my, 40, 13,
                        Component.m_237115_("utopia.party.app.kick"), () -> act("kick", "", m.uuid(), 0L)));
            }
            my += ROW;
        }
        // Two bottom button rows: by holds invite, chat and leave or disband; by + 20 holds land
        // sharing and the HUD controls, just above the back button.
        int by = py + ph - PAD - 16 - 40;
        m_142416_(new UtopiaButton(px + PAD, by + 20, 100, 16,
                Component.m_237115_(data.shareLand() ? "utopia.party.app.share_on" : "utopia.party.app.share_off"),
                () -> act("share", "", null, 0L)));
        m_142416_(new UtopiaButton(px + PAD + 104, by + 20, 70, 16,
                Component.m_237115_("utopia.party.app.hud"),
                () -> f_96541_.m_91152_(new PartyHudPlaceScreen(this))));
        // hudOn is read once per layout; the toggle writes its inverse, saves, and calls m_232761_
        // so a fresh button shows the new state.
        boolean hudOn = UtopiaClientConfig.CLIENT.partyHudEnabled.get();
        m_142416_(new UtopiaButton(px + PAD + 178, by + 20, 60, 16,
                Component.m_237115_(hudOn ? "utopia.party.app.hud_on" : "utopia.party.app.hud_off"), () -> {
                    UtopiaClientConfig.CLIENT.partyHudEnabled.set(!hudOn);
                    UtopiaClientConfig.CLIENT.partyHudEnabled.save();
                    m_232761_();
                }));
        int bx = px + PAD;
        // Only the leader gets an invite button; the following buttons shift left by its width
        // plus a 4 px gap when it is absent.
        if (data.leader()) {
            m_142416_(new UtopiaButton(bx, by, 64, 16,
                    Component.m_237115_("utopia.party.app.invite"),
                    () -> f_96541_.m_91152_(new PickPlayerScreen(this,
                            Component.m_237115_("utopia.party.app.invite_pick"), "noparty",
                            e -> act("invite", "", e.uuid(), 0L)))));
            bx += 68;
        }
        m_142416_(new UtopiaButton(bx, by, 84, 16,
                Component.m_237115_(data.partyChat() ? "utopia.party.app.chat_off" : "utopia.party.app.chat_on"),
                () -> act("chat", "", null, 0L)));
        bx += 88;
        // Leave or disband is not sent directly; the ConfirmScreen runs the action only when its
        // confirm button is used.
        m_142416_(new UtopiaButton(bx, by, 50, 16,
                Component.m_237115_(data.leader() ? "utopia.party.app.disband" : "utopia.party.app.leave"),
                () -> f_96541_.m_91152_(new ConfirmScreen(this,
                        Component.m_237115_(data.leader() ? "utopia.party.app.disband_q"
                                : "utopia.party.app.leave_q"),
                        List.of(Component.m_237115_(data.leader() ? "utopia.party.app.disband_warn"
                                : "utopia.party.app.leave_warn")),
                        Component.m_237115_("utopia.button.confirm"),
                        () -> act(data.leader() ? "disband" : "leave", "", null, 0L)))));
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof PartyPackets.Data d) {
            data = d;
            m_232761_();
        } else if (packet instanceof PartyPackets.Result r) {
            message = Component.m_237115_(r.key());
            messageOk = r.ok();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, f_96547_, UtopiaText.title("utopia.app.party"), px, py, pw);
        int y = py + PAD + 30;
        // Each branch mirrors the layout state of m_7856_, using the same y base of py + PAD + 30.
        if (data == null) {
            g.m_280614_(f_96547_, UtopiaText.ui("utopia.picker.loading"), px + PAD, y, 0xFF8A93A8, false);
        } else if (!data.inParty()) {
            UtopiaText.drawSmallWrapped(g, f_96547_, Component.m_237115_("utopia.party.app.none"),
                    px + PAD, y + 23, pw - PAD * 2, 0xFF8A93A8);
            int iy = y + inviteOffset;
            if (data.invites().isEmpty()) {
                g.m_280614_(f_96547_, UtopiaText.small("utopia.party.app.no_invites"), px + PAD, iy + 2, 0xFF8A93A8, false);
            }
            int end = Math.min(data.invites().size(), inviteScroll + visibleInvites);
            for (int i = inviteScroll; i < end; i++) {
                PartyPackets.InviteRow inv = data.invites().get(i);
                Component row = Component.m_237110_("utopia.party.app.invite_row", inv.name());
                g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, row, pw - PAD * 2 - 54),
                        px + PAD, iy + 2, 0xFFE8ECF5, false);
                iy += ROW;
            }
            // The scrollbar appears only when invites overflow; the divisor invites minus visible
            // is then at least 1. Example: 5 invites, 2 visible give a 32 px track, a 12 px thumb
            // (minimum 6), and at scroll 3 a thumb offset of 20 * 3 / 3 = 20, flush with the track
            // bottom.
            if (visibleInvites > 0 && data.invites().size() > visibleInvites) {
                int trackTop = y + inviteOffset;
                int trackHeight = visibleInvites * ROW;
                int thumbHeight = Math.max(6, trackHeight * visibleInvites / data.invites().size());
                int thumbTop = trackTop + (trackHeight - thumbHeight) * inviteScroll
                        / (data.invites().size() - visibleInvites);
                int x = px + pw - PAD + 4;
                g.m_280509_(x, trackTop, x + 2, trackTop + trackHeight, 0xFF2E3A5C);
                g.m_280509_(x, thumbTop, x + 2, thumbTop + thumbHeight, 0xFF8A93A8);
            }
        } else {
            Component head = UtopiaText.small("utopia.party.app.head", data.name(),
                    data.members().size(), MoneyText.grouped(data.balance()));
            g.m_280614_(f_96547_, UtopiaText.smallClipped(f_96547_, head, pw - PAD * 2), px + PAD, y, 0xFFE8ECF5, false);
            int my = y + 14;
            for (PartyPackets.Member m : data.members()) {
                // Each member row shows a 10 px head, a star and gold colour for the leader, and a
                // small green square on the head's corner when online.
                PlayerFaceRenderer.m_280354_(g, SkinHeads.location(m.uuid(), m.name(), m.skinValue(), m.skinSig()),
                        px + PAD, my + 2, 10);
                g.m_280614_(f_96547_, UtopiaText.ui(Component.m_237113_((m.leader() ? "★ " : "") + m.name())),
                        px + PAD + 14, my + 3, m.leader() ? 0xFFF2C94C : 0xFFE8ECF5, false);
                if (m.online()) {
                    g.m_280509_(px + PAD + 8, my + 9, px + PAD + 11, my + 12, 0xFF46A758);
                }
                my += ROW;
            }
        }
        // Centred in a 16 px band starting 66 px right of the panel edge, the back button's width
        // plus a gap; green for ok results, red otherwise.
        if (message != null) {
            UtopiaText.drawSmallCentered(g, f_96547_, message, px + PAD + 66,
                    py + ph - PAD - 16, 16, messageOk ? 0xFF46A758 : 0xFFE5484D);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Same list top as in m_7856_ and m_88315_; scrolling applies only over the visible invite
        // rows and only when the list overflows.
        int top = py + PAD + 30 + inviteOffset;
        if (data != null && !data.inParty() && data.invites().size() > visibleInvites && visibleInvites > 0
                && mouseX >= px + PAD && mouseX < px + pw && mouseY >= top && mouseY < top + visibleInvites * ROW) {
            // A positive delta moves one row toward the top, clamped to 0 and invites minus
            // visible; e.g. 5 invites, 2 visible give a maximum of 3.
            int next = Math.max(0, Math.min(data.invites().size() - visibleInvites, inviteScroll - (int) Math.signum(delta)));
            if (next != inviteScroll) {
                inviteScroll = next;
                m_232761_();
            }
            // The event is consumed even when already at an end, so it does not fall through to
            // the parent handling.
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_7379_() {
        // Closing returns to the screen this one was opened from instead of leaving the GUI.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
