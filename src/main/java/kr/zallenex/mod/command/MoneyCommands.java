/*
 * Builds the Brigadier trees for the balance, transfer, history, wallet and notification commands.
 * Each executor first resolves the caller through player(), which reports an error and yields 0
 * when there is no player. It then starts asynchronous work, either EconomyService or a database
 * task, and returns 1 at once, so 1 means the request was started, not that it succeeded. Replies
 * are sent from thenAcceptAsync callbacks on the executor taken from the source. roots() must list
 * the same literals that the builders register.
 */
package kr.zallenex.mod.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.HistoryFilter;
import kr.zallenex.core.money.Ledger;
import kr.zallenex.core.money.LedgerEntry;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.mod.economy.EconomyService;
import kr.zallenex.mod.net.OpenHubPacket;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** /돈 /송금 /거래내역 /지갑 /알림. */
public final class MoneyCommands {

    /**
     * Entries per history page. The user's one-based page number becomes a zero-based index, so
     * page 3 asks Ledger.history for index 2 with 10 rows.
     */
    static final int PAGE_SIZE = 10;
    /**
     * These argument names are used both when building the tree and when reading values back, so a
     * rename must match in both places.
     */
    private static final String TARGET = "닉네임", AMOUNT = "금액과메모";

    private MoneyCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> money() {
        // The balance arrives asynchronously, and the reply is built inside the callback on the
        // source's executor.
        return Commands.m_82127_("돈").executes(ctx -> {
            ServerPlayer p = player(ctx);
            if (p == null) return 0;
            CommandSourceStack src = ctx.getSource();
            EconomyService.balance(p.m_20148_()).thenAcceptAsync(bal ->
                    src.m_288197_(() -> Msg.prefix()
                            .m_7220_(Component.m_237110_("utopia.money.balance", MoneyFormat.of(bal))), false),
                    src.m_81377_());
            return 1;
        });
    }

    static LiteralArgumentBuilder<CommandSourceStack> send() {
        // The amount argument is a greedy string, so it takes everything after the name.
        // AmountArgs splits it into the amount and the remaining memo text.
        return Commands.m_82127_("송금").then(PlayerArgument.player(TARGET, PlayerFilters.ALL)
                .then(Commands.m_82129_(AMOUNT, StringArgumentType.greedyString())
                .executes(MoneyCommands::doSend)));
    }

    private static int doSend(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = player(ctx);
        if (p == null) return 0;
        CommandSourceStack src = ctx.getSource();
        // Throws a CommandSyntaxException for an unknown name before the amount is parsed, so a
        // bad name is reported first.
        PlayerInfo target = PlayerArgument.resolve(ctx, TARGET);
        AmountArgs args = AmountArgs.parse(StringArgumentType.getString(ctx, AMOUNT));
        // An unparsable amount ends the command with 0, and no transfer is started.
        if (args.amount().isEmpty()) { Msg.error(src, "utopia.money.error.bad_amount"); return 0; }
        long amount = args.amount().getAsLong();
        // A fresh random UUID is generated for every invocation and passed with the transfer; the
        // memo is the rest of the argument text.
        EconomyService.send(p.m_20148_(), p.m_36316_().getName(), target.uuid(),
                amount, args.rest(), UUID.randomUUID(), null)
            .thenAcceptAsync(o -> {
                // A failed outcome carries its own translation key, which is shown as the error.
                // On success the message shows recipient, amount, new balance and fee, followed by
                // a clickable wallet link.
                if (!o.ok()) { Msg.error(src, o.errorKey()); return; }
                src.m_288197_(() -> Msg.prefix()
                        .m_7220_(Component.m_237110_("utopia.money.sent",
                                Component.m_237113_(o.toName()).m_130940_(ChatFormatting.WHITE),
                                MoneyFormat.of(o.amount()), MoneyFormat.of(o.newBalance()), MoneyFormat.of(o.fee())))
                        .m_130946_(" ").m_7220_(link("utopia.money.open_wallet", "/지갑")), false);
            }, src.m_81377_());
        return 1;
    }

    static LiteralArgumentBuilder<CommandSourceStack> history() {
        return Commands.m_82127_("거래내역")
            .executes(ctx -> showHistory(ctx, 1))
            .then(Commands.m_82129_("쪽", IntegerArgumentType.integer(1))
            .executes(ctx -> showHistory(ctx, IntegerArgumentType.getInteger(ctx, "쪽"))));
    }

