/*
 * Drives the home, warp and teleport-request screen. The client sends Action or RenameHome, and
 * the server runs the matching TravelService call. Once that future completes on the server
 * executor, the server replies with a message key (CashPackets.Result or RenameResult) followed by
 * a fresh Data snapshot from send. send loads homes, warps and three fees in one database task. It
 * then formats positions and resolves the pending requester's name back on the server thread.
 */
package kr.zallenex.mod.net;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.core.travel.Pos;
import kr.zallenex.core.travel.Travel;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.travel.TravelService;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 이동 UI: 집/워프/TPA 화면의 데이터와 실행 요청. */
public final class TravelPackets {

	private TravelPackets() {
	}

	/** 화면이 그릴 스냅샷 — 목록·현재 비용·대기 중 요청. */
	public record Data(List<Place> homes, List<Place> warps, int maxHomes,
					   long homeCost, long warpCost, long tpaCost, String pendingFrom) {

		/**
		 * Homes, then warps, are each written as a counted list of name and where pairs in the
		 * order decode reads them; every string limit here must equal its counterpart in decode.
		 */
		public void encode(FriendlyByteBuf b) {
			for (var l : List.of(homes, warps)) {
				b.m_236828_(l, (bb, p) -> {
					bb.m_130072_(p.name(), 64);
					bb.m_130072_(p.where(), 64);
				});
			}
			b.m_130130_(maxHomes);
			b.writeLong(homeCost);
			b.writeLong(warpCost);
			b.writeLong(tpaCost);
			b.m_130072_(pendingFrom, 32);
		}

		/**
		 * Reads the lists in the order encode wrote them; reading w first would put warps into the
		 * home list.
		 */
		public static Data decode(FriendlyByteBuf b) {
			var h = b.m_236845_(bb -> new Place(bb.m_130136_(64), bb.m_130136_(64)));
			var w = b.m_236845_(bb -> new Place(bb.m_130136_(64), bb.m_130136_(64)));
			return new Data(h, w, b.m_130242_(), b.readLong(), b.readLong(),
					b.readLong(), b.m_130136_(32));
		}

		public void handle(Supplier<NetworkEvent.Context> ctx) {
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
			ctx.get().setPacketHandled(true);
		}
	}

	/** 목록의 한 곳 — 이름과 사람이 읽을 위치. */
	public record Place(String name, String where) {
	}

	/** 클라 → 서버: 집/워프/스폰 이동, 집 저장·삭제, TPA 요청/응답. */
	public record Action(String action, String name, UUID target) {

		public void encode(FriendlyByteBuf b) {
			b.m_130072_(action, 16);
			b.m_130072_(name, 64);
			// target is written as nullable, so actions other than tpa may carry no UUID.
			b.m_236821_(target, (bb, id) -> bb.m_130077_(id));
		}

		public static Action decode(FriendlyByteBuf b) {
			return new Action(b.m_130136_(16), b.m_130136_(64),
					b.m_236868_(bb -> bb.m_130259_()));
		}

		public void handle(Supplier<NetworkEvent.Context> ctx) {
			ServerPlayer p = ctx.get().getSender();
			ctx.get().setPacketHandled(true);
			if (p == null) {
				return;
			}
			// A blank name falls back to TravelService.DEFAULT_HOME, otherwise surrounding
			// whitespace is stripped, so " base " and "base" address the same home.
			String n = name.isBlank() ? TravelService.DEFAULT_HOME : name.strip();
			CompletableFuture<String> f = switch (action) {
				case "home" -> TravelService.home(p, n);
				case "warp" -> TravelService.warp(p, n);
				case "spawn" -> TravelService.spawn(p);
				case "sethome" -> TravelService.setHome(p, n);
				case "delhome" -> TravelService.deleteHome(p, n);
				case "accept" -> TravelService.accept(p);
				// deny returns its key directly, so it is wrapped in an already completed future
				// to share the common reply path.
				case "deny" -> CompletableFuture.completedFuture(TravelService.deny(p));
				case "tpa" -> {
					// The target is looked up among online players by UUID; a missing UUID or an
					// offline target answers with the no_request key instead of creating a
					// request.
					ServerPlayer t = target == null ? null
							: p.m_20194_().m_6846_().m_11259_(target);
					yield CompletableFuture.completedFuture(
							t == null ? "utopia.travel.no_request" : TravelService.request(p, t));
				}
				// An unknown action yields an empty key, which sends no message but still
				// refreshes the snapshot.
				default -> CompletableFuture.completedFuture("");
			};
			UtopiaServer u = UtopiaServer.get();
			f.thenAcceptAsync(k -> {
				// An empty key means nothing to report; the snapshot is sent either way, after any
				// key message.
				if (!k.isEmpty()) {
					UtopiaNet.sendTo(p, new CashPackets.Result(k));
				}
				send(p); // 새 잔액/목록이 반영된 최신 스냅샷
			}, u.server());
		}
	}

