package kr.zallenex.mod.menu;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** 플레이어 인벤 + 컨테이너 슬롯 빌드, shift-click 양방향 이동. */
public abstract class UtopiaMenu extends AbstractContainerMenu {
    protected int own;

    protected UtopiaMenu(MenuType<?> type, int id) { super(type, id); }

    /** 컨테이너 슬롯 한 줄 추가. */
    protected void addRow(Container c, int from, int count, int x, int y) {
        for (int i = 0; i < count; i++) m_38897_(slot(c, from + i, x + i * 18, y));
    }

    /** 서브클래스가 특수 Slot으로 override 가능. */
    protected Slot slot(Container c, int index, int x, int y) {
        return new Slot(c, index, x, y);
    }

    /** 하단 플레이어 인벤 3x9 + 핫바 9. 반드시 컨테이너 슬롯 추가 후 호출. */
    protected void addPlayerInventory(Inventory inv, int x, int y) {
        // own is the number of container slots added so far. Indices below it are the container
        // and indices from it up are the player's, so container slots must already be in place.
        this.own = this.f_38839_.size();
        for (int r = 0; r < 3; r++)
            for (int col = 0; col < 9; col++)
                m_38897_(new Slot(inv, col + r * 9 + 9, x + col * 18, y + r * 18));
        // Hotbar indices 0 to 8 sit 58 px below the top row: 54 px for the three rows plus a 4 px
        // gap.
        for (int col = 0; col < 9; col++)
            m_38897_(new Slot(inv, col, x + col * 18, y + 58));
    }

    /** shift-click 인벤->컨테이너 이동 대상 슬롯 index 상한. 기본값은 컨테이너 슬롯 전체. */
    protected int quickTargetEnd() {
        return this.own;
    }

    public int ownSlots() { return own; }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot s = this.f_38839_.get(index);
        if (!s.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = s.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index < this.own) {            // container -> 인벤
            if (!s.m_8010_(player)) return ItemStack.f_41583_;
            // From the container, the stack goes into the player range, filling from the last slot
            // backwards.
            if (!this.m_38903_(stack, this.own, this.f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (!this.m_38903_(stack, 0, this.quickTargetEnd(), false)) {
            return ItemStack.f_41583_;
        }
        // Returning the copy tells the caller something moved. An empty result ends shift-click.
        if (stack.m_41619_()) s.m_269060_(ItemStack.f_41583_); else s.m_6654_();
        return copy;
    }
}
