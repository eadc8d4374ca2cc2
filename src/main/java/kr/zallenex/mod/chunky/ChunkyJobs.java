/*
 * Starts and stops the Chunky integration from Forge server events and forwards ticks, logins,
 * logouts and command requests to one shared ChunkyController. onStarted builds the controller
 * only on a dedicated server with the chunky mod loaded. The bridge is loaded by name, so a Chunky
 * mismatch fails inside the try block and not when this class loads. The handlers that forward
 * work read the volatile controller once into a local and do nothing while it is null; onStopping
 * clears it before shutting it down.
 */
package kr.zallenex.mod.chunky;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Chunky 연동의 기동·종료와 이벤트 배선.
 *
 * <p>전용 서버에서만 기동하며, Chunky가 설치되지 않았으면 아무것도 하지 않고
 * 상태는 NOT_INSTALLED가 된다.</p>
 */
@Mod.EventBusSubscriber(modid = "utopia")
public final class ChunkyJobs {

	/**
	 * Null before start, after a failed start and after stopping; written by the lifecycle
	 * handlers and read by command and event code.
	 */
	private static volatile ChunkyController controller;
	/**
	 * Set only by a failed start; while it is non-empty and no controller exists, status reports
	 * ERROR instead of READY or OFF.
	 */
	private static volatile String startFailure = "";
	/**
	 * Counted only by onTick, and only on end-phase ticks while a controller exists.
	 */
	private static int ticks;

	private ChunkyJobs() {
	}

	/** 모드 목록에 chunky가 로드되어 있는지로 판정한다. */
	private static boolean installed() {
		ModList mods = ModList.get();
		return mods != null && mods.isLoaded("chunky");
	}

	/** 현재 Chunky 연동 상태. */
	public static ChunkyStatus status() {
		// A live controller reports its own status; otherwise a fallback snapshot is built, with
		// freeGiB -1 meaning unknown.
		ChunkyController c = controller;
		if (c != null) {
			return c.status();
		}
		boolean installed = installed();
		if (!startFailure.isEmpty()) {
			return new ChunkyStatus("ERROR", installed, true, 0, "", "", 0, 0, 0, 0,
					-1, 0, 0, 0, startFailure, List.of());
		}
		boolean enabled;
		try {
			// Reading the config before it is loaded throws, and that case is treated as disabled.
			enabled = UtopiaConfig.SERVER.chunkyAutoEnabled.get();
		} catch (RuntimeException notLoadedYet) {
			enabled = false;
		}
		// For example, Chunky installed with auto generation disabled gives OFF, and a missing
		// Chunky gives NOT_INSTALLED whatever the config says.
		String state = !installed ? "NOT_INSTALLED" : enabled ? "READY" : "OFF";
		return new ChunkyStatus(state, installed, enabled, 0, "", "", 0, 0, 0, 0,
				-1, 0, 0, 0, "", List.of());
	}

	@SubscribeEvent
	public static void onStarted(ServerStartedEvent event) {
		if (FMLEnvironment.dist != Dist.DEDICATED_SERVER) {
			return;
		}
		if (!installed()) {
			Utopia.LOG.warn("[Utopia][Chunky] Chunky 모드가 없어 자동 청크 생성을 쓰지 않습니다");
			return;
		}
		try {
			// 브리지는 Chunky 클래스를 직접 참조하므로 이름으로만 불러오고, 연결 실패는 아래에서 받는다.
			ChunkyPort port = (ChunkyPort) Class.forName("kr.zallenex.mod.chunky.ChunkyBridge")
					.getDeclaredConstructor().newInstance();
			ChunkyController c = new ChunkyController(event.getServer(), port);
			// Published before start so status and commands can see it during startup; the catch
			// clears it again if start throws.
			controller = c;
			c.start();
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			// 실패 원인은 상태와 로그에 남기고, 서버 기동은 막지 않는다.
			controller = null;
			startFailure = "Chunky 연동을 시작하지 못했습니다 (Chunky 1.3.146인지 확인하세요): " + e;
			Utopia.LOG.error("[Utopia][Chunky] Chunky 연동을 시작하지 못했습니다 "
					+ "(버전이 1.3.146인지 확인하세요)", e);
		}
	}

	/**
	 * Highest priority shuts the controller down before other stopping handlers run.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onStopping(ServerStoppingEvent event) {
		ChunkyController c = controller;
		// Clearing the field first means ticks and commands that arrive during shutdown find no
		// controller.
		controller = null;
		if (c != null) {
			c.shutdown();
		}
	}

	@SubscribeEvent
	public static void onTick(TickEvent.ServerTickEvent event) {
		ChunkyController c = controller;
		if (c == null || event.phase != TickEvent.Phase.END) {
			return;
		}
		// 20틱마다 한 번 표집한다.
		if (++ticks < 20) {
			return;
		}
		// For example, counts 1 to 19 return early, and the 20th counted tick samples and resets
		// the counter to 0.
		ticks = 0;
		c.sample(event.getServer());
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		ChunkyController c = controller;
		if (c != null && event.getEntity().m_20194_() != null) {
			// Passes the online player count, which already includes the player who just joined.
			c.onLogin(event.getEntity().m_20194_().m_7416_());
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		ChunkyController c = controller;
		if (c != null && event.getEntity().m_20194_() != null) {
			// 로그아웃 중인 본인은 아직 목록에 있다 — 자신을 빼서 센다.
			c.onLogout(Math.max(0, event.getEntity().m_20194_().m_7416_() - 1));
		}
	}

	/** ChunkyCommands가 쓰는 입구들. */
	static CompletableFuture<String> force(String who) {
		ChunkyController c = controller;
		// Without a controller the future completes at once with the unavailable key, which
		// ChunkyCommands reports as an error.
		return c == null ? CompletableFuture.completedFuture("utopia.chunky.cmd.unavailable")
				: c.force(who);
	}

	static CompletableFuture<String> hold(String who) {
		ChunkyController c = controller;
		return c == null ? CompletableFuture.completedFuture("utopia.chunky.cmd.unavailable")
				: c.hold(who);
	}

	static CompletableFuture<String> auto(String who) {
		ChunkyController c = controller;
		return c == null ? CompletableFuture.completedFuture("utopia.chunky.cmd.unavailable")
				: c.auto(who);
	}
}
