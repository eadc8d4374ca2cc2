/*
 * Builds the Brigadier literal trees for land parcels (땅, 토지세), parties (파티) and the admin 땅,
 * 보호무시, 기록 and 롤백 literals. Each handler turns its arguments into a call on LandActions,
 * LandTradeActions, LandTax, RollbackService or the database, and reports the outcome as
 * translated chat lines through Msg. Most handlers first get the source player through player(),
 * then find the parcel under that player's position through LandCache. Futures are never awaited:
 * the handler returns 1 at once, and the reply is sent later by a callback that runs on the
 * executor from the source. Height extension and nation sale work in two steps: a quote is shown
 * with a clickable confirm button, and that button reruns a command carrying the quote id.
 */
package kr.zallenex.mod.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import kr.zallenex.core.blocklog.BlockEntry;
import kr.zallenex.core.blocklog.BlockLog;
import kr.zallenex.core.land.ChunkKey;
import kr.zallenex.core.land.ClaimInfo;
import kr.zallenex.core.land.LandResult;
import kr.zallenex.core.land.LandService;
import kr.zallenex.core.land.OwnerType;
import kr.zallenex.core.land.TrustLevel;
import kr.zallenex.core.market.LandTax;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.core.party.Parties;
import kr.zallenex.core.party.Party;
import kr.zallenex.core.party.PartyResult;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.core.time.RealTime;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.land.BlockLogger;
import kr.zallenex.mod.land.LandActions;
import kr.zallenex.mod.land.LandCache;
import kr.zallenex.mod.land.LandPolicy;
import kr.zallenex.mod.land.LandProtection;
import kr.zallenex.mod.land.LandTradeActions;
import kr.zallenex.mod.land.RollbackService;
import kr.zallenex.mod.net.LandPackets;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** 땅과 파티 명령 트리. 판별 로직은 {@link LandActions}에 있고,
 *  명령은 얇은 입출력 껍질이에요. */
public final class LandCommands {

    /**
     * Argument name shared by every PlayerArgument.player node and the matching
     * PlayerArgument.resolve calls; both must use the same string, or resolve cannot find the
     * argument.
     */
    private static final String NAME = "닉네임";

    private LandCommands() {}

    /**
     * Returns the player from the source, or null after sending the player_only error. Each caller
     * checks for null and returns 0, so a non-player source gets exactly one error line and a
     * failed command result.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = ctx.getSource().m_230896_();
        if (p == null) Msg.error(ctx.getSource(), "utopia.error.player_only");
        return p;
    }

    /**
     * Chunk key of the block the player stands in, as LandCache computes it for that level and
     * position.
     */
    private static ChunkKey here(ServerPlayer p) {
        return LandCache.key(p.m_9236_(), p.m_20183_());
    }

    /**
     * Parcel covering the player's current position, if any. This is read from LandCache, not from
     * the database.
     */
    private static Optional<ClaimInfo> standing(ServerPlayer p) {
        return LandCache.at(p.m_9236_(), p.m_20183_());
    }

    /**
     * Shared path for commands that act on the parcel under the player. With no player it returns
     * 0. With no parcel it sends no_claim and returns 0. Otherwise it runs the action with the
     * player and the parcel, and its future goes to reply().
     */
    private static int onParcel(CommandContext<CommandSourceStack> ctx,
                                BiFunction<ServerPlayer, ClaimInfo, CompletableFuture<LandResult>> action) {
        ServerPlayer p = player(ctx);
        if (p == null) return 0;
        Optional<ClaimInfo> ci = standing(p);
        if (ci.isEmpty()) {
            Msg.error(ctx.getSource(), "utopia.land.result.no_claim");
            return 0;
        }
        // reply() returns 1 as soon as the future is attached, so a result of 1 means the action
        // was started, not that it succeeded.
        return reply(ctx, action.apply(p, ci.get()));
    }

    /**
     * Sends the LandResult once the future completes, with the message key from LandActions.key
     * and the grouped price as the argument in both the ok and the error branch. The callback runs
     * on the executor from the source, so the chat output is not sent from the thread that
     * completed the future.
     */
    private static int reply(CommandContext<CommandSourceStack> ctx, CompletableFuture<LandResult> f) {
        CommandSourceStack src = ctx.getSource();
        f.thenAcceptAsync(r -> {
            if (r.ok()) Msg.ok(src, LandActions.key(r), MoneyText.grouped(r.price()));
            else Msg.error(src, LandActions.key(r), MoneyText.grouped(r.price()));
        }, src.m_81377_());
        // Always 1. An exceptionally completed future has no handler here, so nothing is sent for
        // it.
        return 1;
    }

    /**
     * Party counterpart of reply(): the same split between ok and error and the same executor, but
     * the message has no price argument.
     */
    private static int replyParty(CommandContext<CommandSourceStack> ctx, CompletableFuture<PartyResult> f) {
        CommandSourceStack src = ctx.getSource();
        f.thenAcceptAsync(r -> {
            if (r.ok()) Msg.ok(src, LandActions.key(r));
            else Msg.error(src, LandActions.key(r));
        }, src.m_81377_());
        return 1;
    }

    // ---- /땅 ----

