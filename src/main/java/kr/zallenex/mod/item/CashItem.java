/*
 * Defines a stackable cash item with a fixed face value. Each carried stack asks CashService to
 * recall the player's holdings on the server, and its tooltip shows the stack's total worth plus a
 * hint line.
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

public class CashItem extends Item {

    /**
     * Worth of one unit; the tooltip multiplies it by the stack's m_41613_() result.
     */
    public final long value;

    public CashItem(long value) {
        super(new Properties().m_41487_(64));
        this.value = value;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Once per second on the server, hand the carrier's cash over to the cash service.
        if (!level.m_5776_() && entity instanceof ServerPlayer sp && level.m_46467_() % 20L == 0L) {
            CashService.recall(sp);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        // The total is value times stack.m_41613_(), so a 1000 item whose m_41613_() returns 5
        // shows 5000, formatted by MoneyText.grouped.
        tip.add(Component.m_237110_("utopia.cash.value", MoneyText.grouped(value * stack.m_41613_())).m_130940_(ChatFormatting.GOLD));
        tip.add(Component.m_237115_("utopia.cash.legacy_hint").m_130940_(ChatFormatting.GRAY));
    }
}
