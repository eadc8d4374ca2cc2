/*
 * Handles land sales between players and land sales to the nation, keeping pending player offers,
 * nation quotes and in-flight checks in static collections. offer checks eligibility on the
 * database executor. Back on the server thread it stores an Offer keyed by seller and sends the
 * buyer clickable accept and deny commands that carry the seller UUID and offer id. reply consumes
 * that offer and runs the sale. nationQuote stores a NationOffer, and sellToNation must match it
 * by id and claim before selling. Successful trades reload the land cache, then refresh balances
 * and maps, and logout or server stop drops pending state.
 */
package kr.zallenex.mod.land;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.core.land.ClaimInfo;
import kr.zallenex.core.land.Claims;
import kr.zallenex.core.land.LandResult;
import kr.zallenex.core.land.LandRules;
import kr.zallenex.core.land.LandService;
import kr.zallenex.core.land.OwnerType;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.command.Msg;
import kr.zallenex.mod.economy.EconomyEvents;
import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.invite.PendingPlayers;
import kr.zallenex.mod.net.LandPackets;
import kr.zallenex.mod.net.PartyPackets;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "utopia")
public final class LandTradeActions {
	/**
	 * Lifetime of both player offers and nation quotes: 60 000 ms, so each expires one minute
	 * after it is created.
	 */
	private static final long OFFER_MS = 60_000L;
	/**
	 * Pending player offers keyed by seller UUID, so a seller holds at most one open offer.
	 * Entries leave on reply, on logout, or in the expiry sweep inside offer.
	 */
	private static final Map<UUID, Offer> OUTGOING = new HashMap<>();
	/**
	 * Nation quotes keyed by seller UUID; remembering a new quote replaces the seller's previous
	 * one.
	 */
	private static final Map<UUID, NationOffer> NATION_QUOTES = new HashMap<>();
	/**
	 * Sellers whose eligibility check is still running; it blocks a second offer from the same
	 * seller until the first check completes.
	 */
	private static final Set<UUID> CHECKING = new HashSet<>();

	/**
	 * gross is the full price the buyer pays. feePercent records the sale fee rate in force when
	 * the offer was made, so reply can refuse if it has changed. expires is an absolute
	 * millisecond time.
	 */
	private record Offer(UUID id, ClaimInfo claim, ServerPlayer seller, ServerPlayer buyer, long gross, int feePercent, long expires) {
	}

	private record Check(ClaimInfo claim, LandResult result) {
	}

	private record NationOffer(UUID id, ClaimInfo claim, long payout, long expires) {
	}

	/**
	 * id is null when no quote was remembered, because the payout was not positive or the seller
	 * was not registered.
	 */
	public record NationQuote(LandResult result, UUID id) {
	}

	private LandTradeActions() {
	}

