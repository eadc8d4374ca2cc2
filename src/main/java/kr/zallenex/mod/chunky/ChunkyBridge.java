/*
 * Adapts the Chunky API to ChunkyPort. Every call fetches the Chunky instance afresh and returns
 * false, empty or an empty string while Chunky is unavailable. Chunky selections are converted to
 * the Sel record in block coordinates. listen wires Chunky's progress callback and its task-finish
 * event to a single Listener, at most once per bridge instance.
 */
package kr.zallenex.mod.chunky;

import java.util.Optional;

import kr.zallenex.core.pregen.ChunkRect;

import org.popcraft.chunky.Chunky;
import org.popcraft.chunky.ChunkyProvider;
import org.popcraft.chunky.GenerationTask;
import org.popcraft.chunky.Selection;
import org.popcraft.chunky.event.task.GenerationTaskFinishEvent;

/**
 * Chunky API에 직접 닿는 ChunkyPort 구현.
 */
final class ChunkyBridge implements ChunkyPort {

	/** 작업 시작 시 쓰는 Chunky 모양과 패턴. */
	private static final String SHAPE = "rectangle";
	private static final String PATTERN = "loop";

	/**
	 * Guarded by listen's synchronized lock, and set only after Chunky was found, so a listen call
	 * made before Chunky is ready can succeed on a later call.
	 */
	private boolean listening;

	/** 호출 시점마다 새로 얻고, 아직 준비되지 않았으면(IllegalStateException) null을 돌려준다. */
	private static Chunky chunky() {
		try {
			return ChunkyProvider.get();
		} catch (IllegalStateException unavailable) {
			return null;
		}
	}

	@Override
	public boolean ready() {
		return chunky() != null;
	}

	@Override
	public String version() {
		Chunky c = chunky();
		return c == null ? "" : String.valueOf(c.getVersion());
	}

	private static Sel sel(Selection s) {
		return new Sel(s.centerX(), s.centerZ(), s.radiusX(), s.radiusZ());
	}

	@Override
	public Optional<Sel> running(String world) {
		Chunky c = chunky();
		if (c == null) {
			return Optional.empty();
		}
		// Tasks are keyed by world name; no entry means nothing is generating in that world now.
		GenerationTask task = c.getGenerationTasks().get(world);
		return task == null ? Optional.empty() : Optional.of(sel(task.getSelection()));
	}

	@Override
	public Optional<Saved> saved(String world) {
		Chunky c = chunky();
		if (c == null) {
			return Optional.empty();
		}
		// Empty when Chunky's server does not know the world name or no task is stored for it; the
		// cancelled flag is copied from the loaded task.
		return c.getServer().getWorld(world)
				.flatMap(w -> c.getTaskLoader().loadTask(w))
				.map(t -> new Saved(sel(t.getSelection()), t.isCancelled()));
	}

	@Override
	public boolean start(String world, ChunkRect oddRect) {
		Chunky c = chunky();
		// Returns false without Chunky; otherwise the rectangle's block center and radii start a
		// task with SHAPE and PATTERN.
		return c != null && c.getApi().startTask(world, SHAPE,
				oddRect.centerBlockX(), oddRect.centerBlockZ(),
				oddRect.radiusBlockX(), oddRect.radiusBlockZ(), PATTERN);
	}

	@Override
	public boolean resume(String world) {
		Chunky c = chunky();
		return c != null && c.getApi().continueTask(world);
	}

	@Override
	public boolean pause(String world) {
		Chunky c = chunky();
		return c != null && c.getApi().pauseTask(world);
	}

	@Override
	public synchronized void listen(Listener listener) {
		if (listening) {
			return;
		}
		Chunky c = chunky();
		if (c == null) {
			return;
		}
		listening = true;
		c.getApi().onGenerationProgress(e ->
				listener.progress(e.world(), e.chunks(), e.progress(), e.rate(), e.complete()));
		c.getEventBus().subscribe(GenerationTaskFinishEvent.class, event -> {
			GenerationTask t = event.generationTask();
			// 반복기를 다 돈 뒤 취소 상태일 때만 끝까지 생성한 것으로 본다.
			boolean exhausted = !t.getChunkIterator().hasNext();
			// A task that is cancelled with an empty iterator gives DISPATCHED, one cancelled with
			// chunks left gives CANCELLED, and one not cancelled gives PAUSED whatever the
			// iterator holds.
			Outcome outcome = exhausted && t.isCancelled() ? Outcome.DISPATCHED
					: t.isCancelled() ? Outcome.CANCELLED : Outcome.PAUSED;
			listener.finished(t.getSelection().world().getName(), sel(t.getSelection()), outcome);
		});
	}
}
