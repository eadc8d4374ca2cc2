/*
 * Animates a displayed number from its old value to a new one over 600 ms with cubic ease-out. set
 * records the start value and time, and current computes the in-between value each time it is
 * read.
 */
package kr.zallenex.mod.client.ui;

import net.minecraft.Util;

/** 값이 바뀌면 이전 값에서 목표 값까지 부드럽게 보간되는 숫자 애니메이션. */
public final class RollingNumber {

    private static final long DURATION_MS = 600;

    private long from;
    private long target;
    private long startMs;
    private boolean initialized;

    public void set(long value) {
        if (!initialized) {
            this.target = value;
            this.from = value;
            this.initialized = true;
            return;
        }
        if (value != target) {
            // Starting from the on-screen value lets a change mid-animation continue without a
            // jump; halfway through, eased is 0.875 of the distance.
            this.from = current();
            this.target = value;
            this.startMs = Util.m_137550_();
        }
    }

    public long current() {
        long elapsed = Util.m_137550_() - startMs;
        if (elapsed >= DURATION_MS) {
            return target;
        }
        double t = elapsed / (double) DURATION_MS;
        double eased = 1 - (1 - t) * (1 - t) * (1 - t); // ease-out cubic
        return from + Math.round((target - from) * eased);
    }
}
