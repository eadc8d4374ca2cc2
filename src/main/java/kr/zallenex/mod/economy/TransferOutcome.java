/*
 * Carries the result of a money transfer: a null errorKey means success, while a failure holds the
 * lang key and its translation arguments and zero or null in every other field.
 */
package kr.zallenex.mod.economy;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kr.zallenex.core.money.TransferError;

/** 송금 결과 전달용 레코드. 실패면 {@code errorKey}에 lang 키, 번역 인자는 errorArgs로 나른다. */
public record TransferOutcome(String errorKey, long newBalance, long amount, long fee,
		UUID to, String toName, long targetBalance, List<String> errorArgs) {

	/**
	 * Success form; errorArgs is set to an empty immutable list.
	 */
	public TransferOutcome(
			String errorKey,
			long newBalance,
			long amount,
			long fee,
			UUID to,
			String toName,
			long targetBalance
	) {
		this(errorKey, newBalance, amount, fee, to, toName, targetBalance, List.of());
	}

	public static TransferOutcome fail(String key, String... args) {
		return new TransferOutcome(key, 0L, 0L, 0L, null, null, 0L, List.of(args));
	}

	public boolean ok() {
		return errorKey == null;
	}

	/**
	 * The key comes from the enum constant name lower-cased under Locale.ROOT, so FOO_BAR maps to
	 * utopia.money.error.foo_bar on any server locale.
	 */
	public static TransferOutcome fail(TransferError error) {
		return fail("utopia.money.error." + error.name().toLowerCase(Locale.ROOT));
	}
}