    /** 다음 토지세·밀린 세금·압류된 필지 수를 보여 주고, 납부 하위 명령으로 세금을 내요. */
    static LiteralArgumentBuilder<CommandSourceStack> landTax() {
        // The bare literal shows the tax summary; the 납부 child pays through LandActions.payTax and
        // reports through reply().
        return Commands.m_82127_("토지세")
                .executes(ctx -> {
                    ServerPlayer p = player(ctx);
                    if (p == null) return 0;
                    CommandSourceStack src = ctx.getSource();
                    // The policy and the world day are read once on the command thread, then
                    // captured by the database task, so all four figures use the same day.
                    LandTax.Policy tax = LandPolicy.tax();
                    long day = Fees.worldDay();
                    // One database task returns four longs by index: 0 is the next tax amount for
                    // the player's parcels, 1 is the arrears, 2 is the days until the next charge,
                    // and 3 is the count of seized parcels. The owner is matched as a PLAYER by
                    // the UUID string, so parcels owned through a party are not counted here.
                    UtopiaServer.get().db().submit(c -> new long[]{
                            LandTax.amount(tax, LandTax.values(c, OwnerType.PLAYER,
                                    p.m_20148_().toString(), tax, day)),
                            LandTax.arrears(c, OwnerType.PLAYER, p.m_20148_().toString()),
                            LandTax.daysUntilNext(c, tax, day),
                            LandTax.seized(c, OwnerType.PLAYER, p.m_20148_().toString()).size()
                    }).thenAcceptAsync(v -> {
                        // The info line is always sent. The arrears and seized lines are added
                        // only when their figure is above zero. For example, v = {1200, 0, 3, 0}
                        // gives just the info line with the amount, the period and 3 days.
                        Msg.info(src, "utopia.land.tax.info", MoneyText.grouped(v[0]),
                                tax.periodDays(), v[2]);
                        // The arrears warning shows the seize-after period twice: as game days,
                        // and converted with RealTime.ofGameDays.
                        if (v[1] > 0)
                            Msg.error(src, "utopia.land.tax.arrears", MoneyText.grouped(v[1]),
                                    tax.seizeAfterDays(), RealTime.ofGameDays(tax.seizeAfterDays()));
                        if (v[3] > 0)
                            Msg.error(src, "utopia.land.tax.seized", v[3]);
                    }, src.m_81377_());
                    return 1;
                })
                .then(Commands.m_82127_("납부").executes(ctx -> {
                    ServerPlayer p = player(ctx);
                    return p == null ? 0 : reply(ctx, LandActions.payTax(p));
                }));
    }

