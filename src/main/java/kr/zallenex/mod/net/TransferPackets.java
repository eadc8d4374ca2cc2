/*
 * Carries a money transfer between client and server. The client encodes a Request. The server
 * handler passes it, together with the sender's own identity, to EconomyService.send. When that
 * future completes, the handler turns the TransferOutcome into a Result and sends it back on the
 * server executor. The requestId travels unchanged into the Result so the client can match each
 * reply to its request, and Result reaches ClientNet.deliver only on the client side.
 */
package kr.zallenex.mod.net;

import java.util.UUID;
import java.util.function.Supplier;

import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.economy.EconomyService;
import kr.zallenex.mod.economy.TransferOutcome;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 송금: 클라의 이체 요청을 서버가 처리하고 결과를 되돌려준다. */
public final class TransferPackets {

	private TransferPackets() {
	}

	/** 클라가 보내는 송금 요청 — 요청 번호와 수수료(bps)를 함께 보낸다. */
	public record Request(UUID requestId, UUID target, long amount, String memo, int feeBps) {

		/**
		 * Write order must match decode field for field; the 256 memo limit here is paired with
		 * the same limit in decode.
		 */
		public void encode(FriendlyByteBuf buf) {
			buf.m_130077_(requestId);
			buf.m_130077_(target);
			buf.writeLong(amount);
			buf.m_130072_(memo, 256);
			buf.m_130130_(feeBps);
		}

		public static Request decode(FriendlyByteBuf buf) {
			return new Request(buf.m_130259_(), buf.m_130259_(), buf.readLong(),
					buf.m_130136_(256), buf.m_130242_());
		}

		/**
		 * The packet is marked handled before the sender check, so a packet without a sender is
		 * still consumed. Sender UUID and name come from the connected player, and only target,
		 * amount, memo, requestId and feeBps come from the packet.
		 */
		public void handle(Supplier<NetworkEvent.Context> ctx) {
			var player = ctx.get().getSender();
			ctx.get().setPacketHandled(true);
			if (player == null) {
				return;
			}
			UtopiaServer u = UtopiaServer.get();
			EconomyService.send(player.m_20148_(), player.m_36316_().getName(), target,
					amount, memo, requestId, feeBps)
					.whenCompleteAsync((outcome, error) -> {
						// A failed transfer future is logged and replaced with a generic failure
						// outcome, so the client still gets a Result for its requestId.
						if (error != null) {
							Utopia.LOG.error("[Utopia] 송금 처리 실패", error);
							outcome = TransferOutcome.fail("utopia.error.internal");
						}
						// Skips the reply for a player who disconnected while the transfer was
						// pending.
						if (!player.m_9232_()) {
							UtopiaNet.sendTo(player, Result.of(requestId, outcome));
						}
					}, u.server());
		}
	}

	/** 서버가 돌려주는 결과 — 성공이면 새 잔액, 실패면 언어 키. */
	public record Result(UUID requestId, boolean ok, String messageKey, long newBalance,
						 long amount, String toName) {

		/**
		 * On success the key is the fixed sent key, otherwise the outcome's error key; a null
		 * toName becomes an empty string because encode writes it as a plain string.
		 */
		static Result of(UUID requestId, TransferOutcome o) {
			return new Result(requestId, o.ok(), o.ok() ? "utopia.money.ui.sent" : o.errorKey(),
					o.newBalance(), o.amount(), o.toName() == null ? "" : o.toName());
		}

		public void encode(FriendlyByteBuf buf) {
			buf.m_130077_(requestId);
			buf.writeBoolean(ok);
			buf.m_130072_(messageKey, 128);
			buf.writeLong(newBalance);
			buf.writeLong(amount);
			buf.m_130072_(toName, 32);
		}

		public static Result decode(FriendlyByteBuf buf) {
			return new Result(buf.m_130259_(), buf.readBoolean(), buf.m_130136_(128),
					buf.readLong(), buf.readLong(), buf.m_130136_(32));
		}

		public void handle(Supplier<NetworkEvent.Context> ctx) {
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
			ctx.get().setPacketHandled(true);
		}
	}
}
