/*
 * Registers the 청크생성 command tree. 상태 prints a ChunkyStatus snapshot at once. 지금, 멈춤 and 자동 pass
 * the source's name to ChunkyJobs and report the translation key that the returned future
 * completes with. Those replies are sent later on the server executor, so these commands return 1
 * before the action finishes.
 */
package kr.zallenex.mod.chunky;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.concurrent.CompletableFuture;

import kr.zallenex.mod.command.Msg;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * /청크생성 — 자동 청크 생성의 상태 조회와 조종(지금/멈춤/자동).
 */
public final class ChunkyCommands {

	private ChunkyCommands() {
	}

	public static LiteralArgumentBuilder<CommandSourceStack> node() {
		return Commands.m_82127_("청크생성")
				.then(Commands.m_82127_("상태").executes(ctx -> {
					ChunkyStatus s = ChunkyJobs.status();
					// The ALL_DONE state is shown with fixed text; every other state is looked up
					// as a utopia.chunky.state translation key.
					Component state = "ALL_DONE".equals(s.state())
							? Component.m_237113_("목표 완료")
							: Component.m_237115_("utopia.chunky.state." + s.state());
					// An empty sector prints as -, and a negative freeGiB means unknown and prints
					// as ?.
					Msg.info(ctx.getSource(), "utopia.chunky.status",
							state,
							s.sector().isEmpty() ? "-" : s.sector(),
							s.doneSectors(), s.completedChunks(),
							String.format("%.1f", s.progress()),
							s.online(),
							s.freeGiB() < 0 ? "?" : String.valueOf(s.freeGiB()));
					for (ChunkyStatus.WorldStatus world : s.worlds()) {
						// A target of 0 means generating up to the world border.
						String target = world.targetBlocks() == 0 ? "월드 경계까지"
								: world.targetBlocks() + "블록";
						String line = world.world() + " · " + world.state()
								+ " · 목표 " + target
								+ " · 완료 반지름 " + world.generatedRadiusBlocks()
								+ "블록 · " + world.doneSectors() + "구역"
								+ " · " + world.completedChunks() + "청크";
						ctx.getSource().m_288197_(() -> Msg.prefix().m_7220_(Component.m_237113_(line)), false);
					}
					if (!s.message().isEmpty()) {
						Msg.info(ctx.getSource(), "utopia.chunky.status.message", s.message());
					}
					return 1;
				}))
				.then(Commands.m_82127_("지금").executes(ctx -> run(ctx.getSource(),
						ChunkyJobs.force(ctx.getSource().m_81368_()))))
				.then(Commands.m_82127_("멈춤").executes(ctx -> run(ctx.getSource(),
						ChunkyJobs.hold(ctx.getSource().m_81368_()))))
				.then(Commands.m_82127_("자동").executes(ctx -> run(ctx.getSource(),
						ChunkyJobs.auto(ctx.getSource().m_81368_()))));
	}

	private static int run(CommandSourceStack source, CompletableFuture<String> result) {
		// Keys ending in .allDone get fixed text, the three success suffixes get an ok message,
		// and any other key, including the unavailable key, gets an error.
		result.thenAcceptAsync(key -> {
			if (key.endsWith(".allDone")) {
				source.m_81352_(Msg.prefix().m_7220_(Component.m_237113_(
						"지금 시작할 월드가 없습니다 (목표 완료 또는 월드 대기 중)")));
			} else if (key.endsWith(".forced") || key.endsWith(".held") || key.endsWith(".auto")) {
				Msg.ok(source, key);
			} else {
				Msg.error(source, key);
			}
		}, source.m_81377_());
		return 1;
	}
}
