/*
 * Issues invites and checks invite codes. invite validates the requested name and obtains a game
 * profile, either looked up asynchronously or built from the name, and rejects banned profiles. It
 * then records the invite and an audit entry in one database task and whitelists the profile back
 * on the server executor. verify takes a code from a player held in PendingPlayers and checks it,
 * creating the player row in the same database task. On the server executor it then releases,
 * kicks or de-whitelists that player by result, notifying the inviter on success or removal.
 */
package kr.zallenex.mod.invite;

import com.mojang.authlib.GameProfile;

import java.security.SecureRandom;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.invite.Invite;
import kr.zallenex.core.invite.InviteCodes;
import kr.zallenex.core.invite.Invites;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.core.player.PlayerRepository;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.NotificationService;
import kr.zallenex.mod.net.InvitePackets;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.server.PlayerEvents;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.Util;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * 초대 발급과 코드 확인.
 */
public final class InviteService {
	/**
	 * The name is stripped before matching, so " Alex " passes as "Alex"; it must be 3 to 16
	 * letters, digits or underscores.
	 */
	private static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
	private static final SecureRandom RANDOM = new SecureRandom();

	private InviteService() {
	}

	/**
	 * On failure, name carries the rejected name, code is empty and expiresAt is 0.
	 */
	public record Outcome(String errorKey, String name, String code, long expiresAt) {
		public boolean ok() {
			return errorKey == null;
		}

		static Outcome fail(String key, String name) {
			return new Outcome(key, name, "", 0);
		}
	}

	/**
	 * 초대를 발급한다.
	 *
	 * <p>계정을 확인하고 초대를 DB에 기록한 뒤, 서버 스레드에서 손님을 화이트리스트에 넣는다.</p>
	 */
	public static CompletableFuture<Outcome> invite(UUID inviter, String inviterName, String rawName) {
		UtopiaServer u = UtopiaServer.get();
		MinecraftServer server = u.server();

		String name = rawName.strip();

		if (!NAME.matcher(name).matches()) {
			return CompletableFuture.completedFuture(Outcome.fail("utopia.invite.error.bad_name", name));
		}

		// A name already known to the player repository is rejected before any profile lookup.
		if (u.players().byName(name).isPresent()) {
			return CompletableFuture.completedFuture(Outcome.fail("utopia.invite.error.already", name));
		}

		// 온라인 모드면 실존하는 계정만 통과시킨다. 오프라인이면 오프라인 UUID로 프로필을 만든다.
		CompletableFuture<Optional<GameProfile>> profile = server.m_129797_()
				? CompletableFuture.supplyAsync(() -> server.m_129927_().m_10996_(name), Util.m_183991_())
				: CompletableFuture.completedFuture(Optional.of(new GameProfile(UUIDUtil.m_235879_(name), name)));

		// The continuation runs on the server executor; the early failures below complete at once
		// without touching the database.
		return profile.thenComposeAsync(op -> {
			if (op.isEmpty()) {
				return CompletableFuture.completedFuture(Outcome.fail("utopia.invite.error.no_account", name));
			}

			GameProfile gp = op.get();

			if (server.m_6846_().m_11295_().m_11406_(gp)) {
				return CompletableFuture.completedFuture(Outcome.fail("utopia.invite.error.banned", gp.getName()));
			}

			String code = InviteCodes.generate(RANDOM);
			long now = System.currentTimeMillis();
			// Minutes become milliseconds in long arithmetic, e.g. 30 minutes gives 1,800,000 ms.
			long valid = (long) UtopiaConfig.SERVER.codeMinutes.get() * 60_000L;

			// The invite row and its audit entry are written in the same database task.
			return u.db().submit(c -> {
				Invite inv = Invites.create(c, gp.getName(), gp.getId(), inviter, code, now, valid);
				AuditLog.record(c, now, inviter, inviterName, "invite.create",
						gp.getId().toString(), gp.getName());
				return inv;
			}).thenApplyAsync(inv -> {
				// Whitelisting runs only after the database write has succeeded, on the server
				// thread; the caller gets the display form of the code and the expiry stored on
				// the invite.
				WhitelistManager.add(server, gp);
				return new Outcome(null, gp.getName(), InviteCodes.display(code), inv.expiresAt());
			}, server);
		}, server);
	}

