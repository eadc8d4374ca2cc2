/*
 * Drives automatic chunk pregeneration. evaluate runs on each sample, each login and after each
 * finished action. It gathers the online count, idle time, free disk, world borders and stored
 * per-world progress, asks PregenPolicy for a decision, then pauses our running sector or launches
 * the next one through ChunkyPort. Choosing and completing a sector run as DB transactions via
 * Env.db, and their results come back through Env.main, where stored, busy and the status snapshot
 * are updated. Chunky callbacks are re-posted the same way. start must run first to load progress;
 * shutdown sets closed so later signals are dropped.
 */
package kr.zallenex.mod.chunky;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.db.DbTask;
import kr.zallenex.core.db.Tx;
import kr.zallenex.core.pregen.ChunkRect;
import kr.zallenex.core.pregen.PregenAudit;
import kr.zallenex.core.pregen.PregenCursor;
import kr.zallenex.core.pregen.PregenPlan;
import kr.zallenex.core.pregen.PregenPolicy;
import kr.zallenex.core.pregen.PregenProgress;
import kr.zallenex.core.pregen.PregenRun;
import kr.zallenex.core.pregen.PregenSector;
import kr.zallenex.core.pregen.PregenState;
import kr.zallenex.core.pregen.PregenStore;
import kr.zallenex.core.pregen.PregenWorlds;
import kr.zallenex.core.pregen.PregenWorlds.World;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.LevelResource;

/**
 * 자동 청크 생성의 지휘자. 1초마다 {@link PregenPolicy}에 입력을 넘기고, 결정대로 Chunky 작업을
 * 시작·재개·멈춤하며, 구역이 끝나면 {@link PregenStore}에 완료를 적는다.
 *
 * <p>상태는 서버 스레드에서만 바꾼다. Chunky 이벤트와 DB 결과는 서버 스레드로 넘겨 처리한다.</p>
 */
final class ChunkyController {

	/** 띠 폭과 타일 크기(청크, 홀수). 31청크 ≈ 500블록. */
	static final int BAND = 31, TILE = 31;
	/** 서버가 빈 뒤 이만큼 지나야 자동으로 시작한다. */
	static final long IDLE_GRACE_MS = 120_000;
	/** 반복기를 다 돈 뒤 이만큼 진행 신호가 없으면 끝난 것으로 본다. */
	static final long QUIET_MS = 60_000;

	/** 게임과 DB에 닿는 부분. 실제로는 {@link GameEnv}, 시험에서는 가짜를 쓴다. */
	interface Env {
		<T> CompletableFuture<T> db(DbTask<T> task);

		/** 서버 스레드에서 실행한다. */
		void main(Runnable r);

		long now();

		int online();

		/** 월드 디스크의 남은 GiB, 모르면 -1. */
		long freeGiB();

		/** 월드 경계(청크). 월드가 올라와 있지 않으면 비어 있다. */
		Optional<ChunkRect> border(World world);

		PregenWorlds.Point spawn();
	}

	/** 한 월드의 이번 표집 결과. */
	private record Look(World world, boolean enabled, int target, boolean loaded, Optional<ChunkRect> limit,
			PregenProgress progress, boolean exhausted, boolean borderReached) {
	}

	/** DB에서 고른 구역. sector가 null이면 남은 구역이 없다. */
	private record Launch(World world, ChunkRect sector, boolean resume, PregenProgress progress) {
	}

