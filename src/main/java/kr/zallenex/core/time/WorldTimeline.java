/*
 * Keeps a calendar tick that only moves forward, advancing by small positive steps of the observed
 * raw world time and ignoring resets and big jumps. For each calendar day it records the
 * wall-clock millisecond that day began. observe is the per-tick input: it updates tick, raw and
 * adoptedAtTick and marks a boundary when a new day starts. cutoff and retentionCutoff then turn
 * "N days ago" into a wall time from those boundaries. Every public method synchronizes on the
 * instance, and the boundary map is trimmed from the oldest day to MAX_DAYS entries.
 */
package kr.zallenex.core.time;

import java.util.Map;
import java.util.OptionalLong;
import java.util.TreeMap;

/**
 * 단조 증가하는 Utopia 달력. raw 월드 시간(낮 시간)을 관측해 작은 전진만 따라간다.
 *
 * <p>raw가 뒤로 가거나({@code /time set}) 한 번에 {@link #MAX_STEP}틱보다 크게 건너뛰면(잠자기,
 * {@code /time add}) 달력은 그대로 두고 기준 raw만 옮긴다. 달력 날짜마다 그날이 시작된 벽시계 시각(ms)을
 * 기억해 "N일 전" 같은 벽시계 경계를 계산한다. 최근 {@link #MAX_DAYS}일만 기억한다.
 */
public final class WorldTimeline {
    /** 관측 한 번에 따라가는 raw 전진의 상한. 매 서버 틱 관측하므로 평소 전진은 0이나 1이다. */
    public static final long MAX_STEP = 100;
    /** 기억하는 날짜 경계의 수 (블록 기록 보관 일수 상한 3650 + 오늘). */
    public static final int MAX_DAYS = 3651;
    /**
     * At 50 ms per tick, one 24000-tick day is 1,200,000 ms, which is 20 real minutes.
     */
    private static final long MS_PER_TICK = 50;

    private long tick;
    private long raw;
    private long adoptedAtTick;
    /**
     * Calendar day mapped to the wall-clock ms at which that day began. It is sorted by day, so
     * the first entry is the oldest and is the one trim removes.
     */
    private final TreeMap<Long, Long> boundaries = new TreeMap<>();

    /** 새 달력: raw에서 시작해 기존 월드의 날짜 번호를 이어 간다. */
    public WorldTimeline(long raw, long wallTime) {
        // A negative raw starts the calendar and adoptedAtTick at 0, but the unclamped raw stays
        // as the baseline, so the next observation steps from the real value.
        this(Math.max(0, raw), raw, Math.max(0, raw), Map.of());
        mark(wallTime);
    }

    /**
     * Restores a saved calendar. The map's entries are copied in and trimmed to MAX_DAYS, and
     * today's boundary is not marked until the next observe.
     */
    public WorldTimeline(long tick, long raw, long adoptedAtTick, Map<Long, Long> boundaries) {
        this.tick = tick;
        this.raw = raw;
        this.adoptedAtTick = adoptedAtTick;
        this.boundaries.putAll(boundaries);
        trim();
    }

    public synchronized long tick() { return tick; }

    /** 마지막으로 관측한 raw 월드 시간. */
    public synchronized long rawTick() { return raw; }

    /** 지금의 raw 기준을 잡은 때의 달력 틱. */
    public synchronized long adoptedAtTick() { return adoptedAtTick; }

    /** 달력 날짜 → 그날이 시작된 벽시계 시각(ms). 복사본. */
    public synchronized Map<Long, Long> boundaries() { return new TreeMap<>(boundaries); }

    /** raw를 관측해 달력을 갱신한다. 저장할 변화가 있으면 true. */
    public synchronized boolean observe(long raw, long wallTime) {
        // An unchanged raw can still be a change worth saving when today has no boundary yet, for
        // example right after a restore.
        if (raw == this.raw) return mark(wallTime);
        long step = raw - this.raw;
        // Example: raw going from 500 to 560 adds 60 to tick. A step of 200 (500 to 700) or -100
        // (500 to 400) leaves tick alone and only re-anchors raw.
        if (step > 0 && step <= MAX_STEP) {
            tick += step;
        } else {
            // A backward or large forward jump moves only the baseline; the calendar keeps its tick.
            adoptedAtTick = tick;
        }
        this.raw = raw;
        // The result of mark is not needed here, because moving raw is already a change to save.
        mark(wallTime);
        return true;
    }

    /** days 달력일 전의 날이 시작된 벽시계 시각. 기억보다 오래전이면 게임 1일 = 현실 20분으로 어림한다. */
    public synchronized long cutoff(int days) {
        OptionalLong known = retentionCutoff(days);
        if (known.isPresent()) return known.getAsLong();
        Map.Entry<Long, Long> first = boundaries.firstEntry();
        // Estimates days the calendar has forgotten from the oldest known boundary. Example: today
        // is day 10 and days is 30, so the wanted day is -20. If the first known day is 5, then
        // missing is 25, and the result is 25 × 1,200,000 ms before that day's wall time, floored
        // at 0.
        long missing = first.getKey() - (WorldTime.day(tick) - days);
        return Math.max(0L, first.getValue() - missing * WorldTime.TICKS_PER_DAY * MS_PER_TICK);
    }

    /** days 달력일 전의 날이 시작된 벽시계 시각. 그날을 기억하지 못하면 비어 있다 (아무것도 지우지 않는다). */
    public synchronized OptionalLong retentionCutoff(int days) {
        long day = WorldTime.day(tick) - days;
        if (boundaries.isEmpty() || boundaries.firstKey() > day) return OptionalLong.empty();
        // ceilingEntry takes the first remembered day on or after the wanted day, so a gap in the
        // record falls forward to the next known start.
        Map.Entry<Long, Long> at = boundaries.ceilingEntry(day);
        return at == null ? OptionalLong.empty() : OptionalLong.of(at.getValue());
    }

    /** 오늘의 경계가 없으면 기록한다. 기록했으면 true. */
    private boolean mark(long wallTime) {
        long day = WorldTime.day(tick);
        if (boundaries.containsKey(day)) return false;
        // The day began floorMod(tick, 24000) ticks ago, at 50 ms per tick.
        boundaries.put(day, wallTime - Math.floorMod(tick, WorldTime.TICKS_PER_DAY) * MS_PER_TICK);
        trim();
        return true;
    }

    private void trim() {
        while (boundaries.size() > MAX_DAYS) boundaries.pollFirstEntry();
    }
}
