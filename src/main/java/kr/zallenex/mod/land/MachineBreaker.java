/*
 * Holds a per-thread source block position. enter returns the previous value, which must be passed
 * to exit so nested calls restore the outer value or clear it.
 */
package kr.zallenex.mod.land;

import net.minecraft.core.BlockPos;

public final class MachineBreaker {
	private static final ThreadLocal<BlockPos> SOURCE = new ThreadLocal<>();

	private MachineBreaker() {
	}

	public static BlockPos current() {
		return SOURCE.get();
	}

	public static BlockPos enter(BlockPos source) {
		BlockPos previous = SOURCE.get();
		SOURCE.set(source);
		return previous;
	}

	public static void exit(BlockPos previous) {
		if (previous == null) {
			SOURCE.remove();
		} else {
			SOURCE.set(previous);
		}
	}
}
