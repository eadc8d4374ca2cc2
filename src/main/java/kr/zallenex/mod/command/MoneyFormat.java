/*
 * Renders an amount as a gold grouped number and, for large amounts, appends MoneyText.korean in
 * gray parentheses.
 */
package kr.zallenex.mod.command;

import kr.zallenex.core.money.MoneyText;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** 금액을 금색으로 보이고, 10000 이상이면 한글 표기를 덧붙인다. */
final class MoneyFormat {

    private MoneyFormat() {}

    static MutableComponent of(long amount) {
        MutableComponent c = Component.m_237113_(MoneyText.grouped(amount)).m_130940_(ChatFormatting.GOLD);
        // The bound is inclusive: 9,999 gets no suffix and 10,000 does. Negative amounts never get
        // one.
        if (amount >= 10_000L) {
            c.m_7220_(Component.m_237113_(" (" + MoneyText.korean(amount) + ")").m_130940_(ChatFormatting.GRAY));
        }
        return c;
    }
}
