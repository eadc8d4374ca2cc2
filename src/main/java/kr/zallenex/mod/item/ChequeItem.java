/*
 * Defines a single-unit cheque item whose amount and issuer live in the stack's tag. create builds
 * a stack with those tag keys, the tooltip reads them back, and carrying one triggers the same
 * periodic CashService.recall call that cash items make.
 */
package kr.zallenex.mod.item;

import java.util.List;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.cash.CashService;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class ChequeItem extends Item {

    public ChequeItem() {
        super(new Properties().m_41487_(1));
    }

    /**
     * Writes ChequeId, Amount and Issuer into the tag from m_41784_; the Amount and Issuer key
     * strings must match the ones the tooltip reads. UtopiaItems.CHEQUE has to be registered
     * before this runs, since its get() is called here.
     */
    public static ItemStack create(String id, long amount, String issuer) {
        ItemStack s = new ItemStack(UtopiaItems.CHEQUE.get());
        s.m_41784_().m_128359_("ChequeId", id);
        s.m_41784_().m_128356_("Amount", amount);
        s.m_41784_().m_128359_("Issuer", issuer);
        return s;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Once per second on the server, hand the carrier's cheques over to the cash service.
        if (!level.m_5776_() && entity instanceof ServerPlayer sp && level.m_46467_() % 20L == 0L) {
            CashService.recall(sp);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        // A stack without a tag skips the amount and issuer lines and shows only the hint line.
        if (stack.m_41782_()) {
            tip.add(Component.m_237110_("utopia.cash.value", MoneyText.grouped(stack.m_41783_().m_128454_("Amount"))).m_130940_(ChatFormatting.GOLD));
            tip.add(Component.m_237110_("utopia.cash.issuer", stack.m_41783_().m_128461_("Issuer")).m_130940_(ChatFormatting.GRAY));
        }
        tip.add(Component.m_237115_("utopia.cash.legacy_hint").m_130940_(ChatFormatting.GRAY));
    }
}
