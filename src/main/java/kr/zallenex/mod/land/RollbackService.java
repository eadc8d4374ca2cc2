/*
 * Reverts block changes logged for one target player within a radius and time window. It flushes
 * the block logger, then builds the plan and writes an audit record on the database executor. Back
 * on the server thread it places each block and returns how many were set.
 */
package kr.zallenex.mod.land;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.blocklog.BlockAction;
import kr.zallenex.core.blocklog.BlockEntry;
import kr.zallenex.core.blocklog.BlockLog;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class RollbackService {
	private RollbackService() {
	}

	public static CompletableFuture<Integer> rollback(MinecraftServer server, String actorName, UUID actor, UUID target, ServerLevel level, BlockPos center, int minutes, int radius) {
		// Flushed first so that changes still buffered are in the log the plan reads.
		BlockLogger.flush();
		UtopiaServer u = UtopiaServer.get();
		// For example, minutes 30 gives since = now minus 1 800 000 ms; the long literal keeps the
		// product from overflowing an int.
		long since = System.currentTimeMillis() - minutes * 60_000L;
		String dim = level.m_46472_().m_135782_().toString();
		return u.db().submit(c -> {
			List<BlockEntry> plan = BlockLog.rollbackPlan(c, target, dim, center.m_123341_(), center.m_123342_(), center.m_123343_(), radius, since);
			AuditLog.record(c, System.currentTimeMillis(), actor, actorName, "admin.rollback", target.toString(), minutes + "분 반경" + radius + " " + plan.size() + "건");
			return plan;
		}).thenApplyAsync(plan -> {
			// 서버 스레드에서 계획 순서대로 되돌리기
			int n = 0;
			for (BlockEntry e : plan) {
				ServerLevel lv = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(e.dim())));
				// Entries for a dimension the server does not have are skipped and not counted.
				if (lv == null)
					continue;
				BlockPos pos = new BlockPos(e.x(), e.y(), e.z());
				BlockState state = Blocks.f_50016_.m_49966_();
				// A logged break restores the recorded state, and any other action becomes air.
				// States that fail to parse are logged and skipped without being counted.
				if (e.action() == BlockAction.BREAK) {
					try {
						state = BlockStateParser.m_245437_(lv.m_246945_(Registries.f_256747_), e.state(), false).f_234748_();
					} catch (Exception ex) {
						Utopia.LOG.warn("[Utopia] 롤백: 블록 상태 해석 실패 {}", e.state());
						continue;
					}
				}
				// Flag 3 updates neighbours and sends the change to clients.
				lv.m_7731_(pos, state, 3);
				n++;
			}
			return n;
		}, server);
	}
}
