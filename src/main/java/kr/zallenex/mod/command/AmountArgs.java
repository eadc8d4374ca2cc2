/*
 * Splits a command argument into a leading amount and a trailing memo. parse gathers words until
 * the first one that does not end in a unit character, then tries the longest run of those words
 * that MoneyText.parse accepts, and everything after that run is the memo.
 */
package kr.zallenex.mod.command;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.zallenex.core.money.MoneyText;

/**
 * "금액과메모" 인자를 금액과 메모로 나눈다. 예: "3억 2천500만 42 점심값" → 325,000,042 / "점심값".
 *
 * <p>금액은 앞쪽 낱말들이다. 단위(천·만·억·조)로 끝나는 낱말은 금액이 이어지고, 숫자로 끝나는 낱말은
 * 금액의 마지막이다. 그래서 "5000 3번 부탁" 같은 메모의 숫자는 금액에 붙지 않는다.</p>
 *
 * @param amount 금액. 없거나 틀렸거나 0 이하면 비어 있다 (MoneyText.parse 규칙)
 * @param rest   남은 메모. 앞뒤 공백을 뗐고 없으면 ""
 */
record AmountArgs(OptionalLong amount, String rest) {

    private static final Pattern WORD = Pattern.compile("\\S+");

    static AmountArgs parse(String s) {
        String text = s == null ? "" : s;
        List<Integer> ends = new ArrayList<>();
        List<String> words = new ArrayList<>();
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            words.add(m.group());
            ends.add(m.end());
            char last = m.group().charAt(m.group().length() - 1);
            // The word that ends the amount is still added before the break, so it stays a
            // candidate: "3억 2천500만 42 점심값" collects three words and stops at "42".
            if ("천만억조".indexOf(last) < 0) break;
        }
        // The longest prefix that reads as an amount wins; a memo such as "만세" after "5만" is left
        // out because the prefix with it does not parse.
        for (int n = words.size(); n > 0; n--) {
            // Words are joined without spaces, so the three words above are parsed as
            // "3억2천500만42".
            OptionalLong amount = MoneyText.parse(String.join("", words.subList(0, n)));
            // ends holds each word's end offset, so the memo begins right after the last word of
            // the accepted prefix.
            if (amount.isPresent()) return new AmountArgs(amount, text.substring(ends.get(n - 1)).strip());
        }
        // Null, blank or unparsable input gives no amount, and the whole stripped text becomes the
        // memo.
        return new AmountArgs(OptionalLong.empty(), text.strip());
    }
}
