/*
 * Builds the owner's stock menu on both sides. The server constructor passes the real block entity
 * and its container. The client constructor reads only the position from the buffer and looks up
 * the container in its own level. Both lay out three rows of nine stock slots above the player
 * inventory, so slot indices match across sides.
 */
package kr.zallenex.mod.shop;

import kr.zallenex.mod.menu.UtopiaMenu;
import kr.zallenex.mod.menu.UtopiaMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/**
 * 상점 주인 전용 메뉴 — 3줄 재고 진열장 + 플레이어 인벤토리.
 */
public class ShopOwnerMenu extends UtopiaMenu {

    public static final int W = 196;
    public static final int H = 214;
    public static final int STOCK_Y = 60;          // 재고 첫 줄 y
    public static final int INV_Y = 132;           // 플레이어 인벤토리 시작 y

    public final BlockPos pos;
    final ShopBlockEntity be;                      // 서버 쪽에서만 설정된다

    /** 서버 쪽 생성자 */
    public ShopOwnerMenu(int id, Inventory inv, ShopBlockEntity be) {
        this(id, inv, be.m_58899_(), be, be.stock);
    }

    /** 클라이언트 쪽 생성자 — 버퍼에서 위치를 읽는다 */
    public ShopOwnerMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, buf.m_130135_(), null, null);
    }

    private ShopOwnerMenu(int id, Inventory inv, BlockPos pos, ShopBlockEntity be, SimpleContainer stock) {
        super(UtopiaMenus.SHOP.get(), id);
        this.pos = pos;
        this.be = be;
        SimpleContainer c = stock;
        if (c == null) {
            // On the client, uses the local block entity's stock if one is present, otherwise an
            // empty 27-slot container so the slot layout still matches the server's.
            c = inv.f_35978_.m_9236_().m_7702_(pos) instanceof ShopBlockEntity b
                    ? b.stock : new SimpleContainer(ShopBlockEntity.SIZE);
        }
        int x = 18;
        // Row r covers stock slots r*9 through r*9+8 with rows 18 pixels apart, so row 2 starts at
        // slot 18 at y 96.
        for (int r = 0; r < 3; r++) addRow(c, r * 9, 9, x, STOCK_Y + r * 18);
        addPlayerInventory(inv, x, INV_Y);
    }

    public ShopBlockEntity clientBe(Player p) {
        return p.m_9236_().m_7702_(pos) instanceof ShopBlockEntity b ? b : null;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The client copy is always valid; on the server the menu closes once the entity is
        // removed, the player is no longer owner, or the squared distance to the block's centre
        // exceeds 64, that is 8 blocks.
        if (be == null) return true;
        return !be.m_58901_()
                && be.isOwner(player.m_20148_())
                && player.m_20238_(pos.m_252807_()) <= 64.0;
    }
}
