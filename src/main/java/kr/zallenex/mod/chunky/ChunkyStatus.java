package kr.zallenex.mod.chunky;

import java.util.List;

/** Chunky 자동 생성의 상태 스냅샷. */
public record ChunkyStatus(
		String state,
		boolean installed,
		boolean enabled,
		int online,
		String world,
		String sector,
		long doneSectors,
		long completedChunks,
		float progress,
		double ratePerSecond,
		/** 빈 디스크 공간(GiB) — 알 수 없으면 음수. */
		long freeGiB,
		int minFreeGiB,
		int radiusBlocks,
		long updatedAtMs,
		/** 시작 실패 등 사람이 읽을 메시지. */
		String message,
		/** 월드별 요약. */
		List<WorldStatus> worlds) {

	/**
	 * Same shape as the not-installed fallback in ChunkyJobs. A freeGiB of -1 marks unknown disk
	 * space, and the lists are empty.
	 */
	static final ChunkyStatus OFF = new ChunkyStatus("NOT_INSTALLED", false, false,
			0, "", "", 0, 0, 0, 0, -1, 0, 0, 0, "", List.of());

	/** 월드별 목표/완료 상태. */
	public record WorldStatus(
			String world,
			boolean enabled,
			/** 0이면 월드 경계까지. */
			int targetBlocks,
			long generatedRadiusBlocks,
			long doneSectors,
			long completedChunks,
			String state) {
	}
}
