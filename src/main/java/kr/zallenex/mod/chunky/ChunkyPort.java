package kr.zallenex.mod.chunky;

import java.util.Optional;

import kr.zallenex.core.pregen.ChunkRect;

/**
 * Chunky API와의 접점. Chunky 클래스를 직접 참조하는 것은 구현(ChunkyBridge)뿐이다.
 */
interface ChunkyPort {

	/** Chunky를 지금 쓸 수 있는가. */
	boolean ready();

	/** 설치된 Chunky 버전 (쓸 수 없으면 빈 문자열). */
	String version();

	/** 지금 돌고 있는 작업의 현재 사각형. */
	Optional<Sel> running(String world);

	/** 디스크에 저장된 작업. */
	Optional<Saved> saved(String world);

	/** 홀수 크기 사각형으로 작업을 시작한다. */
	boolean start(String world, ChunkRect oddRect);

	/**
	 * This is false when Chunky is unavailable or will not continue the task.
	 */
	boolean resume(String world);

	boolean pause(String world);

	/** 진행·종료 이벤트를 구독한다 — 한 번만 부착한다. */
	void listen(Listener listener);


	/** 작업 선택 영역의 중심과 반지름(블록). */
	record Sel(double centerX, double centerZ, double radiusX, double radiusZ) {

		/** 홀수 크기 사각형과 블록 좌표가 정확히 일치하는지 본다. */
		boolean matches(ChunkRect rect) {
			// Exact double comparison with block coordinates. An even-sized rect never matches.
			return rect != null && rect.isOddSized()
					&& centerX == rect.centerBlockX() && centerZ == rect.centerBlockZ()
					&& radiusX == rect.radiusBlockX() && radiusZ == rect.radiusBlockZ();
		}
	}

	/**
	 * The cancelled flag is read from the task stored on disk.
	 */
	record Saved(Sel sel, boolean cancelled) {
	}

	/** 작업이 끝난 방식. */
	enum Outcome {
		/** 반복기가 동나서 끝까지 감. */
		DISPATCHED,
		/** 취소되지 않은 채로 멈춤. */
		PAUSED,
		/** 남은 청크가 있는 채로 취소됨. */
		CANCELLED
	}

	interface Listener {
		/**
		 * The done flag is passed through as reported by Chunky's progress event.
		 */
		void progress(String world, long chunks, float progress, double rate, boolean done);

		void finished(String world, Sel sel, Outcome outcome);
	}
}