	private final ChunkyPort port;
	private final Env env;
	/**
	 * Tracks the phase and timing of the current sector run; evaluate asks it whether the run has
	 * gone quiet.
	 */
	private final PregenRun run = new PregenRun();
	/** 월드별 저장된 진행 (서버 스레드). */
	private final Map<World, PregenProgress> stored = new EnumMap<>(World.class);
	/**
	 * held mirrors the hold flags saved in the DB and is passed to the policy. forced is set by
	 * the force command. busy is true while a launch or complete transaction is in flight, so no
	 * second one starts. closed is set by shutdown.
	 */
	private boolean held, forced, busy, closed;
	/** 마지막으로 시작한 구역의 월드. */
	private World runWorld;
	/**
	 * Wall ms at which the server was last seen empty, or -1 while players are online.
	 */
	private long emptySince;
	/**
	 * chunks, percent and rate hold the last Chunky progress for runWorld. They are reset when a
	 * sector starts and after a completion, and chunks is the count written on completion.
	 */
	private long chunks;
	private float percent;
	private double rate;
	/**
	 * Last error or notice for the status; a successful launch clears it.
	 */
	private String message = "";
	/**
	 * The world chosen by the last evaluate; force refuses with "allDone" when it is empty.
	 */
	private Optional<World> selected = Optional.empty();
	/** Counts evaluations, so one that ran nested inside an action's completion is not overwritten. */
	private int evaluations;
	/**
	 * volatile, because status() may be read off the server thread while evaluate replaces the
	 * snapshot.
	 */
	private volatile ChunkyStatus status = ChunkyStatus.OFF;
	/** Chunky's callbacks come on its own threads and are handed to the server thread. */
	private final ChunkyPort.Listener listener = new ChunkyPort.Listener() {
		@Override
		public void progress(String world, long chunks, float progress, double rate, boolean done) {
			env.main(() -> onProgress(world, chunks, progress, rate, done));
		}

		@Override
		public void finished(String world, ChunkyPort.Sel sel, ChunkyPort.Outcome outcome) {
			env.main(() -> onFinished(world, sel, outcome));
		}
	};

	ChunkyController(MinecraftServer server, ChunkyPort port) {
		this(port, new GameEnv(server));
	}

	ChunkyController(ChunkyPort port, Env env) {
		this.port = port;
		this.env = env;
		// The idle clock starts at construction, so the grace period cannot pass before the server
		// has been up that long.
		this.emptySince = env.now();
	}

	/** 저장된 진행을 읽고 Chunky 이벤트를 구독한다. 서버 스레드. */
	void start() {
		// join blocks the server thread until loading finishes, so the evaluate below already sees
		// stored progress.
		Map<World, PregenProgress> loaded = env.db(c -> {
			Map<World, PregenProgress> m = new EnumMap<>(World.class);
			for (World w : World.values()) PregenStore.load(c, w.id()).ifPresent(p -> m.put(w, p));
			return m;
		}).join();
		stored.putAll(loaded);
		// Any held world makes the controller held, since commands set the flag for all worlds
		// together.
		held = loaded.values().stream().anyMatch(PregenProgress::held);
		port.listen(listener);
		Utopia.LOG.info("[Utopia][Chunky] 자동 청크 생성 연동 시작 (Chunky {})", port.version());
		evaluate();
	}

	/** 서버가 멈출 때: 우리 작업을 멈추고 이후 신호를 버린다. */
	void shutdown() {
		Optional<World> own = ownRunning();
		closed = true;
		// Only a sector that is ours is paused; a foreign Chunky task keeps running.
		own.ifPresent(w -> port.pause(w.id()));
		run.stopped();
	}

	ChunkyStatus status() {
		return status;
	}

	void sample(MinecraftServer server) {
		// All of the periodic work happens in evaluate.
		evaluate();
	}

	void onLogin(int onlineCount) {
		// Pause at once instead of waiting for the next sample.
		if (onlineCount > 0) emptySince = -1;
		evaluate();
	}

	void onLogout(int onlineCountAfter) {
		// Only starts the idle clock when it is not already running, so an earlier start of the
		// empty period is kept.
		if (onlineCountAfter == 0 && emptySince < 0) emptySince = env.now();
	}

	CompletableFuture<String> force(String who) {
		return command(who, "chunky.force", false, true);
	}

	CompletableFuture<String> hold(String who) {
		return command(who, "chunky.hold", true, false);
	}

	CompletableFuture<String> auto(String who) {
		return command(who, "chunky.auto", false, false);
	}

