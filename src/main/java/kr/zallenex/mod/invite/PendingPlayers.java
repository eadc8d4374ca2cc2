/*
 * Holds players who must enter an invite code and blocks them until they do. enter stores the
 * invite, the player's position and a deadline in a shared concurrent map and opens the
 * verification screen on the client. release and kick both remove the entry, as does logout. On
 * each END server tick, entries past their deadline are kicked and players who drifted are moved
 * back. Event handlers cancel chat, commands other than the verification one, interactions,
 * attacks, incoming damage, block breaking and item pickup or drop for anyone in the map.
 */
package kr.zallenex.mod.invite;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kr.zallenex.core.invite.Invite;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.net.InvitePackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 인증 대기 플레이어를 "가둬 두는" 지점.
 *
 * <p>움직임·상호작용·채팅·명령·피해를 서버에서 <b>이벤트로 취소</b>한다.</p>
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PendingPlayers {
	/**
	 * deadline is wall-clock milliseconds; pos is where the player is held.
	 */
	record Pending(Invite invite, Vec3 pos, long deadline) {
	}

	/**
	 * Keyed by player UUID; read by the event barriers and verify, changed by enter, release,
	 * kick, logout and the tick sweep.
	 */
	private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

	private PendingPlayers() {
	}

	public static boolean isPending(UUID uuid) {
		return PENDING.containsKey(uuid);
	}

	static Pending get(UUID uuid) {
		return PENDING.get(uuid);
	}

	/**
	 * 격리를 시작한다. 플레이어를 투명·실명 상태로 두고 클라이언트에 인증 화면을 연다.
	 */
	public static void enter(ServerPlayer player, Invite invite) {
		// With 120 seconds the deadline lands 120000 ms ahead and the blindness lasts 120 * 20 +
		// 100 = 2500 ticks.
		int seconds = UtopiaConfig.SERVER.verifySeconds.get();

		PENDING.put(player.m_20148_(), new Pending(invite, player.m_20182_(),
				System.currentTimeMillis() + seconds * 1000L));

		player.m_20331_(true);
		// 실명은 유예 시간보다 100틱 더 길게 준다.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, seconds * 20 + 100,
				0, false, false));

		// Tries left are the configured maximum minus the attempts already recorded on the invite.
		int left = UtopiaConfig.SERVER.maxAttempts.get() - invite.attempts();
		UtopiaNet.sendTo(player, new InvitePackets.OpenVerify(seconds, left));
		Utopia.LOG.info("[Utopia] 초대 인증 대기: {}", player.m_36316_().getName());
	}

	/**
	 * Called on successful verification; drops the entry and undoes the effects applied in enter.
	 */
	static void release(ServerPlayer player) {
		PENDING.remove(player.m_20148_());
		player.m_20331_(false);
		player.m_21195_(MobEffects.f_19610_);
	}

	/**
	 * The entry is removed before disconnecting, so the tick sweep no longer sees this player.
	 */
	static void kick(ServerPlayer player, Component reason) {
		PENDING.remove(player.m_20148_());
		player.f_8906_.m_9942_(reason);
	}

	/** 유예 시간을 넘긴 플레이어를 내보내고, 움직인 플레이어는 제자리로 되돌린다. */
	@SubscribeEvent
	public static void onTick(TickEvent.ServerTickEvent e) {
		if (e.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
			return;
		}

		long now = System.currentTimeMillis();

		// Removing from a ConcurrentHashMap while iterating its entry set is allowed, since its
		// iterators are weakly consistent.
		for (var en : PENDING.entrySet()) {
			ServerPlayer p = e.getServer().m_6846_().m_11259_(en.getKey());

			// Entries for players no longer in the player list are dropped.
			if (p == null) {
				PENDING.remove(en.getKey());
				continue;
			}

			Pending pd = en.getValue();

			if (now > pd.deadline()) {
				kick(p, Component.m_237115_("utopia.invite.kick.timeout"));
				continue;
			}

			// Drift up to 0.01 is tolerated; beyond it the player is teleported back to the stored
			// position.
			if (p.m_20182_().m_82557_(pd.pos()) > 0.01) {
				p.f_8906_.m_9774_(pd.pos().f_82479_, pd.pos().f_82480_, pd.pos().f_82481_,
						p.m_146908_(), p.m_146909_());
			}
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
		PENDING.remove(e.getEntity().m_20148_());
	}

	// ---- 차단 장벽 ----

	private static boolean pending(Object entity) {
		// Only server players in the map count; any other entity, or null, gives false.
		return entity instanceof ServerPlayer p && PENDING.containsKey(p.m_20148_());
	}

	@SubscribeEvent
	public static void onChat(ServerChatEvent e) {
		if (pending(e.getPlayer())) {
			e.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onCommand(CommandEvent e) {
		// Commands from sources that are not pending players pass untouched.
		if (!pending(e.getParseResults().getContext().getSource().m_81373_())) {
			return;
		}

		// "인증"으로 시작하는 명령만 통과시킨다.
		String input = e.getParseResults().getReader().getString().strip();

		// An optional leading slash is removed, so "/인증 ABC" and "인증 ABC" are both allowed.
		if (input.startsWith("/")) {
			input = input.substring(1);
		}

		if (!input.startsWith("인증")) {
			e.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onInteract(PlayerInteractEvent e) {
		// Only cancelable interaction subtypes are cancelled, as Forge throws when setCanceled is
		// called on a non-cancelable event.
		if (pending(e.getEntity()) && e.isCancelable()) {
			e.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onAttack(AttackEntityEvent e) {
		if (pending(e.getEntity())) {
			e.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onHurt(LivingAttackEvent e) {
		// Cancelling incoming attacks means the held player takes no damage.
		if (pending(e.getEntity())) {
			e.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onBreak(BlockEvent.BreakEvent e) {
		if (pending(e.getPlayer())) {
			e.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onPickup(EntityItemPickupEvent e) {
		if (pending(e.getEntity())) {
			e.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onToss(ItemTossEvent e) {
		if (pending(e.getPlayer())) {
			e.setCanceled(true);
		}
	}
}
