/*
 * Builds the Brigadier command trees for the market. Players use them to open the hub apps, check
 * an item's prices and sell the item in hand. Admins use them to set base prices, toggle selling,
 * set tax rates, post quests and read economy stats. Handlers check their arguments up front, then
 * submit database work through UtopiaServer's db executor. The follow-up messages and broadcasts
 * run on the command source's executor. Handlers return 1 as soon as work is queued, so only the
 * checks made before queuing can return 0.
 */
package kr.zallenex.mod.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.bank.BankRates;
import kr.zallenex.core.market.Market;
import kr.zallenex.core.market.MarketItem;
import kr.zallenex.core.market.Quests;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.core.time.WorldTime;
import kr.zallenex.mod.bank.BankActions;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.market.MarketActions;
import kr.zallenex.mod.market.MarketDefaults;
import kr.zallenex.mod.market.MarketSync;
import kr.zallenex.mod.net.MarketPackets;
import kr.zallenex.mod.net.OpenHubPacket;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.server.WorldClock;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Market commands: /시장, /상점, /의뢰, /판매 and the admin subcommands
 * (시세, 매입중지, 세율, 의뢰 등록, 경제지표).
 */
public final class MarketCommands {
    private MarketCommands() {}

    /**
     * Suggestion list for the plain-string item arguments, built fresh from the default price
     * table's keys on every suggestion request rather than read from the database.
     */
    private static List<String> ids() {
        return MarketDefaults.PRICES.keySet().stream().collect(Collectors.toList());
    }

    /**
     * For a non-player source, the player_only error is sent and null is returned, so every caller
     * must check for null and return 0 itself.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = ctx.getSource().m_230896_();
        if (p == null) Msg.error(ctx.getSource(), "utopia.error.player_only");
        return p;
    }

    /// /시장 [아이템] — opens the market app, or shows one item's prices and stock.
    static LiteralArgumentBuilder<CommandSourceStack> market() {
        return Commands.m_82127_("시장").executes(ctx -> open(ctx, "market"))
            .then(Commands.m_82129_("아이템", StringArgumentType.greedyString())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(ids(), b))
                .executes(ctx -> {
                    // The greedy argument takes the whole rest of the line, and strip drops stray
                    // spaces that would make the lookup miss. The id is not normalized, so
                    // "diamond" is looked up exactly as typed, unlike the ResourceLocation
                    // arguments further down.
                    String id = StringArgumentType.getString(ctx, "아이템").strip();
                    CommandSourceStack src = ctx.getSource();
                    // The lookup runs as a db task, and its Optional result is handled on the
                    // source's executor. An empty Optional means the market has no row for that
                    // id.
                    UtopiaServer.get().db().submit(c -> Market.get(c, id))
                        .thenAcceptAsync(o -> {
                            if (o.isEmpty()) {
                                Msg.error(src, "utopia.market.result.unknown_item");
                                return;
                            }
                            MarketItem it = o.get();
                            Msg.info(src, "utopia.market.cmd.price",
                                id, MoneyText.grouped(it.sellUnit()),
                                MoneyText.grouped(it.buyUnit()),
                                it.stock(), it.targetStock());
                        }, src.m_81377_());
                    // Returns 1 once the lookup is queued, so an unknown item still counts as a
                    // successful command.
                    return 1;
                }));
    }

    /// /상점 — alias that opens the market app.
    static LiteralArgumentBuilder<CommandSourceStack> shop() {
        return Commands.m_82127_("상점").executes(ctx -> open(ctx, "market"));
    }

    /// /의뢰 — opens the quest app.
    static LiteralArgumentBuilder<CommandSourceStack> quest() {
        return Commands.m_82127_("의뢰").executes(ctx -> open(ctx, "quest"));
    }

    /// Tells the client to open the hub on that app.
    private static int open(CommandContext<CommandSourceStack> ctx, String app) {
        ServerPlayer p = player(ctx);
        // The non-player error was already sent by player(), and 0 marks the failure.
        if (p == null) return 0;
        UtopiaNet.sendTo(p, new OpenHubPacket(app));
        return 1;
    }

    /// /판매 [수량] — sells the item held in the main hand; without an amount, -1 is passed.
    static LiteralArgumentBuilder<CommandSourceStack> sell() {
        // With no amount given, the -1 sentinel is passed, and MarketActions.sell decides what it
        // means.
        return Commands.m_82127_("판매").executes(ctx -> sellHeld(ctx, -1))
            .then(Commands.m_82129_("수량", IntegerArgumentType.integer(1, MarketPackets.MAX_QTY))
                .executes(ctx -> sellHeld(ctx, IntegerArgumentType.getInteger(ctx, "수량"))));
    }

    /**
     * The argument type limits explicit amounts to 1..MAX_QTY, so only the no-argument path passes
     * a non-positive qty.
     */
    private static int sellHeld(CommandContext<CommandSourceStack> ctx, int qty) {
        ServerPlayer p = player(ctx);
        if (p == null) return 0;
        ItemStack held = p.m_21205_();
        // An empty hand is refused here, so no sell request is ever made for it.
        if (held.m_41619_()) {
            Msg.error(ctx.getSource(), "utopia.market.cmd.hold");
            return 0;
        }
        // The held item's registry id as a namespace:path string, which is the form
        // MarketActions.sell receives.
        String id = BuiltInRegistries.f_257033_.m_7981_(held.m_41720_()).toString();
        CommandSourceStack src = ctx.getSource();
        // On success, the quantity, total and tax are reported. On any failure, MarketActions.key
        // turns the result into a message key, with qty formatted as the sole message argument.
        MarketActions.sell(p, id, qty).thenAcceptAsync(r -> {
            if (r.ok()) Msg.ok(src, "utopia.market.sold",
                r.qty(), MoneyText.grouped(r.total()), MoneyText.grouped(r.tax()));
            // For zero_total, qty carries the smallest quantity that would pay out.
            else Msg.error(src, MarketActions.key(r), MoneyText.grouped(r.qty()));
        }, src.m_81377_());
        return 1;
    }