	/** 세 명령의 공통: 보류 여부를 저장·감사하고 곧바로 다시 판단한다. */
	private CompletableFuture<String> command(String who, String action, boolean hold, boolean force) {
		CompletableFuture<String> out = new CompletableFuture<>();
		env.main(() -> {
			// These checks run on the server thread, so closed and selected are read consistently
			// with evaluate.
			if (closed) { out.complete("utopia.chunky.cmd.unavailable"); return; }
			// Forcing with no selected world writes nothing and replies that all is done.
			if (force && selected.isEmpty()) { out.complete("utopia.chunky.cmd.allDone"); return; }
			held = hold;
			forced = force;
			long now = env.now();
			String detail = PregenAudit.detail("all", env.online(), env.freeGiB());
			// The hold flag for every world and the audit row are written in one transaction.
			env.db(c -> Tx.run(c, () -> {
				for (World w : World.values()) PregenStore.setHeld(c, w.id(), hold);
				AuditLog.record(c, now, null, who, action, null, detail);
				return null;
			})).whenComplete((v, err) -> env.main(() -> {
				if (err != null) {
					Utopia.LOG.error("[Utopia][Chunky] {} 기록 실패", action, err);
					out.complete("utopia.error.internal");
					return;
				}
				// Re-evaluates before replying, so the command's effect is applied first. The
				// reply key follows the flags: hold gives "held", force gives "forced", otherwise
				// "auto".
				evaluate();
				out.complete("utopia.chunky.cmd." + (hold ? "held" : force ? "forced" : "auto"));
			}));
		});
		return out;
	}

	/** 표집 한 번: 입력을 모아 정책에 묻고 결정을 따른 뒤 상태를 갱신한다. 서버 스레드. */
	private void evaluate() {
		if (closed) return;
		// launch and complete can call evaluate from inside this one. Counting lets the outer call
		// see that a nested call has already written a newer status.
		int evaluation = ++evaluations;
		long now = env.now();
		int online = env.online();
		if (online > 0) emptySince = -1;
		else if (emptySince < 0) emptySince = now;
		long free = env.freeGiB();
		UtopiaConfig.Server cfg = UtopiaConfig.SERVER;
		// Subscribes once; a port that was not ready at start is retried here.
		if (port.ready()) port.listen(listener);
		// A sector that has gone QUIET_MS without signals after dispatch is recorded as done.
		if (run.lost(now, QUIET_MS) && runWorld != null) complete(runWorld);

		PregenWorlds.Point spawn = env.spawn();
		List<Look> looks = new ArrayList<>();
		List<PregenWorlds.Candidate> candidates = new ArrayList<>();
		for (World w : PregenWorlds.completeOrder(cfg.chunkyOrder.get())) {
			Look l = look(w, spawn, cfg);
			looks.add(l);
			candidates.add(new PregenWorlds.Candidate(w, l.enabled(), l.loaded(), l.progress().active(), l.exhausted()));
		}
		selected = PregenWorlds.select(candidates);
		// pick is the selected world's Look, or null when no world is selected.
		Look pick = selected.flatMap(w -> looks.stream().filter(l -> l.world() == w).findFirst()).orElse(null);
		Optional<World> own = ownRunning();
		boolean other = false;
		// other is true when any world has a Chunky task that is not our sector.
		for (World w : World.values()) other |= otherTask(w);

		// A dispatched sector counts as ours and running until its last chunks report in (or go
		// quiet), so it is neither restarted nor taken for a foreign task.
		boolean dispatched = run.phase() == PregenRun.Phase.DISPATCHED;
		// Idle time is passed as 0 while anyone is online. pick == null tells the policy nothing
		// is left to do.
		PregenPolicy.Decision d = PregenPolicy.decide(new PregenPolicy.Inputs(cfg.chunkyAutoEnabled.get(), port.ready(),
				online, online > 0 ? 0 : now - emptySince, free, cfg.chunkyMinFreeGiB.get(), other,
				own.isPresent() || dispatched,
				pick != null && pick.progress().active(), pick == null, held, forced), IDLE_GRACE_MS);
		// Pausing needs our sector running, and starting needs a selected world and no transaction
		// in flight.
		if (d.action() == PregenPolicy.Action.PAUSE && own.isPresent()) {
			port.pause(own.get().id());
			run.stopped();
			audit("chunky.pause", own.get(), online, free, "reason", d.reason());
		} else if (d.action() == PregenPolicy.Action.START && pick != null && !busy) {
			launch(pick, online, free);
		}
		// A nested evaluate already published a newer status, so this older one stops here.
		if (evaluation != evaluations) return;

		// BORDER_REACHED with every target inside its border means the targets are met.
		String state = d.state() == PregenState.BORDER_REACHED
				&& looks.stream().noneMatch(l -> l.enabled() && l.borderReached()) ? "ALL_DONE" : d.state().name();
		List<ChunkyStatus.WorldStatus> worlds = new ArrayList<>();
		long done = 0, total = 0;
		for (Look l : looks) {
			PregenProgress p = l.progress();
			// done sums sectors and total sums chunks across all worlds.
			done += p.doneSectors();
			total += p.completedChunks();
			// Per-world label: OFF if disabled; BORDER_REACHED or ALL_DONE if exhausted; RUNNING
			// if our sector runs there; the overall state if a sector is held but not running;
			// READY otherwise.
			String ws = !l.enabled() ? "OFF" : l.exhausted() ? (l.borderReached() ? "BORDER_REACHED" : "ALL_DONE")
					: own.orElse(null) == l.world() ? "RUNNING" : p.active() ? state : "READY";
			worlds.add(new ChunkyStatus.WorldStatus(l.world().id(), l.enabled(), l.target(),
					PregenWorlds.completedRadiusBlocks(p, l.limit()), p.doneSectors(), p.completedChunks(), ws));
		}
		PregenProgress active = pick == null ? null : pick.progress();
		status = new ChunkyStatus(state, port.ready(), cfg.chunkyAutoEnabled.get(), online,
				pick == null ? "" : pick.world().id(),
				active == null || !active.active() ? "" : active.sector().encode(),
				done, total, percent, rate, free, cfg.chunkyMinFreeGiB.get(), cfg.chunkyRadiusBlocks.get(),
				now, message, List.copyOf(worlds));
	}

