/*
 * Holds a shop's state: owner, buy/sell mode, unit price, the traded item template and a 27-slot
 * stock container. Only stacks matching the template (count ignored) may be placed in stock, and
 * count, space and take all filter by that match. Every container change calls sync, which marks
 * the entity dirty and sends a block update. The update tag carries the view fields plus a count
 * computed on the server; clients never receive stock contents, so they read that count into
 * clientCount.
 */
package kr.zallenex.mod.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 상점 상태. 설정 필드와 stock(진열장 27칸)을 NBT로 저장하고,
 * 설정 필드와 보관 수량은 클라이언트에 동기화한다.
 */
public class ShopBlockEntity extends BlockEntity {

    public static final int SIZE = 27;            // 3줄 진열장

    UUID owner;          // null = 무주인
    String ownerName = "";
    boolean buying;      // 매입 상점 여부
    long price;          // 1개당 가격
    ItemStack template = ItemStack.f_41583_;   // 거래 아이템(수량 무시)
    boolean busy;        // 거래 처리 중 여부

    /**
     * Set on the client from the Count entry of the update tag and returned by count() there; the
     * server never reads it.
     */
    private int clientCount;   // 클라이언트에서 쓰는 count() 동기화 값

    public final SimpleContainer stock = new SimpleContainer(SIZE) {
        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            // An empty template means no item is configured, so nothing may be placed; otherwise
            // item and tags must match the template.
            return !template.m_41619_() && ItemStack.m_150942_(stack, template);
        }

        @Override
        public void m_6596_() {
            super.m_6596_();
            // Every slot change, including those made by take and insert, passes through here, so
            // the count shown on clients stays current.
            sync();
        }
    };

    public ShopBlockEntity(BlockPos pos, BlockState state) {
        super(UtopiaBlocks.SHOP_BE.get(), pos, state);
    }

    public UUID owner() { return owner; }
    public String ownerName() { return ownerName; }
    public boolean buying() { return buying; }
    public long price() { return price; }
    public ItemStack template() { return template; }
    public boolean isOwner(UUID uuid) { return owner != null && owner.equals(uuid); }

    /** 현재 보관 수량 */
    public int count() {
        // Clients do not have the stock contents, so they answer from the synced value.
        if (f_58857_ != null && f_58857_.m_5776_()) return clientCount;
        int n = 0;
        for (int i = 0; i < SIZE; i++) {
            ItemStack s = stock.m_8020_(i);
            // Non-matching stacks are not counted; matching slots of 64 and 10 give 74.
            if (!template.m_41619_() && ItemStack.m_150942_(s, template)) n += s.m_41613_();
        }
        return n;
    }

    /** 추가로 더 받을 수 있는 개수 */
    public int space() {
        // Without a template nothing can be accepted, so the answer is 0.
        if (template.m_41619_()) return 0;
        int n = 0;
        int max = template.m_41741_();
        for (int i = 0; i < SIZE; i++) {
            ItemStack s = stock.m_8020_(i);
            // An empty slot adds a full stack of the template's max size, a matching slot adds its
            // remainder, and other slots add nothing; 26 empty slots plus one slot with 40 of a
            // 64-stack item give 26×64+24 = 1688.
            if (s.m_41619_()) n += max;
            else if (ItemStack.m_150942_(s, template)) n += max - s.m_41613_();
        }
        return n;
    }

    /** 뒤쪽 칸부터 qty개까지 빼낸다. 부족하면 있는 만큼만 돌려준다 */
    public List<ItemStack> take(int qty) {
        List<ItemStack> out = new ArrayList<>();
        // Walks from slot 26 down to 0 and stops once qty reaches 0, so a qty of 0 or less returns
        // an empty list; non-matching stacks are skipped.
        for (int i = SIZE - 1; i >= 0 && qty > 0; i--) {
            ItemStack s = stock.m_8020_(i);
            if (s.m_41619_() || !ItemStack.m_150942_(s, template)) continue;
            // With qty 100, 64 in slot 26 and 50 in slot 25, this removes 64 and then 36,
            // returning two stacks; each removal goes through the container, so sync fires.
            int n = Math.min(qty, s.m_41613_());
            out.add(stock.m_7407_(i, n));
            qty -= n;
        }
        return out;
    }

    /** 넣는다 — 들어가지 않은 나머지를 돌려준다 */
    public List<ItemStack> insert(List<ItemStack> items) {
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack s : items) {
            // Each stack is copied, so the caller's stacks are not changed; the container's add
            // places what it can and returns the part that did not fit.
            ItemStack rest = stock.m_19173_(s.m_41777_());
            if (!rest.m_41619_()) left.add(rest);
        }
        return left;
    }

    public void sync() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            // Flag 3 notifies neighbours and sends the change to clients; giving the same state as
            // old and new only triggers the block-entity update packet.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    // ── 저장 ─────────────────────────────────────────────────

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        writeView(tag);
        // Stock is written only in the saved tag and not in the update tag, so sync never sends
        // slot contents.
        tag.m_128365_("Stock", stock.m_7927_());
    }

    /** 외부 표시용 필드 (동기화 패킷에도 실린다) */
    private void writeView(CompoundTag tag) {
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128359_("OwnerName", ownerName);
        tag.m_128379_("Buying", buying);
        tag.m_128356_("Price", price);
        tag.m_128365_("Template", template.m_41739_(new CompoundTag()));
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing Owner means ownerless; the other fields fall back to an empty string, false, 0
        // and an empty stack when absent.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        ownerName = tag.m_128461_("OwnerName");
        buying = tag.m_128471_("Buying");
        price = tag.m_128454_("Price");
        template = ItemStack.m_41712_(tag.m_128469_("Template"));
        // Guarded because the client update tag carries no Stock; a tag without it leaves the
        // container untouched.
        if (tag.m_128441_("Stock")) stock.m_7797_(tag.m_128437_("Stock", 10));
        clientCount = tag.m_128451_("Count");
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag t = super.m_5995_();
        writeView(t);
        // Count is computed from the server's stock and sent as one number in place of the slots.
        t.m_128405_("Count", count());
        return t;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The packet is built from the update tag, so it carries the same view fields and count.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
