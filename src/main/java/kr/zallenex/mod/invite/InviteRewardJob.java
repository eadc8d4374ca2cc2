/*
 * Pays invite rewards once a minute from the server tick. It scans online players not yet handled
 * in this run and picks those whose play-time stat reaches the configured hours. It then hands
 * them to one database task, which pays each inviter through InviteRewards, writes an audit entry
 * and stages a notification per payment. The completion runs on the server executor to refresh the
 * paid inviters' balances and deliver the notifications. DONE is read on the tick and written
 * inside the database task, and is a concurrent set.
 */
package kr.zallenex.mod.invite;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.invite.InviteRewards;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.EconomyEvents;
import kr.zallenex.mod.economy.NotificationService;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 초대 보상 지급 — 손님의 플레이 시간이 설정한 시간 이상이 되면 초대한 유저에게 보상을 지급한다.
 *
 * <p>1분마다 접속 중인 플레이어의 플레이 시간 스탯(틱 단위)을 확인한다.</p>
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class InviteRewardJob {
	/**
	 * Counts END-phase ticks; 20 * 60 = 1200 ticks is one minute at 20 ticks per second, after
	 * which it resets to zero.
	 */
	private static int ticks = 0;
	/** 이번 서버 가동 중 이미 처리한 손님. */
	private static final Set<UUID> DONE = ConcurrentHashMap.newKeySet();

	private InviteRewardJob() {
	}

	@SubscribeEvent
	public static void onTick(TickEvent.ServerTickEvent e) {
		if (e.phase != TickEvent.Phase.END || ++ticks < 20 * 60) {
			return;
		}

		ticks = 0;

		UtopiaServer u = UtopiaServer.running().orElse(null);
		long amount = UtopiaConfig.SERVER.inviteRewardAmount.get();

		// The job does nothing while no server is running or while the configured reward amount is
		// zero or negative.
		if (u == null || amount <= 0) {
			return;
		}

		int hours = UtopiaConfig.SERVER.inviteRewardHours.get();
		// The stat is in ticks, so 2 hours gives 2 * 20 * 3600 = 144000; the long cast keeps large
		// hour values from overflowing int.
		long need = (long) hours * 20 * 3600;
		List<UUID> ready = new ArrayList<>();
		// names stays index-aligned with ready, so entry i names the guest for the audit entry and
		// notification.
		List<String> names = new ArrayList<>();

		for (ServerPlayer p : u.server().m_6846_().m_11314_()) {
			if (DONE.contains(p.m_20148_())) {
				continue;
			}

			int played = p.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_144255_));

			if (played >= need) {
				ready.add(p.m_20148_());
				names.add(p.m_36316_().getName());
			}
		}

		if (ready.isEmpty()) {
			return;
		}

		// One timestamp is taken on the tick thread and shared by every payment in the batch.
		long now = System.currentTimeMillis();

		u.db().submit(c -> {
			List<NotificationService.Delivery> out = new ArrayList<>();
			List<UUID> paid = new ArrayList<>();

			for (int i = 0; i < ready.size(); i++) {
				UUID who = ready.get(i);
				InviteRewards.Paid r = InviteRewards.pay(c, who, amount, now);

				// 지급 여부와 상관없이 이번 가동 중에는 다시 시도하지 않는다.
				DONE.add(who);

				// A null result means nothing was paid for this guest, so no audit entry,
				// notification or refresh follows.
				if (r == null) {
					continue;
				}

				AuditLog.record(c, now, null, "server", "invite.reward", r.inviter().toString(),
						"invitee=" + names.get(i) + " amount=" + amount + " hours=" + hours);
				out.add(NotificationService.stage(c, r.inviter(), now, "invite.reward",
						List.of(names.get(i), String.valueOf(amount), String.valueOf(hours))));
				paid.add(r.inviter());
			}

			// The two lists travel back as an Object array and are cast apart in the completion.
			return new Object[] {out, paid};
		}).whenCompleteAsync((r, err) -> {
			// If the database task failed, the error is only logged and no balance is refreshed or
			// notification delivered.
			if (err != null) {
				Utopia.LOG.error("[Utopia] 초대 보상 실패", err);
				return;
			}

			@SuppressWarnings("unchecked")
			List<NotificationService.Delivery> d = (List<NotificationService.Delivery>) r[0];
			@SuppressWarnings("unchecked")
			List<UUID> paid = (List<UUID>) r[1];

			// 지급받은 초대자의 잔액을 갱신한다.
			paid.forEach(EconomyEvents::refresh);

			NotificationService.deliver(u, d);
		}, u.server());
	}
}