	private Look look(World w, PregenWorlds.Point spawn, UtopiaConfig.Server cfg) {
		boolean enabled = switch (w) {
			case OVERWORLD -> cfg.chunkyOverworldEnabled.get();
			case NETHER -> cfg.chunkyNetherEnabled.get();
			case END -> cfg.chunkyEndEnabled.get();
		};
		int target = switch (w) {
			case OVERWORLD -> cfg.chunkyOverworldTargetBlocks.get();
			case NETHER -> cfg.chunkyNetherTargetBlocks.get();
			case END -> cfg.chunkyEndTargetBlocks.get();
		};
		PregenWorlds.Point center = PregenWorlds.center(w, spawn);
		Optional<ChunkRect> border = env.border(w);
		// limit is empty when the world is not loaded or when PregenWorlds.limit yields nothing
		// for this border and target.
		Optional<ChunkRect> limit = border.flatMap(b -> PregenWorlds.limit(center, b, target));
		PregenPlan plan = PregenPlan.of(center.x(), center.z(),
				PregenWorlds.initialRadius(cfg.chunkyRadiusBlocks.get(), target), BAND, TILE);
		PregenProgress p = stored.get(w);
		// The same rule as PregenStore.begin: stored progress is kept once it has done or holds a
		// sector, or when its plan is unchanged; otherwise a fresh plan takes over.
		if (p == null || !(p.doneSectors() > 0 || p.active() || p.plan().equals(plan))) {
			// A fresh plan starts at the START cursor with no sector or counts, and carries the
			// current held flag.
			p = new PregenProgress(plan, PregenCursor.START, null, held, null, 0, 0);
		}
		// Whether a border is present doubles as the world's loaded flag.
		return new Look(w, enabled, target, border.isPresent(), limit, p, PregenWorlds.exhausted(p, limit),
				border.map(b -> PregenWorlds.borderReached(center, b, target)).orElse(false));
	}

	/** 우리 구역을 지금 Chunky가 돌리고 있는 월드. */
	private Optional<World> ownRunning() {
		for (World w : World.values()) {
			PregenProgress p = stored.get(w);
			// The world counts as ours only when its stored progress has an active sector and
			// Chunky's running selection matches that sector.
			if (p != null && p.active() && port.running(w.id()).filter(s -> s.matches(p.sector())).isPresent()) {
				return Optional.of(w);
			}
		}
		return Optional.empty();
	}

	private boolean otherTask(World w) {
		PregenProgress p = stored.get(w);
		ChunkRect ours = p == null ? null : p.sector();
		Optional<ChunkyPort.Sel> running = port.running(w.id());
		// With a task running, only whether it matches our sector matters. Otherwise the policy
		// weighs a saved, uncancelled task and whether it is ours.
		if (running.isPresent()) return PregenPolicy.otherTask(true, running.get().matches(ours), false, false);
		Optional<ChunkyPort.Saved> saved = port.saved(w.id());
		return PregenPolicy.otherTask(false, false, saved.isPresent() && !saved.get().cancelled(),
				saved.isPresent() && saved.get().sel().matches(ours));
	}

