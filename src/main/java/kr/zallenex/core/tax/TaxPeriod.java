package kr.zallenex.core.tax;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * 국세청 정산 주기의 경계 계산. 한국 시간 기준 — 사용자에게 보이는 회차 경계와
 * 라벨은 이 클래스 한 곳만 거치게 해서 시각 표시가 흔들리지 않게 한다.
 */
public final class TaxPeriod {
    private TaxPeriod() {}

    public static final ZoneId ZONE = ZoneId.of("Asia/Seoul");

    public enum Mode { MONTHLY, DAYS }

    /** 정산 주기 규칙. 범위를 벗어나면 생성 시 거부한다. */
    public record Rule(Mode mode, int settleDay, int settleHour, int periodDays) {
        public Rule {
            // Capping settleDay at 28 means every month has that day, so withDayOfMonth always
            // succeeds.
            if (mode == null || settleDay < 1 || settleDay > 28 || settleHour < 0 || settleHour > 23
                    || periodDays < 1 || periodDays > 365)
                throw new IllegalArgumentException("정산 기간 설정 범위 오류");
        }
    }

    private static final long DAY_MS = 86_400_000L;

    private static ZonedDateTime at(long ms) { return Instant.ofEpochMilli(ms).atZone(ZONE); }
    private static ZonedDateTime boundaryIn(Rule r, ZonedDateTime month) {
        return month.withDayOfMonth(r.settleDay()).withHour(r.settleHour()).withMinute(0).withSecond(0).withNano(0);
    }

    /** 시각이 속한 주기의 시작 경계. DAYS는 주어진 시각을 그대로 시작으로 삼는다. */
    public static long previousBoundary(Rule r, long nowMs) {
        if (r.mode() == Mode.DAYS) return nowMs;
        ZonedDateTime now = at(nowMs), b = boundaryIn(r, now);
        // If this month's boundary has not come yet, the period began at last month's boundary.
        if (b.isAfter(now)) b = boundaryIn(r, now.minusMonths(1));
        return b.toInstant().toEpochMilli();
    }

    /** 시작 경계 다음 회차의 정산 경계. */
    public static long nextBoundary(Rule r, long startMs) {
        // DAYS mode adds fixed 24-hour days. Example: 7 days is 604,800,000 ms.
        if (r.mode() == Mode.DAYS) return startMs + r.periodDays() * DAY_MS;
        ZonedDateTime start = at(startMs), b = boundaryIn(r, start);
        // A start exactly on the boundary moves to next month, so the result is always later than
        // startMs.
        if (!b.isAfter(start)) b = boundaryIn(r, start.plusMonths(1));
        return b.toInstant().toEpochMilli();
    }

    /** "YYYY년 M월" 형태의 표시용 회차 라벨(시작 경계의 한국 시간 연·월). */
    public static String label(long startMs) {
        ZonedDateTime z = at(startMs);
        return z.getYear() + "년 " + z.getMonthValue() + "월";
    }
}
