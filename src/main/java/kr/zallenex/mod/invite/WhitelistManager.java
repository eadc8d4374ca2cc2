/*
 * Adds and removes invited guests on the vanilla whitelist and sweeps expired invites. Every 30
 * seconds the tick handler expires invites in a database task. Back on the server thread, it
 * removes each expired guest from the whitelist unless they are a known player or still pending
 * verification. onStarted only logs the whitelist state.
 */
package kr.zallenex.mod.invite;

import com.mojang.authlib.GameProfile;

import kr.zallenex.core.invite.Invite;
import kr.zallenex.core.invite.Invites;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserWhiteListEntry;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 바닐라 화이트리스트 관리.
 *
 * <p>모드는 화이트리스트를 켜거나 끄지 않고, 초대한 손님을 명단에 넣고 뺄 뿐이다.</p>
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WhitelistManager {
	/**
	 * 600 ticks, which is 30 seconds at 20 ticks per second.
	 */
	private static final int SWEEP_TICKS = 20 * 30;
	private static int ticks = 0;

	private WhitelistManager() {
	}

	@SubscribeEvent
	public static void onStarted(ServerStartedEvent e) {
		PlayerList list = e.getServer().m_6846_();

		Utopia.LOG.info("[Utopia] 마인크래프트 화이트리스트: {} (명단 {}명) — 모드는 켜고 끄지 않음",
				list.m_11311_() ? "켜짐" : "꺼짐", list.m_11306_().length);
	}

	/** 손님을 바닐라 화이트리스트에 넣는다 (이미 있으면 그대로 둔다). */
	public static void add(MinecraftServer server, GameProfile profile) {
		PlayerList list = server.m_6846_();

		if (!list.m_11305_().m_11453_(profile)) {
			list.m_11305_().m_11381_(new UserWhiteListEntry(profile));
		}
	}

	/**
	 * Called by verify on removal or expiry and by the sweep below.
	 */
	public static void remove(MinecraftServer server, GameProfile profile) {
		server.m_6846_().m_11305_().m_11393_(profile);
	}

	/** 30초마다 유예가 지난 초대를 만료시키고 화이트리스트에서 내린다. */
	@SubscribeEvent
	public static void onTick(TickEvent.ServerTickEvent e) {
		if (e.phase != TickEvent.Phase.END || ++ticks < SWEEP_TICKS) {
			return;
		}

		ticks = 0;

		UtopiaServer u = UtopiaServer.running().orElse(null);
		if (u == null) {
			return;
		}

		long now = System.currentTimeMillis();

		// Invites are expired inside the database task, and the returned list is handled on the
		// server executor so whitelist changes happen on the server thread.
		u.db().submit(c -> Invites.expire(c, now)).thenAcceptAsync(expired -> {
			for (Invite i : expired) {
				// 이미 가입했거나 인증 대기 중인 손님은 명단에서 내리지 않는다.
				if (u.players().byUuid(i.uuid()).isEmpty()
						&& !PendingPlayers.isPending(i.uuid())) {
					// A profile is rebuilt from the stored UUID and name to identify the whitelist
					// entry.
					remove(u.server(), new GameProfile(i.uuid(), i.name()));
					Utopia.LOG.info("[Utopia] 초대 만료: {}", i.name());
				}
			}
		}, u.server());
	}
}