	/** 구역을 정해 저장하고(markActive) Chunky에 넘긴다. */
	private void launch(Look l, int online, long free) {
		// busy is set before the async work and cleared on the server thread, so evaluate cannot
		// launch twice.
		busy = true;
		World w = l.world();
		// An active sector is finished even when its world no longer has a limit.
		ChunkRect limit = l.limit().orElse(null);
		PregenPlan plan = l.progress().plan();
		env.db(c -> Tx.run(c, () -> {
			// In one transaction: begin the plan, rescan if the limit requires it, then resume an
			// active sector or mark the next one from the cursor.
			PregenProgress p = PregenStore.begin(c, w.id(), plan);
			if (limit != null && p.needsRescan(limit)) {
				PregenStore.rescan(c, w.id(), limit);
				p = PregenStore.load(c, w.id()).orElseThrow();
			}
			if (p.active()) return new Launch(w, p.sector(), true, p);
			// Without a limit no new sector can be chosen, which reads as nothing left.
			Optional<PregenSector> next = limit == null ? Optional.empty() : p.plan().firstFrom(p.cursor(), limit);
			if (next.isEmpty()) return new Launch(w, null, false, p);
			PregenStore.markActive(c, w.id(), next.get().chunky(), next.get().cursor(), limit);
			return new Launch(w, next.get().chunky(), false, PregenStore.load(c, w.id()).orElseThrow());
		})).whenComplete((r, err) -> env.main(() -> {
			busy = false;
			if (err != null) {
				message = "구역을 고르지 못했습니다: " + err;
				Utopia.LOG.error("[Utopia][Chunky] 구역 선택 실패", err);
				return;
			}
			// stored is updated even when closed or when no sector is left, so the next evaluate
			// sees the world as exhausted.
			stored.put(w, r.progress());
			if (closed || r.sector() == null) return;
			String id = w.id();
			// Resumes only if Chunky still holds a saved, uncancelled task for the same sector;
			// otherwise the sector is started anew.
			boolean resume = r.resume() && port.saved(id)
					.filter(s -> !s.cancelled() && s.sel().matches(r.sector())).isPresent();
			if (!(resume ? port.resume(id) : port.start(id, r.sector()))) {
				message = "Chunky가 작업을 받지 않았습니다: " + id;
				return;
			}
			message = "";
			runWorld = w;
			chunks = 0;
			percent = 0;
			rate = 0;
			run.started(env.now());
			audit(resume ? "chunky.resume" : "chunky.start", w, online, free, "sector", r.sector().encode());
			// Report RUNNING now rather than at the next sample.
			evaluate();
		}));
	}

	private void onProgress(String world, long chunks, float progress, double rate, boolean done) {
		// Progress for other worlds, or arriving after shutdown, is ignored.
		if (closed || runWorld == null || !runWorld.id().equals(world)) return;
		this.chunks = chunks;
		this.percent = progress;
		this.rate = rate;
		// complete runs when run.progress reports the sector finished.
		if (run.progress(env.now(), done)) complete(runWorld);
	}

	private void onFinished(String world, ChunkyPort.Sel sel, ChunkyPort.Outcome outcome) {
		if (closed) return;
		World w = null;
		// Maps Chunky's world id back to the enum; an unknown id leaves w null, and the event is
		// ignored.
		for (World x : World.values()) if (x.id().equals(world)) w = x;
		PregenProgress p = w == null ? null : stored.get(w);
		// Tasks that are not our current sector belong to someone else and are left alone.
		if (p == null || !p.active() || !sel.matches(p.sector())) return;
		switch (outcome) {
			// DISPATCHED means every chunk was handed out; completion waits for the last progress
			// report or for the quiet timeout.
			case DISPATCHED -> run.dispatched(env.now());
			case PAUSED -> run.stopped();
			case CANCELLED -> {
				// Someone cancelled our sector in Chunky: stay held until an admin says 자동 or 지금.
				run.stopped();
				held = true;
				forced = false;
				message = "Chunky에서 작업이 취소되어 멈췄습니다 (/관리 청크생성 자동 으로 재개)";
				World hw = w;
				// Only this world's hold flag is saved here, and the write is not awaited.
				env.db(c -> { PregenStore.setHeld(c, hw.id(), true); return null; });
				audit("chunky.cancelled", w, env.online(), env.freeGiB(), "sector", p.sector().encode());
			}
		}
	}