	/** 집 이름 바꾸기 요청 — requestId를 결과에 그대로 돌려준다. */
	public record RenameHome(String oldName, String newName, long requestId) {

		public void encode(FriendlyByteBuf b) {
			b.m_130072_(oldName, 64);
			b.m_130072_(newName, 64);
			b.writeLong(requestId);
		}

		public static RenameHome decode(FriendlyByteBuf b) {
			return new RenameHome(b.m_130136_(64), b.m_130136_(64), b.readLong());
		}

		public void handle(Supplier<NetworkEvent.Context> ctx) {
			ServerPlayer p = ctx.get().getSender();
			ctx.get().setPacketHandled(true);
			if (p == null) {
				return;
			}
			UtopiaServer u = UtopiaServer.get();
			// A failed rename is logged and mapped to the internal error key, so the client always
			// gets a RenameResult with its requestId, followed by a refreshed snapshot.
			TravelService.renameHome(p, oldName, newName)
					.whenCompleteAsync((key, error) -> {
						if (error != null) {
							Utopia.LOG.error("[Utopia] 홈 이름 변경 실패", error);
							key = "utopia.error.internal";
						}
						UtopiaNet.sendTo(p, new RenameResult(requestId, key));
						send(p); // 바뀐 이름이 반영된 최신 스냅샷
					}, u.server());
		}
	}

	/** 이름 바꾸기 결과 — 요청 번호와 결과 키. */
	public record RenameResult(long requestId, String key) {

		public void encode(FriendlyByteBuf b) {
			b.writeLong(requestId);
			b.m_130072_(key, 64);
		}

		public static RenameResult decode(FriendlyByteBuf b) {
			return new RenameResult(b.readLong(), b.m_130136_(64));
		}

		public void handle(Supplier<NetworkEvent.Context> ctx) {
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
			ctx.get().setPacketHandled(true);
		}
	}

	/**
	 * Drops the minecraft: prefix and truncates coordinates toward zero, e.g. minecraft:overworld
	 * at (10.7, 64.0, -3.9) becomes "overworld 10 64 -3".
	 */
	static String where(Pos p) {
		return p.dim().replace("minecraft:", "") + " "
				+ (int) p.x() + " " + (int) p.y() + " " + (int) p.z();
	}

	/** 플레이어에게 최신 이동 스냅샷을 보낸다(집·워프·비용·대기 중 TPA 요청). */
	static void send(ServerPlayer p) {
		UtopiaServer u = UtopiaServer.get();
		// All five reads run in one database task, and the result array is indexed 0 homes, 1
		// warps, then 2, 3 and 4 for the home, warp and TPA fees.
		u.db().submit(c -> new Object[]{
				Travel.homes(c, p.m_20148_()), Travel.warps(c),
				Fees.charge(c, Fees.Kind.HOME, p.m_20148_()),
				Fees.charge(c, Fees.Kind.WARP, p.m_20148_()),
				Fees.charge(c, Fees.Kind.TPA, p.m_20148_())
		}).thenAcceptAsync(r -> {
			var homes = (java.util.Map<String, Pos>) r[0];
			var warps = (java.util.Map<String, Pos>) r[1];
			List<Place> h = new java.util.ArrayList<>();
			// Home entries show only truncated coordinates such as "10, 64, -3", while warps go
			// through where and include the dimension.
			homes.forEach((n, pos) -> h.add(new Place(n,
					(int) pos.x() + ", " + (int) pos.y() + ", " + (int) pos.z())));
			List<Place> w = new java.util.ArrayList<>();
			warps.forEach((n, pos) -> w.add(new Place(n, where(pos))));
			// The pending requester's UUID is resolved to a name through the player directory; no
			// request or an unknown player becomes an empty string.
			String from = TravelService.pendingFrom(p.m_20148_())
					.flatMap(u.players()::byUuid).map(PlayerInfo::name).orElse("");
			UtopiaNet.sendTo(p, new Data(h, w,
					UtopiaConfig.SERVER.maxHomes.get(),
					(long) r[2], (long) r[3], (long) r[4], from));
		}, u.server());
	}
}
