/*
 * Builds a fresh treasury policy from the current server config on each call.
 */
package kr.zallenex.mod.economy;

import java.util.Arrays;
import java.util.stream.Collectors;

import kr.zallenex.core.money.Treasury;
import kr.zallenex.mod.config.UtopiaConfig;

public final class TreasuryPolicy {
	private TreasuryPolicy() {
	}

	public static Treasury.Policy get() {
		UtopiaConfig.Server cfg = UtopiaConfig.SERVER;

		// A recycle-reason string like " a, ,b " becomes the set {a, b}, and both percent settings
		// are multiplied by 100 before being passed.
		return new Treasury.Policy(
				Arrays.stream(cfg.treasuryRecycleReasons.get().split(","))
						.map(String::strip)
						.filter(x -> !x.isEmpty())
						.collect(Collectors.toSet()),
				cfg.treasuryReserve.get(),
				cfg.treasuryReservePercent.get() * 100,
				cfg.treasurySpendPercent.get() * 100
		);
	}
}
