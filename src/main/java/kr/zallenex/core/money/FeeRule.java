package kr.zallenex.core.money;

import java.math.BigInteger;
import java.util.Locale;
import java.util.Optional;

/**
 * 수수료 산식 — 순수 계산(DB·서버 무관).
 *
 *   FIXED  고정 — 항상 fixed.
 *   ASSET  비율 — 대상 자산의 assetBps/10000.
 *   MAX    둘 중 높은 쪽.
 *
 * min·max는 비율 부분에만 적용되며, max가 0이면 상한이 없다.
 */
public record FeeRule(Mode mode, int assetBps, long min, long max) {

    /** 항상 정액만 받는 규칙. */
    public static final FeeRule FIXED = new FeeRule(Mode.FIXED, 0, 0, 0);

    /**
     * Basis-point denominator: 10000 bps = 100%.
     */
    private static final BigInteger FULL = BigInteger.valueOf(10_000);

    public enum Mode {
        FIXED,
        ASSET,
        MAX;

        /** "FIXED" → Optional(FIXED). 닫힌 집합 — 모르는 이름은 조용히 한 가지로 몰지 않고 비운다. */
        public static Optional<Mode> parse(String name) {
            try {
                // Case and surrounding whitespace are ignored, so " max " parses to MAX. A null
                // name throws NullPointerException rather than giving empty.
                return Optional.of(valueOf(name.strip().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                return Optional.empty();
            }
        }
    }

    public FeeRule {
        // The fixed amount is not part of the rule, so only the ratio fields are range-checked
        // here.
        if (mode == null || assetBps < 0 || min < 0 || max < 0) {
            throw new IllegalArgumentException("수수료 규칙 범위 오류");
        }
    }

    /** 비율 부분 — 자산의 assetBps/10000에 min·max를 건 값. */
    public long assetPart(long assets) {
        // Negative assets count as 0. BigInteger keeps assets × bps from overflowing, and
        // longValueExact throws if the result does not fit. For example, 1,000,000 at 250 bps
        // gives 25,000, which is then raised to min and, when max > 0, cut to max.
        long part = BigInteger.valueOf(Math.max(0, assets)).multiply(BigInteger.valueOf(assetBps))
                .divide(FULL).longValueExact();
        part = Math.max(part, min);
        return max > 0 ? Math.min(part, max) : part;
    }

    /** 이번 거래의 수수료. fixed=정액 규칙값, assets=대상 자산·거래금액. */
    public long charge(long fixed, long assets) {
        return switch (mode) {
            case FIXED -> fixed;
            case ASSET -> assetPart(assets);
            // fixed is never clamped by min or max. Only the ratio part is.
            case MAX -> Math.max(fixed, assetPart(assets));
        };
    }
}
