package kr.zallenex.mod.web;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * 서버 틱 기반 TPS/MSPT 샘플링.
 *
 * 직전 샘플 이후 서버가 실제로 돌린 틱 수를 흐른 시간으로 나눠 TPS 를 구한다.
 * 20 을 넘으면 20 으로 자르고, 못 미치면 그 값을 그대로 쓴다.
 */
final class TpsMonitor {
    private TpsMonitor() {}

    /** 보관하는 최대 샘플 수. */
    static final int KEEP = 900;

    static record Sample(long at, double tps, double mspt) {}

    private static final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private static int lastTick = -1;
    private static long lastNanos;

    static synchronized void sample(MinecraftServer server) {
        long nanos = System.nanoTime();
        int tick = server.m_129921_();
        // 첫 호출은 기준점만 잡고 샘플을 남기지 않는다.
        if (lastTick >= 0 && nanos > lastNanos) {
            // The check above keeps seconds positive. Example: 40 ticks over 2.0 s gives 20.0, and
            // 30 ticks over 2.0 s gives 15.0.
            double seconds = (nanos - lastNanos) / 1_000_000_000.0;
            double tps = Math.min(20.0, (tick - lastTick) / seconds);
            // Once more than KEEP (900) samples are held, the oldest are dropped.
            samples.addLast(new Sample(System.currentTimeMillis(), round2(tps), round2(server.m_129903_())));
            while (samples.size() > KEEP) samples.removeFirst();
        }
        lastTick = tick;
        lastNanos = nanos;
    }

    /** afterMs 보다 뒤에 찍힌 샘플만 돌려준다. */
    static synchronized List<Sample> after(long afterMs) {
        List<Sample> out = new ArrayList<>();
        for (Sample s : samples) if (s.at() > afterMs) out.add(s);
        return out;
    }

    /** 샘플을 비우고 tick 기준점을 버린다. */
    static synchronized void clear() {
        samples.clear();
        // lastNanos is left unchanged. With lastTick at -1, the next sample() only sets a new
        // baseline.
        lastTick = -1;
    }

    private static double round2(double v) {
        // Rounds to two decimals, so 19.876 becomes 19.88.
        return Math.round(v * 100.0) / 100.0;
    }
}