	/**
	 * Bad input, offline players or a busy seller give an already completed failure. For example,
	 * gross 0 reports invalid_price even when the target is the seller, because price is tested
	 * first.
	 */
	public static CompletableFuture<LandPackets.ActionResult> offer(ServerPlayer seller, long claimId, UUID target, long gross, int fee) {
		UUID actor = seller.m_20148_();
		if (gross < 1 || target == null || actor.equals(target)) {
			return CompletableFuture.completedFuture(result(false, gross < 1 ? "utopia.land.result.invalid_price" : "utopia.land.trade.self", 0));
		}
		UtopiaServer u = UtopiaServer.get();
		ServerPlayer buyer = u.server().m_6846_().m_11259_(target);
		if (!registered(u, seller) || !registered(u, buyer)) {
			return CompletableFuture.completedFuture(result(false, "utopia.land.trade.offline", 0));
		}
		long now = Util.m_137550_();
		// Expired offers are swept before the busy test, so a seller whose last offer lapsed is
		// not reported busy.
		OUTGOING.values().removeIf(o -> o.expires() <= now);
		// CHECKING.add returns false when a check for this seller is already running, and that
		// also counts as busy.
		if (OUTGOING.containsKey(actor) || !CHECKING.add(actor))
			return CompletableFuture.completedFuture(result(false, "utopia.land.trade.busy", 0));
		return u.db().submit(c -> {
			ClaimInfo claim = Claims.byId(c, claimId).orElse(null);
			return new Check(claim, LandService.saleEligibility(c, claim, actor));
		}).handleAsync((check, error) -> {
			// Cleared before any branch, so both the error path and the success path free the
			// seller to make another offer.
			CHECKING.remove(actor);
			if (error != null) {
				Utopia.LOG.error("[Utopia] 부동산 거래 요청 확인 실패", error);
				return result(false, "utopia.land.trade.error", 0);
			}
			if (!check.result().ok()) {
				return result(false, LandActions.key(check.result()), check.result().price());
			}
			// Checked again because either player may have left while the database call ran.
			if (!registered(u, seller) || !registered(u, buyer)) {
				return result(false, "utopia.land.trade.offline", 0);
			}
			Offer offer = new Offer(UUID.randomUUID(), check.claim(), seller, buyer, gross, fee, Util.m_137550_() + OFFER_MS);
			OUTGOING.put(actor, offer);
			// The seller UUID and offer id become the command arguments that reply later matches
			// against OUTGOING.
			String command = actor + " " + offer.id();
			ClaimInfo claim = check.claim();
			buyer.m_213846_(Msg.line("utopia.land.trade.incoming", ChatFormatting.WHITE, seller.m_36316_().getName(), claim.key().dim(), claim.key().cx(), claim.key().cz(), claim.yMin(), claim.yMax(), claim.height(), MoneyText.grouped(gross)).m_130946_(" ").m_7220_(chatButton("utopia.travel.accept", ChatFormatting.GREEN, "/땅 거래수락 " + command)).m_130946_(" ").m_7220_(chatButton("utopia.travel.deny", ChatFormatting.RED, "/땅 거래거절 " + command)));
			return result(true, "utopia.land.trade.sent", gross);
		}, u.server());
	}

