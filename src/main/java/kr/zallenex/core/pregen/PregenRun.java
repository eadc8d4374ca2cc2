package kr.zallenex.core.pregen;

/**
 * 작업 실행 상태와 마지막 활동 시각 — 진행 신호 없이 멈춘 작업을 감지한다.
 */
public final class PregenRun {

    public enum Phase { IDLE, RUNNING, DISPATCHED }

    private Phase phase = Phase.IDLE;
    /**
     * This is meaningful only while the phase is not IDLE.
     */
    private long lastActivity;

    public Phase phase() { return phase; }

    /** 시작 시 RUNNING으로 바꾸고 활동 시각을 기록한다. */
    public void started(long now) {
        this.phase = Phase.RUNNING;
        this.lastActivity = now;
    }

    /** RUNNING일 때만 DISPATCHED로 바꾸고 활동 시각을 기록한다. */
    public void dispatched(long now) {
        if (this.phase == Phase.RUNNING) {
            this.phase = Phase.DISPATCHED;
            this.lastActivity = now;
        }
    }

    /** 진행 신호 — 활동 시각을 갱신한다. 완료면 IDLE로 돌아가고 true. */
    public boolean progress(long now, boolean complete) {
        // Progress while IDLE is ignored and does not refresh the activity time.
        if (this.phase == Phase.IDLE) return false;
        this.lastActivity = now;
        if (complete) {
            this.phase = Phase.IDLE;
            return true;
        }
        return false;
    }

    public void stopped() { this.phase = Phase.IDLE; }

    /** DISPATCHED 상태에서 quietMs보다 오래 활동이 없으면 true. */
    public boolean lost(long now, long quietMs) {
        // RUNNING never counts as lost, only DISPATCHED does. Example: lastActivity 1000, quietMs
        // 30000, now 31001 gives true.
        return this.phase == Phase.DISPATCHED && now - lastActivity > quietMs;
    }
}
