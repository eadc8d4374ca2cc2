/*
 * Turns the server config into a Credit.Policy on every call to get(). Scalar settings pass
 * straight through, and event deltas are keyed by event name. The three comma-separated grade
 * tables are parsed by ints with an exact-length check. A bad table falls back to its own default
 * from Credit.Policy.defaults(), leaving the rest of the policy intact.
 */
package kr.zallenex.mod.credit;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.zallenex.core.credit.Credit;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;

/** Config를 읽어 {@link Credit.Policy}로 굽는다. */
public final class CreditPolicy {

    private CreditPolicy() {
    }

    /** Config 값으로 조립하되, 배열 설정이 어긋나면 엔진 기본 등급표로 떨어진다. */
    public static Credit.Policy get() {
        UtopiaConfig.Server s = UtopiaConfig.SERVER;
        Credit.Policy d = Credit.Policy.defaults();
        // A LinkedHashMap keeps the insertion order below, and each key is written exactly once.
        Map<String, Integer> deltas = new LinkedHashMap<>();
        deltas.put("loan.ontime", s.creditOnTime.get());
        deltas.put("loan.late", s.creditLate.get());
        deltas.put("loan.overdue", s.creditOverdue.get());
        deltas.put("loan.foreclosed", s.creditForeclosed.get());
        deltas.put("tax.arrears", s.creditArrears.get());
        deltas.put("tax.seized", s.creditSeized.get());
        deltas.put("tax.honest", s.creditHonest.get());
        return new Credit.Policy(
                s.creditBase.get(),
                deltas,
                s.creditWindowDays.get() * 86_400_000L,
                s.creditSavingsPer1000.get(),
                s.creditSavingsCap.get(),
                s.creditAgePerDay.get(),
                s.creditAgeCap.get(),
                s.creditArrearsNow.get(),
                s.creditOverdueNow.get(),
                ints(s.creditGradeCuts.get(), 9, d.gradeCuts()),
                ints(s.creditLtvByGrade.get(), 10, d.ltvPercent()),
                ints(s.creditRateByGrade.get(), 10, d.ratePercent()));
    }

    /** 등급별 한도표(10개, 콤마 구분)를 읽는다. 어긋나면 기본표를 쓴다. */
    public static int[] lineByGrade() {
        // No engine default is used for this table, so the literal table here is the fallback when
        // the configured list is wrong.
        return ints(UtopiaConfig.SERVER.creditLineByGrade.get(), 10, new int[]{50, 40, 30, 20, 10, 5, 0, 0, 0, 0});
    }

    /** 콤마 구분 문자열을 정수 배열로 파싱한다. 개수가 어긋나거나 숫자가 아니면 폴백. */
    static int[] ints(String csv, int n, int[] fallback) {
        try {
            // Blank pieces are dropped after strip, so "1, 2,,3," parses to [1, 2, 3] and a
            // trailing comma is tolerated.
            int[] out = java.util.Arrays.stream(csv.split(","))
                    .map(String::strip)
                    .filter(x -> !x.isEmpty())
                    .mapToInt(Integer::parseInt)
                    .toArray();
            // The count must match exactly. Too few or too many values fall through to the warning
            // and the fallback, as does a piece like "1.5", which throws NumberFormatException.
            if (out.length == n) {
                return out;
            }
        } catch (NumberFormatException ignored) {
        }
        Utopia.LOG.warn("[Utopia] 신용등급 설정 목록이 잘못됨({}개 필요): {} — 기본값을 씁니다", n, csv);
        return fallback;
    }
}
