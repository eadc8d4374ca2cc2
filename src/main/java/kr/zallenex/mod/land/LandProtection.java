/*
 * Guards claimed land by answering Forge events with checks against LandCache, and also drives an
 * action-bar location display and party-only chat. Player actions go through deny, which calls
 * allowed and then allowedFor; these combine the claim at a position, its trust map, party
 * membership and LandRules. Machine and piston checks instead compare the owner keys of two
 * positions, so they allow only work that stays within one owner's land or within unclaimed land.
 * LAST_PLACE and LAST_DENY hold per-player state that throttles messages and is cleared on logout,
 * while BYPASS and PARTY_CHAT are public concurrent sets that these handlers read.
 */
package kr.zallenex.mod.land;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kr.zallenex.core.land.ChunkKey;
import kr.zallenex.core.land.ClaimInfo;
import kr.zallenex.core.land.LandPricing;
import kr.zallenex.core.land.LandRules;
import kr.zallenex.core.land.OwnerType;
import kr.zallenex.core.land.TrustLevel;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.mod.bank.AtmBlock;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.shop.ShopBlock;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 보호 이벤트 + 침입 안내 + 위치 바. */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LandProtection {
	/** 관리자 우회 — 여기 든 플레이어는 보호 판정을 건너뛴다. */
	public static final Set<UUID> BYPASS = ConcurrentHashMap.newKeySet();


	/** 파티 채팅 모드 — 켜진 동안 평문 채팅이 파티원에게만 간다. */
	public static final Set<UUID> PARTY_CHAT = ConcurrentHashMap.newKeySet();
	/**
	 * Holds the last location signature built in onPlayerTick, so the bar is resent only when that
	 * signature changes.
	 */
	private static final Map<UUID, String> LAST_PLACE = new ConcurrentHashMap<>(); // 바 갱신용
	/**
	 * Holds the time in milliseconds of the last denial notice, keyed by player UUID.
	 */
	private static final Map<UUID, Long> LAST_DENY = new ConcurrentHashMap<>(); // 안내 스팸 방지
	/**
	 * The class is matched by its name string rather than by instanceof, so no class from that mod
	 * is referenced here.
	 */
	private static final String DEPLOYER_FAKE_PLAYER =
			"com.simibubi.create.content.kinetics.deployer.DeployerFakePlayer";

	/**
	 * The class holds only static members and is never instantiated.
	 */
	private LandProtection() {
	}

	/* ── 기계 위임 ── */

	/** breaker 위치 소유를 target에 대입해 기계 파괴를 판정한다(서버). */
	public static boolean machineMayBreak(Level level, BlockPos source, BlockPos target) {
		// Without a known source position the break is allowed.
		if (level.m_5776_() || source == null)
			return true;
		// An unclaimed target can always be broken. Otherwise the source must have the same owner
		// key: a target keyed "PLAYER:x" with an unclaimed source (null) is refused.
		String owner = ownerKey(level, target);
		return owner == null || owner.equals(ownerKey(level, source));
	}

	/* ── 판정 ── */

	/** 권한 판정 — 디플로이어 가짜 플레이어는 자기 UUID로, 다른 가짜 플레이어는 기계로 본다. */
	public static boolean allowed(Player player, Level level, BlockPos pos, TrustLevel needed) {
		// Deployer fake players are judged as the player their UUID names. Every other fake player
		// is judged as a machine at MachineBreaker.current().
		if (player instanceof FakePlayer fake) {
			if (DEPLOYER_FAKE_PLAYER.equals(fake.getClass().getName()))
				return allowedFor(fake.m_20148_(), level, pos, needed);
			return machineMayBreak(level, MachineBreaker.current(), pos);
		}
		// Players that are neither fake nor ServerPlayer are not checked.
		if (!(player instanceof ServerPlayer sp))
			return true;
		return allowedFor(sp.m_20148_(), level, pos, needed);
	}

	private static boolean allowedFor(UUID uuid, Level level, BlockPos pos, TrustLevel needed) {
		// Bypass is checked first, so it also covers unclaimed and server land.
		if (BYPASS.contains(uuid))
			return true;
		Optional<ClaimInfo> ci = LandCache.at(level, pos);
		if (ci.isEmpty())
			return true; // 무주지
		ClaimInfo info = ci.get();
		// The owner's party is looked up only for player-owned claims, whose ownerId is parsed as
		// a UUID.
		Optional<Long> ownerParty = info.ownerType() == OwnerType.PLAYER
				? LandCache.partyOf(UUID.fromString(info.ownerId()))
				: Optional.empty();
		if (LandRules.allowed(info, LandCache.trusts(info.id()), uuid,
				LandCache.partyOf(uuid), ownerParty, needed))
			return true;
		// When LandRules refuses, a player-owned claim whose owner shares land still admits
		// members of the owner's party.
		if (info.ownerType() == OwnerType.PLAYER) {
			UUID owner = UUID.fromString(info.ownerId());
			Optional<Long> mine = LandCache.partyOf(uuid);
			// isPresent is required because two players without a party would otherwise match
			// through Optional.empty().equals.
			return LandCache.sharesLand(owner) && mine.isPresent()
					&& mine.equals(LandCache.partyOf(owner));
		}
		// Party and server claims get no fallback.
		return false;
	}

	/** 이벤트용 — 막으면 true이면서 플레이어에게 {침입 중, 소유자}를 안내한다. */
	private static boolean deny(Player player, Level level, BlockPos pos, TrustLevel needed) {
		if (allowed(player, level, pos, needed))
			return false;
		// Fake players are refused silently because there is nobody to notify.
		if (player instanceof FakePlayer)
			return true;
		long now = System.currentTimeMillis();
		Long last = LAST_DENY.get(player.m_20148_());
		// Notices are throttled, not denials. If a player is refused at 10000 ms and again at
		// 11000 ms, no notice is shown, since 1000 is not greater than 1500, but the action is
		// still blocked. At 11600 ms a notice is shown again. The timestamp is updated only when a
		// notice is sent.
		if (last == null || now - last > 1500) {
			LAST_DENY.put(player.m_20148_(), now);
			LandCache.at(level, pos).ifPresent(ci -> {
				MutableComponent msg = Component.m_237119_();
				LandCache.name(ci.id()).ifPresent(n -> msg.m_7220_(Component
						.m_237113_("「" + n + "」 ").m_130940_(ChatFormatting.YELLOW)));
				// Full-height claims name only the owner, while height-range claims also show
				// their y range.
				msg.m_7220_(ci.fullHeight()
						? Component.m_237110_("utopia.land.denied", ownerName(ci))
								.m_130940_(ChatFormatting.RED)
						: Component.m_237110_("utopia.land.denied_parcel",
								ownerName(ci), heightText(ci.yMin(), ci.yMax()))
								.m_130940_(ChatFormatting.RED));
				((ServerPlayer) player).m_5661_(msg, true); // 액션바 — 스팸·방해 최소
			});
		}
		return true;
	}

	/**
	 * Unknown players and parties show as "?". A party owner's ownerId is parsed as a long.
	 */
	public static MutableComponent ownerName(ClaimInfo ci) {
		return switch (ci.ownerType()) {
		case PLAYER -> Component.m_237113_(UtopiaServer.get().players()
				.byUuid(UUID.fromString(ci.ownerId()))
				.map(PlayerInfo::name).orElse("?"));
		case PARTY -> Component.m_237110_("utopia.land.owner.party",
				LandCache.party(Long.parseLong(ci.ownerId())).map(p -> p.name()).orElse("?"));
		case SERVER -> Component.m_237115_("utopia.land.owner.server");
		};
	}

	/* ── 이벤트 ── */

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onBreak(BlockEvent.BreakEvent e) {
		// Breaking needs BUILD trust. Events whose level is not a Level pass through.
		if (e.getLevel() instanceof Level level
				&& deny(e.getPlayer(), level, e.getPos(), TrustLevel.BUILD))
			e.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onPlace(BlockEvent.EntityPlaceEvent e) {
		// Only placements by players are checked.
		if (e.getEntity() instanceof Player p && e.getLevel() instanceof Level level
				&& deny(p, level, e.getPos(), TrustLevel.BUILD))
			e.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
		Level level = e.getLevel();

		/* 상점·ATM은 웅크리지 않은 오른클릭이면 영지 판정 없이 누구나 쓴다.
		   웅크린 경우엔 다른 블록과 같은 등급 판정을 거친다. */
		BlockState bstate = level.m_8055_(e.getPos());
		// Shops and ATMs open for anyone who is not sneaking. Sneaking clicks fall through to the
		// trust grading below.
		if ((bstate.m_60734_() instanceof ShopBlock
				|| bstate.m_60734_() instanceof AtmBlock)
				&& !e.getEntity().m_6144_()) return;

		BlockEntity be = level.m_7702_(e.getPos());
		TrustLevel needed;
		// The block entity is tested first, so any block whose entity opens a menu needs CONTAINER
		// even if its block is also a door or similar.
		if (be instanceof MenuProvider)
			needed = TrustLevel.CONTAINER; // 메뉴를 여는 블록은 컨테이너 등급
		else if (bstate.m_60734_() instanceof DoorBlock
				|| bstate.m_60734_() instanceof TrapDoorBlock
				|| bstate.m_60734_() instanceof FenceGateBlock
				|| bstate.m_60734_() instanceof ButtonBlock
				|| bstate.m_60734_() instanceof LeverBlock
				|| bstate.m_60734_() instanceof PressurePlateBlock)
			needed = TrustLevel.ACCESS; // 문·버튼 등은 출입 등급이면 된다
		else
			needed = TrustLevel.BUILD;
		if (deny(e.getEntity(), level, e.getPos(), needed))
			e.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onBucket(FillBucketEvent e) {
		// A missed or absent target has no position to protect.
		if (e.getTarget() == null || e.getTarget().m_6662_() == HitResult.Type.MISS)
			return;
		// The hit point can lie on the boundary between blocks, so the point, the hit block and
		// the neighbour on the hit face are all checked.
		BlockPos hit = BlockPos.m_274446_(e.getTarget().m_82450_()); // 맞은 지점 좌표
		// 맞은 지점, 맞은 블록, 그 면의 이웃 칸 중 하나라도 보호 영지면 막는다.
		boolean denied = deny(e.getEntity(), e.getLevel(), hit, TrustLevel.BUILD);
		// The checks stop at the first refusal.
		if (!denied && e.getTarget() instanceof BlockHitResult bhr)
			denied = deny(e.getEntity(), e.getLevel(), bhr.m_82425_(), TrustLevel.BUILD)
					|| deny(e.getEntity(), e.getLevel(), bhr.m_82425_().m_121945_(bhr.m_82434_()), TrustLevel.BUILD);
		if (denied)
			e.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onAttackEntity(AttackEntityEvent e) {
		Entity t = e.getTarget();
		// Hostile mobs and players can always be attacked. Any other entity needs BUILD trust at
		// its own block position.
		if (!(t instanceof Enemy) &&
			!(t instanceof Player) &&
			deny(e.getEntity(), t.m_9236_(), t.m_20183_(), TrustLevel.BUILD))
			e.setCanceled(true);
	}

	@SubscribeEvent
	public static void onExplosion(ExplosionEvent.Detonate e) {
		Level level = e.getLevel();
		// Explosions never remove any claimed block, whoever owns it. Unclaimed blocks in the list
		// are left as they are.
		e.getAffectedBlocks().removeIf(pos -> LandCache.at(level, pos).isPresent());
	}

	/** 피스톤 — 움직이거나 밀려난 칸이 한 소유자 안에 머물러야 한다. */
	@SubscribeEvent
	public static void onPiston(PistonEvent.Pre e) {
		if (!(e.getLevel() instanceof Level level)) return;
		String from = ownerKey(level, e.getPos());
		PistonStructureResolver helper = e.getStructureHelper();
		// Nothing is checked unless the structure helper exists and m_60422_ returns true. The
		// position lists read below come from that helper.
		if (helper == null || !helper.m_60422_()) return;
		// Every moving block must stay in the piston's owner key, both where it is and one step in
		// the push direction. An unclaimed piston (null) pushing a block into a claim is
		// cancelled.
		for (BlockPos p : helper.m_60436_()) {
			if (!Objects.equals(from, ownerKey(level, p.m_121945_(helper.m_155942_())))
					|| !Objects.equals(from, ownerKey(level, p))) {
				e.setCanceled(true);
				return;
			}
		}
		// Blocks the piston destroys must also share the piston's owner key.
		for (BlockPos p : helper.m_60437_())
			if (!Objects.equals(from, ownerKey(level, p))) {
				e.setCanceled(true);
				return;
			}
	}

	/**
	 * The type prefix keeps a player key and a party key apart even if their ids match. Unclaimed
	 * gives null, and Objects.equals treats two nulls as equal, so work between unclaimed
	 * positions is allowed.
	 */
	private static String ownerKey(Level level, BlockPos pos) {
		return LandCache.at(level, pos).map(ci -> ci.ownerType() + ":" + ci.ownerId()).orElse(null);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
		// Only the END phase for server players on every 10th tick is handled, which is 0.5 s at
		// 20 ticks per second.
		if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p) || p.f_19797_ % 10 != 0)
			return; // 0.5초마다 — 블록 단위 이동에 충분
		Optional<ClaimInfo> now = LandCache.at(p.m_9236_(), p.m_20183_());
		// The signature covers id, owner, sale price, height range and name, so a change to any of
		// them redraws the bar. Unclaimed land gives "".
		String place = now.map(ci -> ci.id() + ":" + ci.ownerType() + ci.ownerId()
				+ ci.salePrice() + ci.yMin() + "~" + ci.yMax()
				+ LandCache.name(ci.id()).orElse("")).orElse("");
		String last = LAST_PLACE.put(p.m_20148_(), place);
		// A missing previous entry counts as "". A player who logs in on unclaimed land therefore
		// gets no bar until the signature changes.
		if (place.equals(last == null ? "" : last)) return;
		p.m_5661_(describe(p, now), true); // 변화할 때만
	}

	public static MutableComponent heightText(int yMin, int yMax) {
		// The third argument is the inclusive height: yMin 60 and yMax 69 give 10.
		return Component.m_237110_("utopia.land.height", yMin, yMax, yMax - yMin + 1);
	}

	/** 위치 바 텍스트 — 발밑 땅의 소유자·높이·매물가를 보여 준다. */
	public static Component describe(ServerPlayer p, Optional<ClaimInfo> claim) {
		if (claim.isEmpty()) {
			// freeRange supplies the purchasable y range as a two-element array holding the bottom
			// and then the top.
			Optional<int[]> range = LandCache.freeRange(p.m_9236_(), p.m_20183_());
			if (range.isEmpty()) // 살 수 있는 높이 구간이 없다
				return Component.m_237115_("utopia.land.bar.free_none")
						.m_130940_(ChatFormatting.GRAY);
			// 빈 땅이면 살 수 있는 높이 구간과 발밑 시세를 보여 준다.
			LandPricing.Policy pricing = LandPolicy.pricing();
			ChunkKey here = LandCache.key(p.m_9236_(), p.m_20183_());
			String me = p.m_20148_().toString();
			Long party = LandCache.partyOf(p.m_20148_()).orElse(null);
			// Only claims owned personally by this player are counted, not party claims.
			int owned = (int) LandCache.all().values().stream()
					.filter(ci -> ci.ownerType() == OwnerType.PLAYER && ci.ownerId().equals(me))
					.count();
			// Counts nearby claims within the density radius that LandPricing.mine does not treat
			// as the player's own.
			int others = LandPricing.others(LandCache.all().values(), here,
					pricing.densityRadius(), LandPricing.mine(OwnerType.PLAYER, me, party));
			// The quote for the free range under the player's feet uses the owned count, the
			// nearby count and the land index.
			long price = LandPricing.quote(pricing, owned, others,
					LandCache.index(), range.get()[0], range.get()[1]).price();
			return Component.m_237110_("utopia.land.bar.free",
					heightText(range.get()[0], range.get()[1]),
					MoneyText.grouped(price))
					.m_130940_(ChatFormatting.GRAY);
		}
		ClaimInfo ci = claim.get();
		// LandRules is asked with an empty trust map and no owner party, so trust entries and
		// owner-party sharing never mark land as mine. Server land is never shown as mine.
		boolean mine = LandRules.allowed(ci, Map.of(), p.m_20148_(),
				LandCache.partyOf(p.m_20148_()), Optional.empty(), TrustLevel.BUILD)
				&& ci.ownerType() != OwnerType.SERVER;
		MutableComponent c = Component.m_237119_();
		LandCache.name(ci.id()).ifPresent(n -> c.m_7220_(
				Component.m_237113_("「" + n + "」 ").m_130940_(ChatFormatting.YELLOW)));
		c.m_7220_(mine
				? Component.m_237110_("utopia.land.bar.mine", ownerName(ci)).m_130940_(ChatFormatting.GOLD)
				: Component.m_237110_("utopia.land.bar.other", ownerName(ci)).m_130940_(ChatFormatting.WHITE));
		if (!ci.fullHeight()) // 높이 구간 땅이면 높이를 덧붙인다
			c.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.GRAY))
					.m_7220_(heightText(ci.yMin(), ci.yMax()).m_130940_(ChatFormatting.GRAY));
		// The sale price is appended only when the claim has one.
		if (ci.salePrice() != null)
			c.m_7220_(Component.m_237110_("utopia.land.bar.sale",
					MoneyText.grouped(ci.salePrice())).m_130940_(ChatFormatting.AQUA));
		return c;
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
		// Drops per-player throttle and bar state so the maps do not keep entries for players who
		// have left.
		LAST_PLACE.remove(e.getEntity().m_20148_());
		LAST_DENY.remove(e.getEntity().m_20148_());
	}

	/** 파티 채팅 — 켜진 플레이어의 평문을 파티원에게만 전달한다. */
	@SubscribeEvent
	public static void onChat(ServerChatEvent e) {
		ServerPlayer p = e.getPlayer();
		if (!PARTY_CHAT.contains(p.m_20148_()))
			return;
		Optional<Long> party = LandCache.partyOf(p.m_20148_());
		// A player without a party leaves party chat mode, and the message goes out as normal
		// chat.
		if (party.isEmpty()) {
			PARTY_CHAT.remove(p.m_20148_());
			return;
		}
		// Cancelling stops the public broadcast, and the line is sent only to party members below.
		e.setCanceled(true);
		Component line = Component.m_237115_("utopia.party.chat_prefix")
				.m_130940_(ChatFormatting.GREEN)
				.m_7220_(Component.m_237113_(" " + p.m_36316_().getName() + ": ")
						.m_130940_(ChatFormatting.WHITE))
				.m_7220_(Component.m_237113_(e.getRawText()).m_130940_(ChatFormatting.WHITE));
		for (UUID m : LandCache.partyMembers(party.get())) {
			ServerPlayer mp = p.m_20194_().m_6846_().m_11259_(m);
			// Members with no online player for their UUID are skipped.
			if (mp != null)
				mp.m_213846_(line);
		}
	}
}