    /**
     * Subcommands of 땅. Most act on the parcel the player stands on, through onParcel or
     * standing(). 목록 reads every claim in the cache, and 거래수락/거래거절 act on ids given as arguments.
     */
    static LiteralArgumentBuilder<CommandSourceStack> land() {
        return Commands.m_82127_("땅")
                .then(Commands.m_82127_("정보").executes(LandCommands::info))
                .then(Commands.m_82127_("구매")
                        .executes(ctx -> {
                            ServerPlayer p = player(ctx);
                            // Buys the chunk at the player's position. The player's current Y goes
                            // along as the height reference, and the final flag selects a purchase
                            // for the player's party, which the 파티 child sets to true.
                            return p == null ? 0
                                    : reply(ctx, LandActions.buy(p, here(p), p.m_20183_().m_123342_(), false));
                        })
                        .then(Commands.m_82127_("파티").executes(ctx -> {
                            ServerPlayer p = player(ctx);
                            return p == null ? 0
                                    : reply(ctx, LandActions.buy(p, here(p), p.m_20183_().m_123342_(), true));
                        })))
                .then(Commands.m_82127_("매물")
                        .executes(ctx -> listings(ctx, 1))
                        .then(Commands.m_82129_("페이지", IntegerArgumentType.integer(1))
                                .executes(ctx -> listings(ctx,
                                        IntegerArgumentType.getInteger(ctx, "페이지")))))
                .then(Commands.m_82127_("판매").then(Commands.m_82129_("가격", StringArgumentType.greedyString()).executes(ctx -> {
                    // The price is a greedy string parsed by MoneyText.parse. An empty result
                    // stops with bad_amount before any parcel lookup, so no sale is set.
                    OptionalLong price = MoneyText.parse(StringArgumentType.getString(ctx, "가격"));
                    if (price.isEmpty()) {
                        Msg.error(ctx.getSource(), "utopia.money.error.bad_amount");
                        return 0;
                    }
                    // The parsed price is captured, and the parcel is resolved inside onParcel
                    // when the command runs.
                    return onParcel(ctx, (p, ci) -> LandActions.setSale(p, ci.id(), price.getAsLong()));
                })))
                .then(Commands.m_82127_("거래요청").then(PlayerArgument.player(NAME, PlayerFilters.ALL).then(
                        Commands.m_82129_("가격", StringArgumentType.greedyString()).executes(LandCommands::offerSale))))
                .then(saleReply("거래수락", true))
                .then(saleReply("거래거절", false))
                // 인자 없이 부르면 견적을 받고, 견적ID를 붙이면 판매를 확정해요
                .then(Commands.m_82127_("국가판매")
                        .executes(LandCommands::quoteNationSale)
                        .then(Commands.m_82129_("견적ID", UuidArgument.m_113850_())
                                .executes(LandCommands::confirmNationSale)))
                .then(Commands.m_82127_("늘리기")
                        .then(extendSide("위", LandService.Side.UP))
                        .then(extendSide("아래", LandService.Side.DOWN))
                        .then(Commands.m_82127_("확인").then(Commands.m_82129_("견적ID",
                                        UuidArgument.m_113850_())
                                .executes(LandCommands::confirmExtend))))
                .then(Commands.m_82127_("이름")
                        .then(Commands.m_82127_("지우기").executes(ctx -> onParcel(ctx,
                                (p, ci) -> LandActions.rename(p, ci.id(), ""))))
                        .then(Commands.m_82129_("이름", StringArgumentType.greedyString())
                                .executes(ctx -> onParcel(ctx, (p, ci) ->
                                        LandActions.rename(p, ci.id(),
                                                StringArgumentType.getString(ctx, "이름"))))))
                .then(Commands.m_82127_("판매취소").executes(ctx ->
                        onParcel(ctx, (p, ci) -> LandActions.cancelSale(p, ci.id()))))
                .then(Commands.m_82127_("포기").executes(ctx ->
                        onParcel(ctx, (p, ci) -> LandActions.abandon(p, ci.id()))))
                .then(Commands.m_82127_("파티로").executes(ctx ->
                        onParcel(ctx, (p, ci) -> LandActions.toParty(p, ci.id()))))
                .then(Commands.m_82127_("권한")
                        .then(PlayerArgument.player(NAME, PlayerFilters.PARTY_MATE)
                                .then(Commands.m_82129_("수준", StringArgumentType.greedyString())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                                List.of("출입", "상자", "건축", "해제"), b))
                                        .executes(ctx -> {
                                            // Target player for the trust change. The argument
                                            // only offers party mates, but resolve supplies the
                                            // UUID passed on.
                                            PlayerInfo t = PlayerArgument.resolve(ctx, NAME);
                                            String lv = StringArgumentType.getString(ctx, "수준");
                                            // The greedy string accepts any text, so the level is
                                            // checked here even though only four words are
                                            // suggested. Any word other than the three levels maps
                                            // to null.
                                            TrustLevel chosen = switch (lv) {
                                                case "출입" -> TrustLevel.ACCESS;
                                                case "상자" -> TrustLevel.CONTAINER;
                                                case "건축" -> TrustLevel.BUILD;
                                                default -> null;
                                            };
                                            // Only 해제 may map to null. Any other unknown word is
                                            // rejected with bad_level, so the null that reaches
                                            // LandActions.trust always comes from 해제.
                                            if (chosen == null && !"해제".equals(lv)) {
                                                Msg.error(ctx.getSource(), "utopia.land.trust.bad_level");
                                                return 0;
                                            }
                                            // chosen is null for 해제, and that null goes to
                                            // LandActions.trust as the level.
                                            return onParcel(ctx, (p, ci) -> LandActions.trust(p, ci.id(),
                                                    t.uuid(), chosen));
                                        }))))
                .then(Commands.m_82127_("목록").executes(ctx -> {
                    ServerPlayer p = player(ctx);
                    if (p == null) return 0;
                    // Lists only claims owned directly by this player (PLAYER owner type, UUID
                    // string match) from the in-memory cache, ordered by ascending claim id.
                    // Party-owned parcels are left out.
                    List<ClaimInfo> mine = LandCache.all().values().stream()
                            .filter(c -> c.ownerType() == OwnerType.PLAYER
                                    && c.ownerId().equals(p.m_20148_().toString()))
                            .sorted(Comparator.comparingLong(ClaimInfo::id)).toList();
                    // The header shows the count next to the configured landMaxChunks limit, for
                    // example "3 / 10" when the player holds three parcels and the limit is 10.
                    Msg.info(ctx.getSource(), "utopia.land.list.header",
                            mine.size(), UtopiaConfig.SERVER.landMaxChunks.get());
                    for (ClaimInfo ci : mine) {
                        ctx.getSource().m_288197_(() -> Component.m_237110_("utopia.land.list.row",
                                ci.id(), ci.key().dim().replace("minecraft:", ""),
                                ci.key().cx(), ci.key().cz(), ci.yMin(), ci.yMax(), ci.height(),
                                ci.salePrice() == null
                                        ? Component.m_237119_()
                                        : Component.m_237110_("utopia.land.list.sale",
                                                MoneyText.grouped(ci.salePrice())))
                                .m_130940_(ChatFormatting.GRAY), false);
                    }
                    // The command result is the number of parcels listed, so a player with none
                    // gets 0 after the header.
                    return mine.size();
                }));
    }

    /** 공개 매물 한 페이지를 채팅으로 보여 줘요. */
    private static int listings(CommandContext<CommandSourceStack> ctx, int page) {
        // Shows one page of public listings. Page 1 is the default, and the argument enforces page
        // >= 1.
        ServerPlayer p = player(ctx);
        if (p == null) return 0;
        CommandSourceStack src = ctx.getSource();
        // salePage runs asynchronously. On failure the error is logged and a generic listings
        // error is sent instead of any rows.
        LandPackets.salePage(p, page).whenCompleteAsync((result, error) -> {
            if (error != null) {
                Utopia.LOG.error("[Utopia] 공개 매물 조회 실패", error);
                Msg.error(src, "utopia.land.listings.error");
                return;
            }
            Msg.info(src, "utopia.land.listings.command_header", result.page(), result.pages());
            if (result.rows().isEmpty()) {
                Msg.info(src, "utopia.land.listings.empty");
                return;
            }
            // The player's chunk is read again inside the callback, so near and far are judged
            // from where the player is when the page arrives.
            ChunkKey here = here(p);
            for (LandPackets.SaleRow row : result.rows()) {
                ClaimInfo c = row.claim();
                // A listing with an empty name shows only its parcel id. A named one shows both
                // the id and the name.
                Component name = row.name().isEmpty()
                        ? Component.m_237110_("utopia.land.listings.parcel", c.id())
                        : Component.m_237110_("utopia.land.listings.named_parcel", c.id(), row.name());
                // LandPackets.near decides between the near and far labels for each row.
                Component state = Component.m_237115_(LandPackets.near(here, c.key())
                        ? "utopia.land.listings.near" : "utopia.land.listings.far");
                src.m_288197_(
                        () -> Component.m_237110_("utopia.land.listings.command_row",
                                        name, row.seller(), c.key().dim(), c.key().cx(), c.key().cz(),
                                        c.yMin(), c.yMax(),
                                        MoneyText.grouped(c.salePrice()), state)
                                .m_130940_(ChatFormatting.GRAY),
                        false);
            }
            Msg.info(src, "utopia.land.listings.command_hint");
        }, src.m_81377_());
        return 1;
    }

    /**
     * Builds one side of 늘리기 (위 or 아래). The layer count is bounded to 1..4096 by the argument
     * type, and 1, 5, 10 and 20 are only suggestions.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> extendSide(String name, LandService.Side side) {
        return Commands.m_82127_(name)
                .then(Commands.m_82129_("층수", IntegerArgumentType.integer(1, 4096))
                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                List.of("1", "5", "10", "20"), b))
                        .executes(ctx -> quoteExtend(ctx, side)));
    }

    /** 높이 늘리기 견적을 적고 확인 버튼을 달아 줘요. */
    private static int quoteExtend(CommandContext<CommandSourceStack> ctx, LandService.Side side) {
        ServerPlayer p = player(ctx);
        if (p == null) return 0;
        Optional<ClaimInfo> here = standing(p);
        if (here.isEmpty()) {
            Msg.error(ctx.getSource(), "utopia.land.result.no_claim");
            return 0;
        }
        ClaimInfo ci = here.get();
        // The layer count reaches LandActions.quoteExtend unchanged. Any further limit on it is
        // reported through the quote result and maxLayers.
        int layers = IntegerArgumentType.getInteger(ctx, "층수");
        CommandSourceStack src = ctx.getSource();
        // The returned offer carries a result, an optional quote and an id. Only the id goes into
        // the confirm button, and the quote is looked up again from that id in confirmExtend.
        LandActions.quoteExtend(p, ci.id(), side, layers).whenCompleteAsync((offer, error) -> {
            if (error != null) {
                Utopia.LOG.error("[Utopia] 높이 늘리기 견적 실패", error);
                Msg.error(src, "utopia.land.extend.error");
                return;
            }
            // A failed result still shows its key and price. When a quote was also produced, the
            // player is told the maximum layers, so a too-large request shows how far the parcel
            // can grow.
            if (!offer.result().ok()) {
                Msg.error(src, LandActions.key(offer.result()), MoneyText.grouped(offer.result().price()));
                if (offer.quote() != null)
                    Msg.info(src, "utopia.land.extend.max_info", offer.quote().maxLayers());
                return;
            }
            LandService.ExtendQuote q = offer.quote();
            // The green underlined confirm button runs "/땅 늘리기 확인 <id>", the 확인 branch that leads
            // to confirmExtend.
            MutableComponent confirm = Component.m_237115_("utopia.button.confirm")
                    .m_130938_(s -> s.m_131140_(ChatFormatting.GREEN).m_131162_(true)
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                    "/땅 늘리기 확인 " + offer.id())));
            // The quote line shows the current yMin–yMax, the new range, the new height and the
            // price. The height is yMax - yMin + 1, so a range of 64 to 79 gives 16.
            src.m_288197_(
                    () -> Msg.line("utopia.land.extend.quote", ChatFormatting.WHITE,
                            ci.yMin(), ci.yMax(), q.yMin(), q.yMax(),
                            q.yMax() - q.yMin() + 1, MoneyText.grouped(q.price()))
                            .m_130946_(" ")
                            .m_7220_(confirm), false);
        }, src.m_81377_());
        return 1;
    }

    /** 견적ID로 받아 둔 견적을 꺼내, 그 견적의 가격으로 늘리기를 확정해요. */
    private static int confirmExtend(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = player(ctx);
        if (p == null) return 0;
        CommandSourceStack src = ctx.getSource();
        // The offer is looked up by the player and the quote id. A null result is reported as
        // invalid, and nothing is charged.
        LandActions.ExtendOffer offer =
                LandActions.takeExtendQuote(p, UuidArgument.m_113853_(ctx, "견적ID"));
        // The claim id, side and layers all come from the stored offer, not from the player's
        // position, so confirming does not require standing on the parcel.
        if (offer == null) {
            Msg.error(src, "utopia.land.extend.invalid");
            return 0;
        }
        // 값을 새로 부르지 않고 견적 때 보여 준 가격을 넘겨요
        LandActions.extend(p, offer.claimId(), offer.side(), offer.layers(),
                offer.quote().price()).whenCompleteAsync((r, error) -> {
            if (error != null) {
                Utopia.LOG.error("[Utopia] 높이 늘리기 실패", error);
                Msg.error(src, "utopia.land.extend.error");
            } else if (r.ok())
                Msg.ok(src, "utopia.land.extend.done", offer.quote().yMin(), offer.quote().yMax(),
                        offer.quote().yMax() - offer.quote().yMin() + 1,
                        MoneyText.grouped(r.price()));
            else Msg.error(src, LandActions.key(r), MoneyText.grouped(r.price()));
        }, src.m_81377_());
        return 1;
    }

    /**
     * Sends a sale request for the parcel under the seller to the named player. The price is
     * parsed first, then the parcel is checked, then the target is resolved.
     */
    private static int offerSale(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer seller = player(ctx);
        if (seller == null) return 0;
        OptionalLong price = MoneyText.parse(StringArgumentType.getString(ctx, "가격"));
        if (price.isEmpty()) {
            Msg.error(ctx.getSource(), "utopia.money.error.bad_amount");
            return 0;
        }
        Optional<ClaimInfo> ci = standing(seller);
        if (ci.isEmpty()) {
            Msg.error(ctx.getSource(), "utopia.land.result.no_claim");
            return 0;
        }
        // resolve can throw CommandSyntaxException, which is why this method declares it.
        UUID target = PlayerArgument.resolve(ctx, NAME).uuid();
        // The sale fee percentage is read from config on each call and passed with the offer, so a
        // config change applies to later requests.
        int fee = UtopiaConfig.SERVER.landSaleFeePercent.get();
        LandTradeActions.offer(seller, ci.get().id(), target, price.getAsLong(), fee)
                .thenAcceptAsync(r -> {
                    if (r.ok()) Msg.ok(ctx.getSource(), r.key(), MoneyText.grouped(r.price()));
                    else Msg.error(ctx.getSource(), r.key(), MoneyText.grouped(r.price()));
                }, ctx.getSource().m_81377_());
        return 1;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> saleReply(String name,
                                                                        boolean accept) {
        // Shared builder for 거래수락 and 거래거절: both take the sender id and the request id as UUIDs,
        // and differ only in the accept flag. The int from LandTradeActions.reply becomes the
        // command result directly.
        return Commands.m_82127_(name)
                .then(Commands.m_82129_("보낸이ID", UuidArgument.m_113850_())
                        .then(Commands.m_82129_("요청ID", UuidArgument.m_113850_())
                                .executes(ctx -> {
                                    ServerPlayer buyer = player(ctx);
                                    // The player running the command is treated as the buyer
                                    // answering the request.
                                    return buyer == null ? 0 : LandTradeActions.reply(buyer,
                                            UuidArgument.m_113853_(ctx, "보낸이ID"),
                                            UuidArgument.m_113853_(ctx, "요청ID"), accept);
                                })));
    }

    /** 서 있는 필지의 국가 매입 견적을 받아 확인 버튼과 함께 보여 줘요. */
    private static int quoteNationSale(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer seller = player(ctx);
        if (seller == null) return 0;
        CommandSourceStack src = ctx.getSource();
        Optional<ClaimInfo> here = standing(seller);
        if (here.isEmpty()) {
            Msg.error(src, "utopia.land.result.no_claim");
            return 0;
        }
        ClaimInfo ci = here.get();
        // Failures are split into three cases: an exception goes to nationError, a result that is
        // not ok shows its key and price, and an ok result without an id shows nation_unavailable,
        // so the button is shown only when an id exists.
        LandTradeActions.nationQuote(seller, ci.id()).whenCompleteAsync((quote, error) -> {
            if (error != null) {
                nationError(src, error);
                return;
            }
            if (!quote.result().ok()) {
                Msg.error(src, LandActions.key(quote.result()), MoneyText.grouped(quote.result().price()));
                return;
            }
            // An ok result alone is not enough here; without a quote id there is nothing for the
            // confirm command to refer to.
            if (quote.id() == null) {
                Msg.error(src, "utopia.land.trade.nation_unavailable");
                return;
            }
            // The button runs "/땅 국가판매 <id>", the UUID branch that leads to confirmNationSale.
            MutableComponent confirm = Component.m_237115_("utopia.button.confirm")
                    .m_130938_(s -> s.m_131140_(ChatFormatting.GREEN).m_131162_(true)
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                    "/땅 국가판매 " + quote.id())));
            src.m_288197_(() -> Msg.line("utopia.land.trade.nation_command_quote",
                            ChatFormatting.WHITE, ci.key().cx(), ci.key().cz(),
                            ci.yMin(), ci.yMax(), MoneyText.grouped(quote.result().price()))
                    .m_130946_(" ").m_7220_(confirm), false);
        }, src.m_81377_());
        return 1;
    }

    /**
     * Confirms a nation sale. The parcel is looked up again from where the seller stands now and
     * is passed with the quote id, so the seller must still stand on a claimed parcel when
     * clicking the button.
     */
    private static int confirmNationSale(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer seller = player(ctx);
        if (seller == null) return 0;
        CommandSourceStack src = ctx.getSource();
        Optional<ClaimInfo> ci = standing(seller);
        if (ci.isEmpty()) {
            Msg.error(src, "utopia.land.result.no_claim");
            return 0;
        }
        // The parcel id and the quote id go to sellToNation together; whether the two belong
        // together is left to LandTradeActions.
        LandTradeActions.sellToNation(seller, ci.get().id(), UuidArgument.m_113853_(ctx, "견적ID"))
                .whenCompleteAsync((r, error) -> {
                    if (error != null) nationError(src, error);
                    else if (r.ok()) Msg.ok(src, r.key(), MoneyText.grouped(r.price()));
                    else Msg.error(src, r.key(), MoneyText.grouped(r.price()));
                }, src.m_81377_());
        return 1;
    }

    /**
     * Shared failure path for both nation-sale steps: the exception is logged, and the player gets
     * one generic trade error.
     */
    private static void nationError(CommandSourceStack src, Throwable error) {
        Utopia.LOG.error("[Utopia] 국가 부동산 매입 처리 실패", error);
        Msg.error(src, "utopia.land.trade.error");
    }

    /**
     * Always returns 1 for a player, even off any parcel. The LandProtection.describe line is sent
     * for both a present and an empty parcel, and the parcel and trust details follow only when a
     * parcel exists.
     */
    private static int info(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = player(ctx);
        if (p == null) return 0;
        Optional<ClaimInfo> ci = standing(p);
        // The describe line is built inside the supplier and receives the Optional as it is, so
        // its wording for unclaimed ground comes from LandProtection.
        ctx.getSource().m_288197_(() -> Msg.prefix().m_7220_(LandProtection.describe(p, ci)), false);
        ci.ifPresent(c -> {
            if (c.fullHeight()) Msg.info(ctx.getSource(), "utopia.land.info.parcel_full", c.id());
            else Msg.info(ctx.getSource(), "utopia.land.info.parcel",
                    c.id(), c.yMin(), c.yMax(), c.height());
            // Trusts come from the cache keyed by claim id. With no entries the trust line is left
            // out entirely.
            Map<UUID, TrustLevel> trusts = LandCache.trusts(c.id());
            if (!trusts.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                // Each entry is written as name(level) followed by a space, and strip trims the
                // last space. An unknown UUID shows as "?". The level switch has no default, which
                // compiles only because it covers all three TrustLevel constants.
                trusts.forEach((u, l) -> sb
                        .append(UtopiaServer.get().players().byUuid(u).map(PlayerInfo::name).orElse("?"))
                        .append('(').append(switch (l) {
                            case ACCESS -> "출입";
                            case CONTAINER -> "상자";
                            case BUILD -> "건축";
                        }).append(") "));
                Msg.info(ctx.getSource(), "utopia.land.info.trusts", sb.toString().strip());
            }
        });
        return 1;
    }

    // ---- /파티 ----

    static LiteralArgumentBuilder<CommandSourceStack> party() {
        // Party subcommands. The invite argument only offers players who have no cached party, and
        // the kick argument only offers other members of the caller's own party.
        return Commands.m_82127_("파티")
                .then(Commands.m_82127_("생성").then(Commands.m_82129_("이름", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            ServerPlayer p = player(ctx);
                            return p == null ? 0 : replyParty(ctx,
                                    LandActions.createParty(p, StringArgumentType.getString(ctx, "이름")));
                        })))
                .then(Commands.m_82127_("초대").then(PlayerArgument.player(NAME,
                        (s, pi) -> LandCache.partyOf(pi.uuid()).isEmpty()).executes(ctx -> {
                    ServerPlayer p = player(ctx);
                    return p == null ? 0 : replyParty(ctx,
                            LandActions.invite(p, PlayerArgument.resolve(ctx, NAME).uuid()));
                })))
                .then(Commands.m_82127_("수락").executes(ctx -> {
                    ServerPlayer p = player(ctx);
                    if (p == null) return 0;
                    CommandSourceStack src = ctx.getSource();
                    // Pending invites are read for this player as of now. The first one in the
                    // returned list is the invite that is accepted, and its name is used in the
                    // joined message.
                    UtopiaServer.get().db().submit(c -> Parties.pendingInvites(c, p.m_20148_(),
                            System.currentTimeMillis())).thenAcceptAsync(list -> {
                        if (list.isEmpty()) { Msg.error(src, "utopia.party.result.no_invite"); return; }
                        // The accept call is chained inside the first callback, so it starts only
                        // after the invite list has arrived, and its reply also runs on the source
                        // executor.
                        LandActions.accept(p, list.get(0).id()).thenAcceptAsync(r -> {
                            if (r.ok()) Msg.ok(src, "utopia.party.joined", list.get(0).name());
                            else Msg.error(src, LandActions.key(r));
                        }, src.m_81377_());
                    }, src.m_81377_());
                    return 1;
                }))
                .then(Commands.m_82127_("탈퇴").executes(ctx -> {
                    ServerPlayer p = player(ctx);
                    return p == null ? 0 : replyParty(ctx, LandActions.leave(p));
                }))
                .then(Commands.m_82127_("추방").then(PlayerArgument.player(NAME,
                        (s, pi) -> { ServerPlayer me = s.m_230896_();
                            // Suggests a player only when the caller is in a party, that player's
                            // cached party is the same, and that player is not the caller.
                            return me != null && LandCache.partyOf(me.m_20148_()).isPresent()
                                    && LandCache.partyOf(me.m_20148_()).equals(
                                            LandCache.partyOf(pi.uuid()))
                                    && !pi.uuid().equals(me.m_20148_()); }).executes(ctx -> {
                    ServerPlayer p = player(ctx);
                    return p == null ? 0 : replyParty(ctx,
                            LandActions.kick(p, PlayerArgument.resolve(ctx, NAME).uuid()));
                })))
                .then(Commands.m_82127_("해산").executes(ctx -> {
                    ServerPlayer p = player(ctx);
                    return p == null ? 0 : replyParty(ctx, LandActions.disband(p));
                }))
                .then(Commands.m_82127_("채팅").executes(ctx -> {
                    ServerPlayer p = player(ctx);
                    if (p == null) return 0;
                    // Party chat can be switched on only by a party member. Switching it off goes
                    // through the same check, so after leaving a party the command stops here.
                    if (LandCache.partyOf(p.m_20148_()).isEmpty()) {
                        Msg.error(ctx.getSource(), "utopia.party.result.not_in_party");
                        return 0;
                    }
                    // 토글: 없으면 넣고 켜고, 이미 있으면 빼고 꺼요
                    boolean on = LandProtection.PARTY_CHAT.add(p.m_20148_())
                            || !LandProtection.PARTY_CHAT.remove(p.m_20148_());
                    // Trace of the toggle: for a UUID not yet in the set, add returns true, so on
                    // is true and remove is skipped. For a UUID already present, add returns false
                    // and remove returns true, so on becomes !true, which is false.
                    Msg.ok(ctx.getSource(), on ? "utopia.party.chat.on" : "utopia.party.chat.off");
                    return 1;
                }))
                .then(Commands.m_82127_("정보").executes(ctx -> {
                    ServerPlayer p = player(ctx);
                    if (p == null) return 0;
                    // The party id comes from the cache. Not being in a party is reported as info,
                    // not as an error, but the result is still 0.
                    Optional<Long> pid = LandCache.partyOf(p.m_20148_());
                    if (pid.isEmpty()) {
                        Msg.info(ctx.getSource(), "utopia.party.result.not_in_party");
                        return 0;
                    }
                    // orElseThrow assumes the cache holds the party for any id that partyOf
                    // returned.
                    Party party = LandCache.party(pid.get()).orElseThrow();
                    StringBuilder sb = new StringBuilder();
                    for (UUID m : LandCache.partyMembers(pid.get())) {
                        String n = UtopiaServer.get().players().byUuid(m).map(PlayerInfo::name).orElse("?");
                        // The leader gets a ★ prefix, and names are joined by two spaces with the
                        // trailing gap stripped, for example "★A  B".
                        sb.append(m.equals(party.leader()) ? "★" + n : n).append("  ");
                    }
                    Msg.info(ctx.getSource(), "utopia.party.info", party.name(), sb.toString().strip());
                    return 1;
                }));
    }

    // ---- /관리자 땅 / 보호무시 ----

    static LiteralArgumentBuilder<CommandSourceStack> adminLand() {
        // The admin 땅 node: 보호구역 protects the chunk the player stands in as server land, and 회수
        // reclaims it. Both go through adminSetLand.
        return Commands.m_82127_("땅")
                .then(Commands.m_82127_("보호구역").executes(ctx -> adminSetLand(ctx, true)))
                .then(Commands.m_82127_("회수").executes(ctx -> adminSetLand(ctx, false)));
    }

    /** 서 있는 칸을 서버 땅으로 보호하거나 회수해요. */
    private static int adminSetLand(CommandContext<CommandSourceStack> ctx, boolean protect) {
        ServerPlayer p = player(ctx);
        if (p == null) return 0;
        // Passes the chunk key and the player's Y as the height reference, like a purchase, with
        // the protect flag choosing between the two modes.
        LandActions.adminSetServer(p, here(p), p.m_20183_().m_123342_(), protect)
                .whenCompleteAsync((r, error) -> {
                    if (error != null) {
                        Utopia.LOG.error("[Utopia] 관리자 땅 변경 실패", error);
                        Msg.error(ctx.getSource(), "utopia.admin.land.error");
                    } else if (r.ok())
                        Msg.ok(ctx.getSource(),
                                protect ? "utopia.admin.land.protected" : "utopia.admin.land.reclaimed");
                    else Msg.error(ctx.getSource(), LandActions.key(r), MoneyText.grouped(r.price()));
                }, p.m_20194_());
        return 1;
    }

    static LiteralArgumentBuilder<CommandSourceStack> adminBypass() {
        return Commands.m_82127_("보호무시").executes(ctx -> {
            ServerPlayer p = player(ctx);
            if (p == null) return 0;
            // Same set toggle as party chat: the first call adds the UUID and turns bypass on, and
            // the next call removes it and turns it off.
            boolean on = LandProtection.BYPASS.add(p.m_20148_())
                    || !LandProtection.BYPASS.remove(p.m_20148_());
            Msg.ok(ctx.getSource(), on ? "utopia.admin.bypass.on" : "utopia.admin.bypass.off");
            return 1;
        });
    }

    // ---- /관리자 기록 / 롤백 ----

    static LiteralArgumentBuilder<CommandSourceStack> adminLog() {
        // Defaults are a radius of 5 over the last 60 minutes. The radius is bounded to 1..50, and
        // the minutes to 1..43200 (60*24*30, thirty days).
        return Commands.m_82127_("기록")
                .executes(ctx -> log(ctx, 5, 60))
                .then(Commands.m_82129_("반경", IntegerArgumentType.integer(1, 50))
                        .executes(ctx -> log(ctx, IntegerArgumentType.getInteger(ctx, "반경"), 60))
                        .then(Commands.m_82129_("분", IntegerArgumentType.integer(1, 60 * 24 * 30))
                                .executes(ctx -> log(ctx,
                                        IntegerArgumentType.getInteger(ctx, "반경"),
                                        IntegerArgumentType.getInteger(ctx, "분")))));
    }

    private static int log(CommandContext<CommandSourceStack> ctx, int radius, int minutes) {
        // BlockLogger.flush is called before the query is submitted, so the lookup runs after it.
        BlockLogger.flush();
        CommandSourceStack src = ctx.getSource();
        BlockPos pos = BlockPos.m_274446_(src.m_81371_());
        String dim = src.m_81372_().m_46472_().m_135782_().toString();
        // The multiplier is a long literal because the top of the range overflows an int: 43200 *
        // 60000 = 2,592,000,000, which is above 2,147,483,647.
        long since = System.currentTimeMillis() - minutes * 60_000L;
        // Looks up entries near the source position in the source's dimension since the cutoff,
        // with at most 20 rows returned.
        UtopiaServer.get().db().submit(c -> BlockLog.near(c, dim,
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), radius, since, 20))
                .thenAcceptAsync(list -> {
                    // The header reports the radius, the minutes and the number of rows returned,
                    // which is at most 20.
                    Msg.info(src, "utopia.admin.log.header", radius, minutes, list.size());
                    java.text.SimpleDateFormat f =
                            new java.text.SimpleDateFormat("MM/dd HH:mm:ss");
                    for (BlockEntry e : list) {
                        String who = UtopiaServer.get().players().byUuid(e.uuid())
                                .map(PlayerInfo::name).orElse("?");
                        // An action named PLACE is shown as 설치, and every other action as 파괴. The
                        // block state loses its minecraft: prefix, and the time is formatted in
                        // the server's default time zone.
                        src.m_288197_(() -> Component.m_237113_("  " + f.format(new java.util.Date(e.at()))
                                + "  " + who + "  "
                                + (e.action().name().equals("PLACE") ? "설치 " : "파괴 ")
                                + e.state().replace("minecraft:", "")
                                + "  (" + e.x() + " " + e.y() + " " + e.z() + ")")
                                .m_130940_(ChatFormatting.GRAY), false);
                    }
                }, src.m_81377_());
        return 1;
    }

    static LiteralArgumentBuilder<CommandSourceStack> adminRollback() {
        // Rollback takes a target player and a number of minutes (1..43200). The radius is
        // optional, 1..200 with a default of 50.
        return Commands.m_82127_("롤백")
                .then(PlayerArgument.player(NAME, PlayerFilters.ALL)
                        .then(Commands.m_82129_("분", IntegerArgumentType.integer(1, 60 * 24 * 30))
                                .executes(ctx -> rollback(ctx, 50))
                                .then(Commands.m_82129_("반경", IntegerArgumentType.integer(1, 200))
                                        .executes(ctx -> rollback(ctx,
                                                IntegerArgumentType.getInteger(ctx, "반경"))))));
    }

    private static int rollback(CommandContext<CommandSourceStack> ctx, int radius)
            throws CommandSyntaxException {
        // The target is resolved from the shared NAME argument, so an unknown name fails the
        // command before any rollback starts.
        PlayerInfo t = PlayerArgument.resolve(ctx, NAME);
        int minutes = IntegerArgumentType.getInteger(ctx, "분");
        CommandSourceStack src = ctx.getSource();
        // A source without a player passes null as the acting player's id. The rollback itself
        // still runs against the source's level and position.
        ServerPlayer p = src.m_230896_();
        // The future yields a count, shown with the target's name when it completes. The message
        // is sent on the source executor.
        RollbackService.rollback(src.m_81377_(), src.m_81368_(),
                        p == null ? null : p.m_20148_(), t.uuid(),
                        src.m_81372_(), BlockPos.m_274446_(src.m_81371_()), minutes, radius)
                .thenAcceptAsync(n -> Msg.ok(src, "utopia.admin.rollback.done", t.name(), n),
                        src.m_81377_());
        return 1;
    }

}
