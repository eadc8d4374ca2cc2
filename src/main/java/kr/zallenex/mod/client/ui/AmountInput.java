/*
 * Combines a text field, a row of quick-amount buttons and a status line into one input for a
 * money amount bounded by max. Every edit is parsed with MoneyText and reported through onChange
 * as value(), which is -1 when the text is unreadable or over max. setMax reports again so the
 * host sees the new validity. The quick buttons only rewrite the field through setValue, which
 * fires the field's responder in turn. This widget itself only draws the status line and takes no
 * clicks, so the host must add everything from widgets().
 */
package kr.zallenex.mod.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.function.LongConsumer;

import kr.zallenex.core.money.MoneyText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * 금액 입력 필드 + 빠른 금액 버튼들.
 * 한글 단위가 있는 숫자 텍스트("500만" 등)를 MoneyText로 읽고,
 * 호스트가 init에 넣을 위젯들은 widgets()로 넘긴다.
 */
public class AmountInput extends AbstractWidget {

    /**
     * Layout: the field is at y and 16 tall, the buttons at y+20 and 14 tall, and the status line
     * at y+40.
     */
    public static final int HEIGHT = 48;   // 필드 + 빠른금액 줄 + 한글 확인 줄

    private final UtopiaTextField field;
    private final List<UtopiaButton> quick = new ArrayList<>();
    private final LongConsumer onChange;
    /**
     * Not final so setMax can change it. forPrice uses Long.MAX_VALUE, which leaves it effectively
     * unbounded.
     */
    private long max;

    public AmountInput(int x, int y, int w, long max, LongConsumer onChange) {
        this(x, y, w, max, onChange, true);
    }

    /** 가격 입력 — 상한 없음, 빠른 금액은 더하기 버튼 세 개만(절반/전부 없음). */
    public static AmountInput forPrice(int x, int y, int w, LongConsumer onChange) {
        return new AmountInput(x, y, w, Long.MAX_VALUE, onChange, false);
    }

    private AmountInput(int x, int y, int w, long max, LongConsumer onChange, boolean balanceButtons) {
        super(x, y, w, HEIGHT, Component.m_237119_());
        this.max = max;
        this.onChange = onChange;
        Font font = Minecraft.m_91087_().f_91062_;
        this.field = new UtopiaTextField(font, x, y, w, 16)
            .placeholder(Component.m_237115_("utopia.amount.placeholder"));
        field.m_94199_(24);   // 한글 단위("1억5000만")까지 들어가도록 넉넉히
        // Fires on every text change, including changes made by setValue and the quick buttons.
        field.m_94151_(s -> onChange.accept(value()));

        String[] keys = { "utopia.amount.plus1k", "utopia.amount.plus10k", "utopia.amount.plus100k",
                          "utopia.amount.half", "utopia.amount.all" };
        // With count 3, only the three add buttons are built.
        int count = balanceButtons ? keys.length : 3;
        // Example: w = 200 with 5 buttons gives (200-12)/5 = 37 px each, placed 40 px apart.
        int bw = (w - 3 * (count - 1)) / count;
        for (int i = 0; i < count; i++) {
            int idx = i;
            quick.add(new UtopiaButton(x + i * (bw + 3), y + 20, bw, 14,
                Component.m_237115_(keys[i]), () -> quick(idx)));
        }
    }

    /** 호스트가 init 에 넣어야 할 위젯들(필드를 먼저). */
    public List<AbstractWidget> widgets() {
        List<AbstractWidget> list = new ArrayList<>();
        list.add(field);
        list.addAll(quick);
        list.add(this);
        return list;
    }

    public void setMax(long max) {
        this.max = max;
        onChange.accept(value());
    }

    public void setValue(long amount) {
        // Zero or negative clears the field. For example, half of a limit of 1 is 0, which empties
        // the field instead of writing "0".
        field.m_94144_(amount > 0 ? String.valueOf(amount) : "");
    }

    public UtopiaTextField field() { return field; }

    private void quick(int idx) {
        // A negative max is treated as 0, so every button then yields 0.
        long limit = Math.max(max, 0);
        // Unreadable text counts as 0, and the current value is clamped to the limit first.
        long v = Math.min(MoneyText.parse(field.m_94155_()).orElse(0L), limit);
        long next = switch (idx) {
            // Each step adds at most limit - v, so the sum never passes the limit or overflows.
            // Example: v = 9,500 and limit = 10,000 give 10,000.
            case 0 -> v + Math.min(1_000L, limit - v);
            case 1 -> v + Math.min(10_000L, limit - v);
            case 2 -> v + Math.min(100_000L, limit - v);
            // Integer division rounds down, so a limit of 7 gives 3.
            case 3 -> limit / 2;
            default -> limit;
        };
        setValue(next);
    }

    /**
     * 입력값 파싱. 숫자/한글 단위를 MoneyText로 읽는다.
     * 읽을 수 없거나 상한(max)을 넘으면 -1(무효).
     */
    public long value() {
        OptionalLong v = MoneyText.parse(field.m_94155_());
        // A parsed 0 comes back as 0 rather than -1, but valid() still rejects it.
        return v.isPresent() && v.getAsLong() <= max ? v.getAsLong() : -1;
    }

    public boolean valid() {
        return value() > 0;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // 확인 줄: 빈 칸이면 안내, 읽을 수 없거나 상한 초과면 경고, 아니면 한글 금액.
        Font font = Minecraft.m_91087_().f_91062_;
        int y = m_252907_() + 20 + 14 + 6;
        String raw = field.m_94155_().strip();
        if (raw.isEmpty()) {
            g.m_280614_(font, UtopiaText.small("utopia.amount.hint"),
                m_252754_(), y, 0xFF8A93A8, false);
            return;
        }
        OptionalLong v = MoneyText.parse(raw);
        if (v.isEmpty()) {
            g.m_280614_(font, UtopiaText.small("utopia.amount.invalid"),
                m_252754_(), y, 0xFFE54D4D, false);
        } else if (v.getAsLong() > max) {
            g.m_280614_(font, UtopiaText.small("utopia.amount.over",
                    MoneyText.korean(v.getAsLong())),
                m_252754_(), y, 0xFFE54D4D, false);
        } else {
            g.m_280614_(font, UtopiaText.small(Component.m_237113_("= " + MoneyText.korean(v.getAsLong()))),
                m_252754_(), y, 0xFFF2C94C, false);
        }
    }

    @Override
    public boolean m_5953_(double mx, double my) {
        // Returning false here leaves clicks to the field and buttons, which sit over the same
        // area.
        return false;   // 직접 조작되는 요소 없음(표시 전용)
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        // 표시 전용
    }
}
