/*
 * Decides whether to start, pause or leave the pregeneration task, mapping an Inputs snapshot to
 * an Action and a PregenState with no side effects. decide walks its checks in a fixed priority
 * order and the first match wins, so reordering them changes results. Inputs is built once and
 * adjusted through copy-with methods, and otherTask computes the flag that Inputs carries.
 */
package kr.zallenex.core.pregen;

/**
 * 사전 생성 자동 실행 결정. 입력만 받아 순수하게 결정을 돌려준다.
 */
public final class PregenPolicy {
    private PregenPolicy() {}

    public enum Action { NONE, START, PAUSE }

    /**
     * A negative freeGiB never counts as low disk, and a minFreeGiB of 0 or less turns the disk
     * check off.
     */
    public record Inputs(
            boolean enabled,
            boolean installed,
            int online,
            long idleMs,
            long freeGiB,
            int minFreeGiB,
            boolean otherTask,       // 우리 것이 아닌 작업이 있다
            boolean ownRunning,      // 우리 작업이 실행 중이다
            boolean hasActive,       // 진행 중인 구역이 있다
            boolean exhausted,       // 경계 안 구역을 모두 소진했다
            boolean held,
            boolean forced) {        // 접속자·유휴 대기를 무시한다
        /**
         * Each with method returns a new Inputs with one field replaced and every other field
         * copied.
         */
        public Inputs withEnabled(boolean v) { return new Inputs(v, installed, online, idleMs, freeGiB, minFreeGiB, otherTask, ownRunning, hasActive, exhausted, held, forced); }
        public Inputs withInstalled(boolean v) { return new Inputs(enabled, v, online, idleMs, freeGiB, minFreeGiB, otherTask, ownRunning, hasActive, exhausted, held, forced); }
        public Inputs withOnline(int v) { return new Inputs(enabled, installed, v, idleMs, freeGiB, minFreeGiB, otherTask, ownRunning, hasActive, exhausted, held, forced); }
        public Inputs withIdleMs(long v) { return new Inputs(enabled, installed, online, v, freeGiB, minFreeGiB, otherTask, ownRunning, hasActive, exhausted, held, forced); }
        public Inputs withFreeGiB(long v) { return new Inputs(enabled, installed, online, idleMs, v, minFreeGiB, otherTask, ownRunning, hasActive, exhausted, held, forced); }
        public Inputs withMinFreeGiB(int v) { return new Inputs(enabled, installed, online, idleMs, freeGiB, v, otherTask, ownRunning, hasActive, exhausted, held, forced); }
        public Inputs withOtherTask(boolean v) { return new Inputs(enabled, installed, online, idleMs, freeGiB, minFreeGiB, v, ownRunning, hasActive, exhausted, held, forced); }
        public Inputs withOwnRunning(boolean v) { return new Inputs(enabled, installed, online, idleMs, freeGiB, minFreeGiB, otherTask, v, hasActive, exhausted, held, forced); }
        public Inputs withHasActive(boolean v) { return new Inputs(enabled, installed, online, idleMs, freeGiB, minFreeGiB, otherTask, ownRunning, v, exhausted, held, forced); }
        public Inputs withExhausted(boolean v) { return new Inputs(enabled, installed, online, idleMs, freeGiB, minFreeGiB, otherTask, ownRunning, hasActive, v, held, forced); }
        public Inputs withHeld(boolean v) { return new Inputs(enabled, installed, online, idleMs, freeGiB, minFreeGiB, otherTask, ownRunning, hasActive, exhausted, v, forced); }
        public Inputs withForced(boolean v) { return new Inputs(enabled, installed, online, idleMs, freeGiB, minFreeGiB, otherTask, ownRunning, hasActive, exhausted, held, v); }
    }

    /**
     * reason is empty for NONE and START; only PAUSE carries a short tag.
     */
    public record Decision(Action action, PregenState state, String reason) {}

    /** 다른 작업 점유 판정 — 실행 중이면 그 작업이, 아니면 저장된 라이브 작업이 우리 것이 아닐 때. */
    public static boolean otherTask(boolean running, boolean runningOwn, boolean savedLive, boolean savedOwn) {
        // A running task decides by its own ownership; otherwise a saved task counts only when it
        // is live and not ours, e.g. not running, live, not own gives true.
        return running ? !runningOwn : (savedLive && !savedOwn);
    }

    private static Decision none(PregenState s) { return new Decision(Action.NONE, s, ""); }

    private static Decision pause(PregenState s, String reason) { return new Decision(Action.PAUSE, s, reason); }

    public static Decision decide(Inputs in, long idleGraceMs) {
        if (!in.installed()) return none(PregenState.NOT_INSTALLED);
        // Another task blocks only while ours is not running, so our running task falls through to
        // the later checks.
        if (in.otherTask() && !in.ownRunning()) return none(PregenState.MANUAL);
        // Disabled, held and low disk each pause our running task with a reason; if nothing of
        // ours is running, the same state is reported with no action.
        if (!in.enabled()) {
            return in.ownRunning() ? pause(PregenState.OFF, "disabled") : none(PregenState.OFF);
        }
        if (in.held()) {
            return in.ownRunning() ? pause(PregenState.HELD, "held") : none(PregenState.HELD);
        }
        // With minFreeGiB 10, freeGiB 4 is low, but freeGiB -1 is not.
        boolean diskLow = in.minFreeGiB() > 0 && in.freeGiB() >= 0 && in.freeGiB() < in.minFreeGiB();
        if (diskLow) {
            return in.ownRunning() ? pause(PregenState.PAUSED_DISK, "disk") : none(PregenState.PAUSED_DISK);
        }
        // forced skips this player check, letting the task run with players online.
        if (in.online() > 0 && !in.forced()) {
            // 접속자가 있으면 실행 중인 작업은 멈추고 새로 시작하지 않는다
            if (in.ownRunning()) return pause(PregenState.PAUSED_OCCUPIED, "login");
            return none(in.hasActive() ? PregenState.PAUSED_OCCUPIED : PregenState.WAITING_PLAYERS);
        }
        // Checked before exhaustion, so a running task is left alone and reported as RUNNING.
        if (in.ownRunning()) return none(PregenState.RUNNING);
        // With an active sector still pending, exhaustion does not stop a new start.
        if (in.exhausted() && !in.hasActive()) return none(PregenState.BORDER_REACHED);
        // Idle 30000 ms against a 60000 ms grace gives READY without starting; forced skips the
        // wait.
        if (!in.forced() && in.idleMs() < idleGraceMs) return none(PregenState.READY);
        return new Decision(Action.START, PregenState.READY, "");
    }
}