	private static Component chatButton(String key, ChatFormatting color, String command) {
		return Component.m_237115_(key).m_130938_(s -> s.m_131140_(color).m_131162_(true).m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
	}

	/**
	 * Returns 1 when the reply is handled (denied or sale submitted) and 0 for no matching offer
	 * or changed fee terms; the sale outcome arrives later as chat messages. The offer is removed
	 * before the expiry and online checks, so even a rejected attempt consumes it.
	 */
	public static int reply(ServerPlayer buyer, UUID sellerId, UUID id, boolean accept) {
		Offer offer = OUTGOING.get(sellerId);
		// The buyer is compared by reference, so only the same ServerPlayer instance the offer was
		// sent to can answer it.
		if (offer == null || offer.buyer() != buyer || !offer.id().equals(id))
			return noOffer(buyer);
		OUTGOING.remove(sellerId);
		UtopiaServer u = UtopiaServer.get();
		if (offer.expires() <= Util.m_137550_() || !registered(u, buyer) || !registered(u, offer.seller()))
			return noOffer(buyer);
		if (!accept) {
			buyer.m_213846_(Msg.line("utopia.land.trade.denied", ChatFormatting.GRAY));
			offer.seller().m_213846_(Msg.line("utopia.land.trade.declined", ChatFormatting.RED, buyer.m_36316_().getName()));
			return 1;
		}
		UUID customer = buyer.m_20148_();
		LandRules rules = LandActions.rules(Fees.worldDay(), false);
		// If the current sale fee rate differs from the one recorded in the offer, the trade is
		// refused, and the offer has already been removed.
		if (offer.feePercent() != rules.saleFeePercent()) {
			Message.error(buyer, "utopia.land.trade.terms_changed");
			Message.error(offer.seller(), "utopia.land.trade.terms_changed");
			return 0;
		}
		// The sale runs on the database executor. reloadOnSuccess then reloads the land cache
		// before the messages and refreshes run on the server thread.
		u.db().submit(c -> LandService.directSale(c, offer.claim(), sellerId, customer, offer.gross(), rules, System.currentTimeMillis())).thenComposeAsync(r -> reloadOnSuccess(r), u.server()).whenCompleteAsync((r, error) -> {
			if (error != null) {
				Utopia.LOG.error("[Utopia] 부동산 거래 처리 실패", error);
				Message.error(buyer, "utopia.land.trade.error");
				Message.error(offer.seller(), "utopia.land.trade.error");
				return;
			}
			if (!r.ok()) {
				Message.error(buyer, LandActions.key(r), MoneyText.grouped(r.price()));
				Message.error(offer.seller(), "utopia.land.trade.not_completed");
				return;
			}
			// The fee is recomputed from gross and the current rate, and the seller is told gross
			// minus fee as proceeds.
			long fee = LandService.saleFee(offer.gross(), rules.saleFeePercent());
			buyer.m_213846_(Msg.line("utopia.land.trade.bought", ChatFormatting.GREEN, MoneyText.grouped(offer.gross())));
			// For party-owned land the seller gets the party message, and refreshSellerAccount
			// refreshes the party instead of the seller.
			boolean party = offer.claim().ownerType() == OwnerType.PARTY;
			offer.seller().m_213846_(Msg.line(party ? "utopia.land.trade.sold_party" : "utopia.land.trade.sold", ChatFormatting.GREEN, MoneyText.grouped(offer.gross() - fee), MoneyText.grouped(fee)));
			EconomyEvents.refresh(customer);
			refreshSellerAccount(offer.claim(), sellerId);
			refreshMap(u, customer);
			refreshMap(u, sellerId);
		}, u.server());
		return 1;
	}

	/**
	 * When the claim is eligible, its eligibility result is replaced by OK carrying the
	 * nationOffer price; otherwise the failure is returned unchanged with a null quote id.
	 */
	public static CompletableFuture<NationQuote> nationQuote(ServerPlayer seller, long claimId) {
		UtopiaServer u = UtopiaServer.get();
		UUID actor = seller.m_20148_();
		LandRules rules = LandActions.rules(Fees.worldDay(), false);
		return u.db().submit(c -> {
			ClaimInfo claim = Claims.byId(c, claimId).orElse(null);
			LandResult check = LandService.saleEligibility(c, claim, actor);
			return new Check(claim, check.ok() ? new LandResult(LandResult.Code.OK, LandService.nationOffer(c, claim, rules)) : check);
		}).thenApplyAsync(check -> {
			long payout = check.result().price();
			UUID id = payout > 0 && registered(u, seller) ? UUID.randomUUID() : null;
			if (id != null) {
				rememberNationQuote(seller, id, check.claim(), payout);
			}
			return new NationQuote(check.result(), id);
		}, u.server());
	}

	/**
	 * Unregistered sellers are skipped without any message.
	 */
	public static void rememberNationQuote(ServerPlayer seller, UUID id, ClaimInfo claim, long payout) {
		UtopiaServer u = UtopiaServer.get();
		if (registered(u, seller)) {
			NATION_QUOTES.put(seller.m_20148_(), new NationOffer(id, claim, payout, Util.m_137550_() + OFFER_MS));
		}
	}

	/**
	 * The stored quote must match id and claim id and must not be expired. It is removed before
	 * the sale, so each quote works once even if the sale fails, and the sale uses the quoted
	 * payout.
	 */
	public static CompletableFuture<LandPackets.ActionResult> sellToNation(ServerPlayer seller, long claimId, UUID id) {
		UtopiaServer u = UtopiaServer.get();
		UUID actor = seller.m_20148_();
		if (!registered(u, seller)) {
			return CompletableFuture.completedFuture(result(false, "utopia.land.trade.unregistered", 0));
		}
		NationOffer offer = NATION_QUOTES.get(actor);
		if (offer == null || !offer.id().equals(id) || offer.claim().id() != claimId || offer.expires() <= Util.m_137550_()) {
			return CompletableFuture.completedFuture(result(false, "utopia.land.trade.nation_quote_invalid", 0));
		}
		NATION_QUOTES.remove(actor);
		LandRules rules = LandActions.rules(Fees.worldDay(), false);
		return u.db().submit(c -> LandService.sellToNation(c, offer.claim(), actor, offer.payout(), rules, System.currentTimeMillis())).thenComposeAsync(LandTradeActions::reloadOnSuccess, u.server()).thenApplyAsync(r -> {
			if (!r.ok()) return result(false, LandActions.key(r), r.price());
			refreshSellerAccount(offer.claim(), actor);
			return result(true, offer.claim().ownerType() == OwnerType.PARTY ? "utopia.land.trade.nation_sold_party" : "utopia.land.trade.nation_sold", r.price());
		}, u.server());
	}

	private static LandPackets.ActionResult result(boolean ok, String key, long price) {
		return new LandPackets.ActionResult(ok, key, price, true);
	}

	/**
	 * Failed results pass through unchanged. On success the land cache is reloaded, and the same
	 * result is returned even if the reload fails, which is only logged, so a committed sale is
	 * still reported as done.
	 */
	private static CompletableFuture<LandResult> reloadOnSuccess(LandResult result) {
		if (!result.ok())
			return CompletableFuture.completedFuture(result);
		return LandCache.reload().handle((ignored, error) -> {
			if (error != null)
				Utopia.LOG.error("[Utopia] 부동산 거래 후 땅 정보 동기화 실패", error);
			return result;
		});
	}

	private static boolean registered(UtopiaServer u, ServerPlayer p) {
		// Requires a non-null player for whom m_9232_ is false, who is still the instance the
		// player list holds for that UUID, who is not pending, and who is found in the player
		// store.
		return p != null && !p.m_9232_() && u.server().m_6846_().m_11259_(p.m_20148_()) == p && !PendingPlayers.isPending(p.m_20148_()) && u.players().byUuid(p.m_20148_()).isPresent();
	}

	private static int noOffer(ServerPlayer buyer) {
		Message.error(buyer, "utopia.land.trade.no_offer");
		return 0;
	}

	private static void refreshMap(UtopiaServer u, UUID player) {
		ServerPlayer online = u.server().m_6846_().m_11259_(player);
		// Players who are offline are skipped.
		if (online != null) LandPackets.sendMap(online, 4);
	}

	private static void refreshSellerAccount(ClaimInfo claim, UUID seller) {
		// A party owner id is parsed as a long party id.
		if (claim.ownerType() == OwnerType.PARTY) PartyPackets.refreshParty(Long.parseLong(claim.ownerId()));
		else EconomyEvents.refresh(seller);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
		// Drops the leaving player's own offer and quote, and also any offer that names them as
		// buyer.
		OUTGOING.remove(e.getEntity().m_20148_());
		NATION_QUOTES.remove(e.getEntity().m_20148_());
		OUTGOING.values().removeIf(o -> o.buyer() == e.getEntity());
	}

	@SubscribeEvent
	public static void onStopped(ServerStoppedEvent e) {
		// Empties every pending offer, quote and check so none survives the server stopping.
		OUTGOING.clear();
		CHECKING.clear();
		NATION_QUOTES.clear();
	}

	private static final class Message {
		private static void error(ServerPlayer player, String key, Object... args) {
			// Nothing is sent when m_9232_ is true for the player.
			if (!player.m_9232_()) {
				player.m_213846_(Msg.line(key, ChatFormatting.RED, args));
			}
		}
	}
}