	/** 구역 완료: 커서를 다음으로 옮기고 완료 수를 더한다. */
	private void complete(World w) {
		PregenProgress p = stored.get(w);
		// Stopping run first keeps the quiet check from firing again for this sector.
		run.stopped();
		// Does nothing when no sector is active or another transaction is in flight.
		if (p == null || !p.active() || busy) return;
		busy = true;
		// chunks and now are captured before the async transaction, since the fields may change
		// while it runs.
		long n = chunks;
		long now = env.now();
		String detail = PregenAudit.detail(w.id(), env.online(), env.freeGiB(),
				"sector", p.sector().encode(), "chunks", String.valueOf(n));
		env.db(c -> Tx.run(c, () -> {
			PregenProgress cur = PregenStore.load(c, w.id()).orElseThrow();
			// Re-read inside the transaction; if the sector is no longer active, it is returned
			// unchanged.
			if (!cur.active()) return cur;
			// Records the limit saved when the sector was marked active, falling back to the
			// sector itself.
			ChunkRect used = PregenStore.loadActiveLimit(c, w.id()).orElse(cur.sector());
			PregenStore.complete(c, w.id(), cur.plan().after(cur.cursor()), n, used);
			AuditLog.record(c, now, null, "server", "chunky.complete", w.id(), detail);
			return PregenStore.load(c, w.id()).orElseThrow();
		})).whenComplete((r, err) -> env.main(() -> {
			busy = false;
			if (err != null) {
				message = "구역 완료를 기록하지 못했습니다: " + err;
				Utopia.LOG.error("[Utopia][Chunky] 구역 완료 기록 실패", err);
				return;
			}
			stored.put(w, r);
			chunks = 0;
			percent = 0;
			rate = 0;
			// The next sector may start at once.
			evaluate();
		}));
	}

	/** chunky.* 감사 한 줄 (기다리지 않는다). */
	private void audit(String action, World w, int online, long free, String... extra) {
		long now = env.now();
		String detail = PregenAudit.detail(w.id(), online, free, extra);
		// Submitted without waiting, so the caller continues at once.
		env.db(c -> {
			AuditLog.record(c, now, null, "server", action, w.id(), detail);
			return null;
		});
	}

	/** 실제 서버와 DB. */
	private static final class GameEnv implements Env {
		private final MinecraftServer server;

		GameEnv(MinecraftServer server) {
			this.server = server;
		}

		@Override
		public <T> CompletableFuture<T> db(DbTask<T> task) {
			return UtopiaServer.get().db().submit(task);
		}

		@Override
		public void main(Runnable r) {
			// Queues the task for the server thread to run.
			server.execute(r);
		}

		@Override
		public long now() {
			return System.currentTimeMillis();
		}

		@Override
		public int online() {
			return server.m_7416_();
		}

		@Override
		public long freeGiB() {
			try {
				// Shifting by 30 converts bytes to whole GiB, rounding down; any failure reads as
				// -1, meaning unknown.
				return Files.getFileStore(server.m_129843_(LevelResource.f_78182_)).getUsableSpace() >> 30;
			} catch (IOException | RuntimeException unknown) {
				return -1;
			}
		}

		@Override
		public Optional<ChunkRect> border(World world) {
			ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(world.id())));
			// A dimension that is not loaded yields no border.
			if (level == null) return Optional.empty();
			// Example of the conversion below: a min edge at -100.5 blocks floors to -101, which
			// is chunk -7; a max edge at 100.0 becomes 99 after ceil minus 1, which is chunk 6.
			WorldBorder b = level.m_6857_();
			// Every chunk that the border touches, in chunk coordinates (max is exclusive in blocks).
			return Optional.of(new ChunkRect(
					Math.floorDiv((long) Math.floor(b.m_61955_()), 16), Math.floorDiv((long) Math.floor(b.m_61956_()), 16),
					Math.floorDiv((long) Math.ceil(b.m_61957_()) - 1, 16), Math.floorDiv((long) Math.ceil(b.m_61958_()) - 1, 16)));
		}

		@Override
		public PregenWorlds.Point spawn() {
			var pos = server.m_129783_().m_220360_();
			// Only the horizontal x and z of the spawn are kept.
			return new PregenWorlds.Point(pos.m_123341_(), pos.m_123343_());
		}
	}
}