    /// /시세 <아이템> <기준가> — admin override of an item's base price; the change
    /// is written to the audit log.
    static LiteralArgumentBuilder<CommandSourceStack> adminPrice() {
        return Commands.m_82127_("시세")
            .then(Commands.m_82129_("아이템", ResourceLocationArgument.m_106984_())
                .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                    BuiltInRegistries.f_257033_.m_6566_().stream().map(Object::toString)
                        .filter(Market::supportsItem), b))
                .then(Commands.m_82129_("기준가", LongArgumentType.longArg(1))
                    .executes(ctx -> {
                        // The id is stored in the registry's form (diamond → minecraft:diamond).
                        ResourceLocation item = ResourceLocationArgument.m_107011_(ctx, "아이템");
                        String id = item.toString();
                        long base = LongArgumentType.getLong(ctx, "기준가");
                        // Both checks must pass: supportsItem limits the command to
                        // market-eligible ids, and the registry check refuses well-formed ids that
                        // name no registered item.
                        if (!Market.supportsItem(id)
                            || !BuiltInRegistries.f_257033_.m_7804_(item)) {
                            Msg.error(ctx.getSource(), "utopia.market.result.unknown_item");
                            return 0;
                        }
                        CommandSourceStack src = ctx.getSource();
                        // The target stock is read from the server config when the command runs
                        // and is passed to upsert together with the new base.
                        long target = UtopiaConfig.SERVER.targetStock.get();
                        // The price write and its audit record share one db task. The lambda
                        // returns null because only completion matters to the follow-up.
                        UtopiaServer.get().db().submit(c -> {
                            Market.upsert(c, id, base, target);
                            // The audit entry holds the wall-clock time, a null third field, the
                            // source's name, the action market.price, the item id and the new base
                            // as text.
                            AuditLog.record(c, System.currentTimeMillis(), null,
                                src.m_81368_(), "market.price", id, String.valueOf(base));
                            return null;
                        }).thenRunAsync(() -> {
                            Msg.ok(src, "utopia.admin.market.price_set", id, MoneyText.grouped(base));
                            // The broadcast runs only after the write has completed, so clients
                            // are sent the updated data.
                            MarketSync.broadcast();
                        }, src.m_81377_());
                        return 1;
                    })));
    }

    /// /매입중지 <아이템> — toggles whether selling of one item is enabled.
    static LiteralArgumentBuilder<CommandSourceStack> adminToggle() {
        return Commands.m_82127_("매입중지")
            .then(Commands.m_82129_("아이템", StringArgumentType.greedyString())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(ids(), b))
                .executes(ctx -> {
                    String id = StringArgumentType.getString(ctx, "아이템").strip();
                    CommandSourceStack src = ctx.getSource();
                    // The read and the flip happen in the same db task, so the new flag is based
                    // on the row as it is now. buyEnabled is written back unchanged.
                    UtopiaServer.get().db().submit(c -> {
                            Optional<MarketItem> o = Market.get(c, id);
                            // Null tells the follow-up the item is unknown. Otherwise the new sell
                            // flag is returned; for example, an enabled item becomes false and the
                            // sell_off message is shown.
                            if (o.isEmpty()) return null;
                            boolean sell = !o.get().sellEnabled();
                            Market.setEnabled(c, id, o.get().buyEnabled(), sell);
                            return sell;
                        }).thenAcceptAsync(sell -> {
                            if (sell == null) {
                                Msg.error(src, "utopia.market.result.unknown_item");
                                return;
                            }
                            Msg.ok(src, sell ? "utopia.admin.market.sell_on" : "utopia.admin.market.sell_off", id);
                            MarketSync.broadcast();
                        }, src.m_81377_());
                    return 1;
                }));
    }

    /// /세율 <시장|거래|토지|송금> [값] — sets a tax rate; without a kind it shows
    /// the usage hint.
    static LiteralArgumentBuilder<CommandSourceStack> adminTax() {
        return Commands.m_82127_("세율")
            .executes(ctx -> {
                // Typing the bare command shows the kind hint as info and still returns 1.
                Msg.info(ctx.getSource(), "utopia.admin.tax.bad_kind");
                return 1;
            })
            .then(taxSetting("시장", raw -> UtopiaConfig.SERVER.taxMarketSell
                .set(rate(raw, 0.9))))
            .then(taxSetting("거래", raw -> UtopiaConfig.SERVER.taxTransfer
                .set(rate(raw, 0.5))))
            .then(taxSetting("토지", raw -> UtopiaConfig.SERVER.taxLandRateBps
                .set((int) Math.round(rate(raw, 1.0) * 10_000))))
            // 송금 = 은행 송금수수료: read-only here, only shows the current rate.
            .then(Commands.m_82127_("송금")
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    // The transfer fee in basis points comes from BankRates under the bank's rate
                    // policy. This branch only displays it and never writes it.
                    UtopiaServer.get().db().submit(c -> BankRates.current(c,
                            BankActions.ratePolicy()).transferFeeBps())
                        .thenAcceptAsync(fee -> Msg.info(src, "utopia.admin.tax.transfer_rate",
                            BankRates.percent(fee)), src.m_81377_());
                    return 1;
                }));
    }

    /**
     * Builds "<kind> <값>". The consumer parses the value and stores it in config. A
     * NumberFormatException from parsing or from the range check reports bad_value, and nothing is
     * stored.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> taxSetting(String kind,
                                                                         Consumer<String> set) {
        return Commands.m_82127_(kind)
            .then(Commands.m_82129_("값", StringArgumentType.greedyString())
                .executes(ctx -> {
                    String raw = StringArgumentType.getString(ctx, "값").strip();
                    try {
                        set.accept(raw);
                    } catch (NumberFormatException e) {
                        Msg.error(ctx.getSource(), "utopia.admin.tax.bad_value");
                        return 0;
                    }
                    // Echoes the raw text rather than the parsed number, so "45%" is reported as
                    // typed.
                    Msg.ok(ctx.getSource(), "utopia.admin.tax.set", kind, raw);
                    return 1;
                }));
    }

    /// Operator tax values are decimal fractions or percentages (45% or 0.45);
    /// 0..maximum is the inclusive accepted range.
    private static double rate(String raw, double maximum) {
        // Examples: "45%" gives 45/100 = 0.45, and "0.45" gives 0.45. "120%" against maximum 0.9
        // gives 1.2, which is refused. For land, 0.0125 becomes round(125.0) = 125 basis points.
        double v = raw.endsWith("%") ? Double.parseDouble(raw.substring(0, raw.length() - 1)) / 100d
            : Double.parseDouble(raw);
        // "NaN" and "Infinity" parse without error, so the finite check is what refuses them. The
        // same exception type as a parse failure is thrown, so the caller handles both cases
        // alike.
        if (!Double.isFinite(v) || v < 0d || v > maximum) {
            throw new NumberFormatException();
        }
        return v;
    }

    /// /의뢰 등록 <아이템> <수량> <단가> — posts a quest and broadcasts the quest list.
    static LiteralArgumentBuilder<CommandSourceStack> adminQuest() {
        return Commands.m_82127_("의뢰")
            .then(Commands.m_82127_("등록")
                .then(Commands.m_82129_("아이템", ResourceLocationArgument.m_106984_())
                    .suggests((c, b) -> SharedSuggestionProvider.m_82970_(ids(), b))
                    .then(Commands.m_82129_("수량", IntegerArgumentType.integer(1, 100_000))
                        .then(Commands.m_82129_("단가", LongArgumentType.longArg(1))
                            .executes(ctx -> {
                                // In the registry's form, as delivered items are matched (stick → minecraft:stick).
                                ResourceLocation item = ResourceLocationArgument.m_107011_(ctx, "아이템");
                                String id = item.toString();
                                // Only registry membership is checked here; unlike /시세,
                                // supportsItem does not filter quest items.
                                if (!BuiltInRegistries.f_257033_.m_7804_(item)) {
                                    Msg.error(ctx.getSource(), "utopia.market.result.unknown_item");
                                    return 0;
                                }
                                int qty = IntegerArgumentType.getInteger(ctx, "수량");
                                long price = LongArgumentType.getLong(ctx, "단가");
                                CommandSourceStack src = ctx.getSource();
                                // The configured hours are passed to Quests.create as hours * 1000
                                // (for example, 24 becomes 24000), together with both the
                                // wall-clock milliseconds and the world tick.
                                long hours = UtopiaConfig.SERVER.questHours.get();
                                long now = System.currentTimeMillis();
                                long worldTick = WorldClock.now(src.m_81377_());
                                // The quest is created in a db task, then its id is reported and
                                // the quest list broadcast once creation has finished.
                                UtopiaServer.get().db().submit(c ->
                                        Quests.create(c, id, qty, price, now, worldTick, hours * 1000L))
                                    .thenAcceptAsync(q -> {
                                        Msg.ok(src, "utopia.admin.quest.created",
                                            q.id(), id, qty, MoneyText.grouped(price));
                                        MarketPackets.broadcastQuests();
                                    }, src.m_81377_());
                                return 1;
                            })))));
    }

    /// /경제지표 — money supply, treasury, today's volume, tax rates and the
    /// ledger integrity check.
    static LiteralArgumentBuilder<CommandSourceStack> adminStats() {
        return Commands.m_82127_("경제지표")
            .executes(ctx -> {
                CommandSourceStack src = ctx.getSource();
                // The volume is keyed by the world clock's day, not by the real-world date.
                long day = WorldTime.day(WorldClock.now(src.m_81377_()));
                UtopiaServer.get().db().submit(c -> {
                    long[] volumes = Market.volume(c, day);
                    // The values are returned in one long array by position: 0 is the supply, 1
                    // the treasury, 2 and 3 the two volumes, 4 the integrity sum and 5 the fee in
                    // basis points. The supply is the mint balance negated, so a mint at
                    // -1,000,000 reports 1,000,000.
                    return new long[] {
                        -Accounts.balance(c, Accounts.system(c, AccountType.MINT)),
                        Accounts.balance(c, Accounts.system(c, AccountType.TREASURY)),
                        volumes[0], volumes[1], Ledger.integritySum(c),
                        BankRates.current(c, BankActions.ratePolicy()).transferFeeBps()
                    };
                }).thenAcceptAsync(v -> {
                    Msg.info(src, "utopia.admin.stats.supply", MoneyText.grouped(v[0]));
                    Msg.info(src, "utopia.admin.stats.treasury", MoneyText.grouped(v[1]));
                    Msg.info(src, "utopia.admin.stats.volume",
                        MoneyText.grouped(v[2]), MoneyText.grouped(v[3]));
                    // The market and transfer rates are fractions shown as rounded percents (0.45
                    // shows as 45). The land rate is stored in basis points and formatted by
                    // BankRates.percent.
                    Msg.info(src, "utopia.admin.stats.tax",
                        MoneyText.grouped(Math.round(UtopiaConfig.SERVER.taxMarketSell.get() * 100)),
                        MoneyText.grouped(Math.round(UtopiaConfig.SERVER.taxTransfer.get() * 100)),
                        BankRates.percent(UtopiaConfig.SERVER.taxLandRateBps.get()));
                    // toIntExact throws if the fee does not fit in an int, and that exception
                    // would stop the rest of this callback.
                    Msg.info(src, "utopia.admin.tax.transfer_rate", BankRates.percent(Math.toIntExact(v[5])));
                    // Any non-zero integrity sum is reported as an error; zero prints nothing.
                    if (v[4] != 0) Msg.error(src, "utopia.admin.integrity", v[4]);
                }, src.m_81377_());
                return 1;
            });
    }
}
