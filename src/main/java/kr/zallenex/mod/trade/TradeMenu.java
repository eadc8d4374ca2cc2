package kr.zallenex.mod.trade;

import kr.zallenex.mod.menu.UtopiaMenu;
import kr.zallenex.mod.menu.UtopiaMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * 9칸짜리 3층 스택 거래 창.
 *  y34  내 제시 슬롯 (이동/회수 가능)
 *  y98  상대 제시 (읽기 전용 미러)
 *  y140 내 인벤토리/핫바
 */
public class TradeMenu extends UtopiaMenu {

    /**
     * Panel size, with the top edge of each of the three slot rows.
     */
    public static final int W = 196, H = 222;
    public static final int MINE_Y = 34, THEIRS_Y = 98, INV_Y = 140;
    public final String otherName;
    TradeSession session;

    /** 서버 — 두 호스트 컨테이너를 직접 붙인다. */
    public TradeMenu(int id, Inventory inv, Container mine, Container theirs, String otherName, TradeSession session) {
        super(UtopiaMenus.TRADE.get(), id);
        this.otherName = otherName;
        this.session = session;
        int x = 18;
        // My offer row is added first, so its nine slots come first in the menu; quickTargetEnd()
        // relies on this.
        addRow(mine, 0, 9, x, MINE_Y);
        for (int i = 0; i < 9; i++) {
            // 상대층: 집어넣기/교체 전부 차단
            m_38897_(new Slot(theirs, i, x + i * 18, THEIRS_Y) {
                @Override public boolean m_5857_(ItemStack s) { return false; }
                @Override public boolean m_8010_(Player p) { return false; }
            });
        }
        addPlayerInventory(inv, x, INV_Y);
    }

    /** 클라 — 더미 컨테이너 위에 상대 이름만 읽는다. */
    public TradeMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // On the client, both containers are empty placeholders and the session is null. The name
        // is capped at 32 characters, the same limit open() writes with.
        this(id, inv, new SimpleContainer(9), new SimpleContainer(9), buf.m_130136_(32), null);
    }

    /** 제시 층은 쓸 수 있는 시점에만 허용 — 정산 중/종료 후에는 잠긴다. */
    @Override protected Slot slot(Container c, int index, int x, int y) {
        return new Slot(c, index, x, y) {
            // With no session (the client) the slot always allows moves. On the server it locks as
            // soon as the state leaves OPEN.
            @Override public boolean m_5857_(ItemStack s) { return session == null || session.editable(); }
            @Override public boolean m_8010_(Player p) { return session == null || session.editable(); }
        };
    }

    @Override protected int quickTargetEnd() { return 9; } // shift-click → 내 제시 칸만

    @Override public boolean m_6875_(Player player) {
        // Once the session is CLOSED the menu stops being valid for either player.
        return session == null || !session.closed();
    }

    @Override public void m_6877_(Player player) {
        super.m_6877_(player);
        // Closing the window cancels the whole trade. cancel() does nothing unless the state is
        // OPEN, so closes during or after settlement have no effect.
        if (session != null) session.cancel(player, "utopia.trade.cancelled");
    }
}