	/**
	 * 인증 대기 중인 플레이어가 보낸 코드를 검사한다.
	 */
	public static void verify(ServerPlayer player, String code) {
		// Calls for a player who is not pending do nothing.
		PendingPlayers.Pending pd = PendingPlayers.get(player.m_20148_());

		if (pd == null) {
			return;
		}

		UtopiaServer u = UtopiaServer.get();
		MinecraftServer server = u.server();
		Invite inv = pd.invite();
		long now = System.currentTimeMillis();
		// max is read once and used for the check and for the remaining-try counts shown in the
		// kick messages.
		int max = UtopiaConfig.SERVER.maxAttempts.get();
		String name = player.m_36316_().getName();

		u.db().submit(c -> {
			Invites.CheckResult r = Invites.check(c, inv.id(), code, now, max);
			// Only OK and REMOVED get their own audit action; every other result is logged as
			// invite.fail with the result name as detail.
			String action = switch (r) {
				case OK -> "invite.verify";
				case REMOVED -> "invite.removed";
				default -> "invite.fail";
			};
			AuditLog.record(c, now, player.m_20148_(), name, action, player.m_20148_().toString(), r.name());

			// 인증 성공 시 플레이어 행을 같은 DB 작업에서 만든다.
			PlayerInfo info = r == Invites.CheckResult.OK
					? PlayerRepository.upsertOnJoin(c, player.m_20148_(), name, now) : null;

			// 시도 횟수를 다시 읽어 온다 (보여줄 남은 횟수용)
			int attempts = Invites.byId(c, inv.id()).map(Invite::attempts).orElse(max);

			// If the invite row can no longer be read, attempts falls back to max, which shows
			// zero tries left.
			return new Object[] {r, info, attempts};
		}).thenAcceptAsync(res -> {
			Invites.CheckResult r = (Invites.CheckResult) res[0];
			int attempts = (int) res[2];

			switch (r) {
				case OK -> {
					// Releasing first removes the player from PENDING, so the event barriers stop
					// cancelling their actions before registration handling runs.
					PendingPlayers.release(player);
					UtopiaNet.sendTo(player, new InvitePackets.VerifyResult(true, "utopia.invite.verified"));
					PlayerInfo info = (PlayerInfo) res[1];
					u.players().put(info);
					PlayerEvents.onRegistered(player, info);
					// 인증 직후 명령 트리를 새로 보낸다.
					server.m_129892_().m_82095_(player);
					notifyInviter(inv, "invite.joined", name);
				}
				// Tries left are max minus the reread attempts, e.g. max 5 with 2 recorded
				// attempts shows 3.
				case WRONG -> PendingPlayers.kick(player,
						Component.m_237110_("utopia.invite.kick.wrong", max - attempts));
				case REMOVED -> {
					// 화이트리스트에서도 내린다.
					WhitelistManager.remove(server, player.m_36316_());
					PendingPlayers.kick(player, Component.m_237110_("utopia.invite.kick.removed", max));
					notifyInviter(inv, "invite.removed", name);
				}
				default -> {
					// 그 밖의 결과는 만료로 처리한다.
					WhitelistManager.remove(server, player.m_36316_());
					PendingPlayers.kick(player, Component.m_237115_("utopia.invite.kick.expired"));
				}
			}
		}, server).exceptionally(err -> {
			Utopia.LOG.error("[Utopia] 초대 인증 처리 실패: {}", name, err);
			return null;
		});
	}

	/**
	 * Invites without an inviter send no notification.
	 */
	private static void notifyInviter(Invite inv, String kind, String name) {
		if (inv.inviter() != null) {
			NotificationService.notify(inv.inviter(), kind, List.of(name));
		}
	}
}
