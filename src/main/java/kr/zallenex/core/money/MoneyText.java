/*
 * Converts between Korean-unit money text and long amounts: parse reads strings like "3억 5천만 42",
 * korean writes amounts back in that style, and grouped adds comma separators. parse splits the
 * text at 조, 억 and 만 and passes each piece to small, which also handles 천.
 */
package kr.zallenex.core.money;

import java.util.Locale;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MoneyText {
    private static final long MAN = 10_000L;
    private static final long EOK = 100_000_000L;
    private static final long JO = 1_000_000_000_000L;
    /**
     * Optional digits, optional 천, optional digits; small rejects forms with digits missing where
     * they are needed.
     */
    private static final Pattern SMALL = Pattern.compile("(\\d+)?(천)?(\\d+)?");

    private MoneyText() {
    }

    public static OptionalLong parse(String input) {
        if (input == null) {
            return OptionalLong.empty();
        }
        String text = input.replace(",", "").replaceAll("\\s+", "");
        if (text.isEmpty()) {
            return OptionalLong.empty();
        }
        try {
            long total = 0;
            int previousRank = Integer.MAX_VALUE;
            StringBuilder part = new StringBuilder();

            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                int rank = c == '조' ? 3 : c == '억' ? 2 : c == '만' ? 1 : 0;
                if (rank == 0) {
                    part.append(c);
                    continue;
                }
                // Units must strictly fall, so 1억2만 is accepted but 2만1억 or 1만1만 is not, and each
                // unit needs digits before it.
                if (rank >= previousRank || part.length() == 0) {
                    return OptionalLong.empty();
                }

                long multiplier = rank == 3 ? JO : rank == 2 ? EOK : MAN;
                long value = small(part.toString());
                if (value < 1) {
                    return OptionalLong.empty();
                }
                // Example: 3억5천만42 adds 3 × 100,000,000, then 5,000 × 10,000, then the trailing
                // 42, giving 350,000,042; overflow or a too-long digit string ends in an empty
                // result.
                total = Math.addExact(total, Math.multiplyExact(value, multiplier));
                previousRank = rank;
                part.setLength(0);
            }

            // A trailing piece may be 0, so 1만0 gives 10,000, while a piece before a unit must be
            // at least 1.
            if (part.length() > 0) {
                long value = small(part.toString());
                if (value < 0) {
                    return OptionalLong.empty();
                }
                total = Math.addExact(total, value);
            }
            // A zero total, such as "0", gives empty.
            return total >= 1 ? OptionalLong.of(total) : OptionalLong.empty();
        } catch (ArithmeticException | NumberFormatException e) {
            return OptionalLong.empty();
        }
    }

    /** 단위 사이의 조각(예: "3천500", "42") 해석. 형식이 틀리면 -1. */
    private static long small(String text) {
        Matcher m = SMALL.matcher(text);
        if (!m.matches() || m.group(1) == null && m.group(3) == null) {
            return -1;
        }
        boolean thousand = m.group(2) != null;
        if (!thousand) {
            return m.group(3) == null ? Long.parseLong(m.group(1)) : -1;
        }
        if (m.group(1) == null) {
            return -1;
        }
        // 3천500 gives 3 × 1,000 + 500 = 3,500.
        long value = Math.multiplyExact(Long.parseLong(m.group(1)), 1_000L);
        return m.group(3) == null ? value : Math.addExact(value, Long.parseLong(m.group(3)));
    }

    public static String korean(long amount) {
        if (amount == 0) {
            return "0";
        }
        if (amount < 0) {
            return "-" + korean(-amount);
        }
        // The 조 block is not capped at 9,999; 350,000,042 gives {0, 3, 5000, 42}, printed as "3억
        // 5,000만 42" with zero blocks skipped.
        long[] parts = {amount / JO, amount / EOK % MAN, amount / MAN % MAN, amount % MAN};
        String[] units = {"조", "억", "만", ""};
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] == 0) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(grouped(parts[i])).append(units[i]);
        }
        return result.toString();
    }

    public static String grouped(long amount) {
        return String.format(Locale.ROOT, "%,d", amount);
    }
}
