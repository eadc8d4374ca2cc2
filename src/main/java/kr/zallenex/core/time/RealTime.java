/*
 * Turns a count of game days into a Korean real-time phrase. It splits off whole real days first,
 * then writes the remaining minutes as hours and minutes, and hint wraps that phrase in a one-line
 * note for a settings value.
 */
package kr.zallenex.core.time;

/** 게임 일수를 현실 시간으로 읽어 준다 (게임 1일 = 현실 20분, 게임 72일 = 현실 1일). */
public final class RealTime {
    private RealTime() {}

    /** 예: 1 → "20분", 3 → "1시간", 7 → "2시간 20분", 72 → "1일". 0 이하는 "0분". */
    public static String ofGameDays(long gameDays) {
        if (gameDays <= 0) return "0분";
        // Whole real days are split off first, so even Long.MAX_VALUE never overflows.
        long realDays = gameDays / 72;
        // Example for 7 game days: 7 / 72 gives 0 real days and 7 % 72 * 20 gives 140 minutes,
        // which prints as "2시간 20분". The remainder is below 72, so this is at most 1420 minutes
        // and cannot overflow.
        long minutes = gameDays % 72 * 20;
        StringBuilder out = new StringBuilder();
        if (realDays > 0) out.append(realDays).append("일");
        if (minutes >= 60) out.append(out.isEmpty() ? "" : " ").append(minutes / 60).append("시간");
        if (minutes % 60 > 0) out.append(out.isEmpty() ? "" : " ").append(minutes % 60).append("분");
        return out.toString();
    }

    /** gameDays 설정 값 아래에 붙는 풀이 한 줄. 0 이하면 빈 문자열(줄 없음). */
    public static String hint(long gameDays) {
        return gameDays <= 0 ? "" : "현재 값: 게임 " + gameDays + "일 = 현실 " + ofGameDays(gameDays);
    }
}
