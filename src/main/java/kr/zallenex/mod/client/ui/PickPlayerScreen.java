/*
 * Lets the user pick a player from a list the server sends. m_7856_ lays out a PlayerPicker, its
 * search field and a back button. It then fills the picker from cached data, or asks the server
 * for the list with filterId. receive stores an arriving Data packet and calls m_232761_, so the
 * layout is redone and the panel height follows the number of entries. Picking returns to parent
 * before calling onPick, and favourite toggles are sent straight to the server.
 */
package kr.zallenex.mod.client.ui;

import java.util.function.Consumer;

import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.PlayerListPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 플레이어 선택 화면 — PlayerPicker를 모달로 씌운다.
 * 고르면 부모 화면으로 돌아간 뒤 onPick을 부른다.
 * filterId: 서버에 목록을 요청할 때 함께 보내는 필터 종류.
 */
public class PickPlayerScreen extends Screen implements ClientNet.DataReceiver {

    private static final int PAD = 12;

    private final Screen parent;
    private final String filterId;
    private final Consumer<PlayerListPackets.Entry> onPick;

    private PlayerPicker picker;
    private PlayerListPackets.Data data;
    private int px, py, pw, ph;
    private String searchText = "";

    public PickPlayerScreen(Screen parent, Component title, String filterId,
                            Consumer<PlayerListPackets.Entry> onPick) {
        super(title);
        this.parent = parent;
        this.filterId = filterId;
        this.onPick = onPick;
    }

    @Override
    protected void m_7856_() {
        // 검색어는 다시 짜기(m_7856_)를 넘어 보존 — 목록 갱신으로 위젯이 새로 만들어져도 입력을 잃지 않게.
        searchText = picker == null ? "" : picker.search().m_94155_();
        pw = Math.min(f_96543_ - 20, 260);
        // Grid cells are 22 px. Example: pw = 260 gives (260-24)/22 = 10 columns.
        int cols = Math.max(1, (pw - PAD * 2) / 22);
        int count = data == null ? 0 : data.entries().size();
        // Rows range from 1 to 5. Example: 23 entries in 10 columns give 3 rows, so the content
        // height is 24+66 = 90, and the panel is min(f_96544_ - 16, 170).
        int gridRows = Math.max(1, Math.min(5, (count + cols - 1) / cols));
        ph = Panel.fit(f_96544_, 24 + gridRows * 22);
        px = (f_96543_ - pw) / 2;
        py = (f_96544_ - ph) / 2;

        // The picker takes what the header, footer and gap leave. Example: ph = 170 gives
        // 170-42-28-10 = 90.
        picker = new PlayerPicker(px + PAD, py + Panel.HEADER, pw - PAD * 2,
            ph - Panel.HEADER - Panel.FOOTER - Panel.GAP,
            e -> {
                // Returns to parent first, so anything onPick opens is not replaced.
                f_96541_.m_91152_(parent);
                onPick.accept(e);
            },
            uuid -> UtopiaNet.sendToServer(new PlayerListPackets.ToggleFavorite(uuid)));
        m_142416_(picker.search());
        m_142416_(picker);
        m_142416_(new UtopiaButton(px + PAD, py + ph - PAD - 16, 60, 16,
            Component.m_237115_("utopia.button.back"), this::m_7379_));

        // Restores the search text that was read from the previous picker before it was replaced.
        if (!searchText.isEmpty()) picker.search().m_94144_(searchText);
        // A request goes out only while no data is cached. After that, later layouts reuse the
        // stored list, and only receive brings a new one.
        if (data != null) picker.setEntries(data.entries()); else UtopiaNet.sendToServer(new PlayerListPackets.Request(filterId));
        // Puts keyboard focus on the search field, so typing filters right away.
        m_7522_(picker.search());
        picker.search().m_93692_(true);
    }

    @Override
    public void receive(Object packet) {
        if (packet instanceof PlayerListPackets.Data d) {
            data = d;   // 목록을 받으면 위젯을 다시 짜서 새 크기로 채운다.
            m_232761_();
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        ScreenBackdrop.draw(this, g);
        Panel.draw(g, px, py, pw, ph);
        Panel.header(g, f_96547_, UtopiaText.titleText(m_96636_()), px, py, pw);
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