    private static int showHistory(CommandContext<CommandSourceStack> ctx, int page) {
        ServerPlayer p = player(ctx);
        if (p == null) return 0;
        CommandSourceStack src = ctx.getSource();
        UtopiaServer u = UtopiaServer.get();
        UUID me = p.m_20148_();
        // The player's account is looked up inside the database task using the current time. One
        // unfiltered page of entries is then read.
        u.db().submit(c -> Ledger.history(c, Accounts.playerAccount(c, me, System.currentTimeMillis()),
                HistoryFilter.ALL, page - 1, PAGE_SIZE)).thenAcceptAsync(list -> {
            // The header with the page number is printed even when the list is empty, and the
            // empty notice follows it.
            Msg.info(src, "utopia.money.history.header", page);
            if (list.isEmpty()) Msg.info(src, "utopia.money.history.empty");
            for (LedgerEntry e : list) src.m_288197_(() -> historyLine(e), false);
        }, src.m_81377_());
        return 1;
    }

    static MutableComponent historyLine(LedgerEntry e) {
        // A new SimpleDateFormat is made per call because instances are not thread-safe. It
        // formats in the JVM default time zone.
        String time = new SimpleDateFormat("MM/dd HH:mm").format(new Date(e.at()));
        MutableComponent line = Component.m_237113_("  " + time + "  ").m_130940_(ChatFormatting.DARK_GRAY);
        // Incoming entries get a left arrow, a plus sign and a green amount; outgoing ones get a
        // right arrow, a minus sign and red.
        line.m_7220_(Component.m_237113_(e.incoming() ? "← " : "→ ").m_130940_(ChatFormatting.GRAY));
        line.m_7220_(counterpartyName(e).m_6881_().m_130940_(ChatFormatting.WHITE));
        line.m_7220_(Component.m_237113_("  " + (e.incoming() ? "+" : "-") + MoneyText.grouped(e.amount()))
                .m_130940_(e.incoming() ? ChatFormatting.GREEN : ChatFormatting.RED));
        // A null memo adds nothing to the line.
        if (e.memo() != null) {
            line.m_7220_(Component.m_237113_("  " + e.memo()).m_130940_(ChatFormatting.GRAY));
        }
        return line;
    }

    static Component counterpartyName(LedgerEntry e) {
        // Entries with a counterparty show that player's name, or "?" when the uuid is not in the
        // player list. Entries without one show a translated reason, so reason tax gives the key
        // utopia.money.reason.tax.
        if (e.counterparty() != null) {
            return Component.m_237113_(UtopiaServer.get().players().byUuid(e.counterparty())
                    .map(PlayerInfo::name).orElse("?"));
        }
        return Component.m_237115_("utopia.money.reason." + e.reason());
    }

    static LiteralArgumentBuilder<CommandSourceStack> wallet() {
        return Commands.m_82127_("지갑").executes(ctx -> openApp(ctx, OpenHubPacket.WALLET));
    }

    static LiteralArgumentBuilder<CommandSourceStack> notifications() {
        return Commands.m_82127_("알림").executes(ctx -> openApp(ctx, OpenHubPacket.NOTIFICATIONS));
    }

    /**
     * Only sends the packet naming the app to the player; nothing else changes on the server.
     */
    static int openApp(CommandContext<CommandSourceStack> ctx, String appId) {
        ServerPlayer p = player(ctx);
        if (p == null) return 0;
        UtopiaNet.sendTo(p, new OpenHubPacket(appId));
        return 1;
    }

    /** 누르면 명령을 실행하는 밑줄 친 채팅 링크. */
    static MutableComponent link(String key, String command) {
        return Component.m_237115_(key).m_130938_(s -> s
                .m_131140_(ChatFormatting.AQUA).m_131162_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
    }

    /**
     * Shared guard for the executors here. It reports the player-only error when the source yields
     * no player, and callers return 0 on null.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = ctx.getSource().m_230896_();
        if (p == null) Msg.error(ctx.getSource(), "utopia.error.player_only");
        return p;
    }

    /** 이 클래스가 등록하는 최상위 명령 이름. */
    static List<String> roots() {
        return List.of("돈", "송금", "거래내역", "지갑", "알림");
    }
}
