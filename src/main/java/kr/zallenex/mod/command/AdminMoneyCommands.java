/*
 * Builds the command subtrees for admin payouts, the treasury report, the audit log and notices,
 * for a parent admin command to attach. Each executor checks its arguments on the command thread,
 * passes the work to a future (an EconomyService or AdminMoney call, a database submit, or
 * AnnounceService), and returns 1 at once. The reply comes later from a continuation that runs on
 * the executor taken from the source's server, so chat output never runs on the database thread. A
 * return of 0 only means the input was rejected before any work was queued.
 */
package kr.zallenex.mod.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import kr.zallenex.core.market.PriceIndex;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.money.Accounts;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.core.money.Treasury;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.core.web.Queries;
import kr.zallenex.mod.admin.AdminMoney;
import kr.zallenex.mod.display.AnnounceService;
import kr.zallenex.mod.economy.EconomyService;
import kr.zallenex.mod.economy.TreasuryPolicy;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** /관리 머니 · 재무 · 감사 · 공지. */
public final class AdminMoneyCommands {
    /**
     * These names also serve as the keys that read values back from the context, so the builder
     * and the getString calls must use the same constants.
     */
    private static final String NAME = "닉네임", AMOUNT = "금액과메모";
    /** /관리 감사 한 쪽의 줄 수. */
    static final int AUDIT_PAGE = 10;

    private AdminMoneyCommands() {}

    /**
     * 지급 · 회수 &lt;닉네임&gt; &lt;금액과메모&gt;, 접속자지급 · 전체지급 &lt;금액과메모&gt;, 초기화 확인.
     * 돈은 국고에서 나가고 국고로 들어온다.
     */
    static LiteralArgumentBuilder<CommandSourceStack> money() {
        // Every payout branch ends in amount(), a greedy string that takes the rest of the line,
        // so the memo may contain spaces and nothing can follow it.
        return Commands.m_82127_("머니")
                .then(Commands.m_82127_("지급").then(PlayerArgument.player(NAME, PlayerFilters.ALL)
                        .then(amount().executes(ctx -> one(ctx, true)))))
                .then(Commands.m_82127_("회수").then(PlayerArgument.player(NAME, PlayerFilters.ALL)
                        .then(amount().executes(ctx -> one(ctx, false)))))
                .then(Commands.m_82127_("접속자지급").then(amount().executes(ctx -> many(ctx, true))))
                .then(Commands.m_82127_("전체지급").then(amount().executes(ctx -> many(ctx, false))))
                // The extra literal keeps a wipe of every balance from being one word away.
                .then(Commands.m_82127_("초기화").then(Commands.m_82127_("확인").executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    // The reset's result value is ignored; only whether the future failed decides
                    // which reply is sent.
                    AdminMoney.resetAll(src).whenCompleteAsync((r, err) -> {
                        if (err == null) Msg.ok(src, "utopia.admin.money.reset_ok");
                        else Msg.error(src, "utopia.money.error.internal");
                    }, src.m_81377_());
                    // Returning 1 means the reset was queued, not that it succeeded.
                    return 1;
                })));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> amount() {
        return Commands.m_82129_(AMOUNT, StringArgumentType.greedyString());
    }

    /** A blank memo falls back to the same default reason as the admin money screen. */
    private static String reason(AmountArgs args) {
        // isBlank rather than isEmpty, so a memo made only of spaces also falls back to the
        // default reason.
        return args.rest().isBlank() ? "관리자" : args.rest();
    }

    private static int one(CommandContext<CommandSourceStack> ctx, boolean give) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // resolve may throw CommandSyntaxException, which Brigadier reports to the sender before
        // the amount is parsed or any money moves.
        PlayerInfo t = PlayerArgument.resolve(ctx, NAME);
        AmountArgs args = AmountArgs.parse(StringArgumentType.getString(ctx, AMOUNT));
        // An empty amount means AmountArgs could not read a number from the text; the command
        // stops with 0 and makes no economy call.
        if (args.amount().isEmpty()) { Msg.error(src, "utopia.money.error.bad_amount"); return 0; }
        long amount = args.amount().getAsLong();
        (give ? EconomyService.adminGive(t, amount, reason(args), src) : EconomyService.adminTake(t, amount, reason(args), src))
                .thenAcceptAsync(o -> {
                    // A refused operation carries its own message key and arguments, and they are
                    // passed straight through to the sender.
                    if (!o.ok()) { Msg.error(src, o.errorKey(), o.errorArgs().toArray()); return; }
                    // Success shows the target, the grouped amount and the balance that the
                    // operation reports afterwards.
                    Msg.ok(src, give ? "utopia.admin.money.given" : "utopia.admin.money.taken",
                            t.name(), MoneyText.grouped(amount), MoneyText.grouped(o.newBalance()));
                }, src.m_81377_());
        return 1;
    }

    private static int many(CommandContext<CommandSourceStack> ctx, boolean onlineOnly) {
        CommandSourceStack src = ctx.getSource();
        AmountArgs args = AmountArgs.parse(StringArgumentType.getString(ctx, AMOUNT));
        if (args.amount().isEmpty()) { Msg.error(src, "utopia.money.error.bad_amount"); return 0; }
        long amount = args.amount().getAsLong();
        // onlineOnly is true for 접속자지급 and false for 전체지급; on success the future yields n, shown
        // as the count paid.
        AdminMoney.giveMany(src, amount, onlineOnly, reason(args)).whenCompleteAsync((n, err) -> {
            if (err == null) { Msg.ok(src, "utopia.admin.money.given_many", n, MoneyText.grouped(amount)); return; }
            // Nothing is paid when the treasury cannot cover everyone.
            AdminMoney.TreasuryShort sh = AdminMoney.treasuryShort(err);
            // treasuryShort gives null for any other failure, which falls back to the generic
            // internal error.
            if (sh == null) Msg.error(src, "utopia.money.error.internal");
            else Msg.error(src, "utopia.admin.money.treasury_short_many",
                    MoneyText.grouped(sh.need), MoneyText.grouped(sh.have));
        }, src.m_81377_());
        return 1;
    }

    /** 국고 잔액과 비축선, 발행 총액(-MINT)과 유통량. */
    static LiteralArgumentBuilder<CommandSourceStack> treasury() {
        return Commands.m_82127_("재무").executes(ctx -> {
            CommandSourceStack src = ctx.getSource();
            // The policy reads config, so it is taken here on the command thread.
            Treasury.Policy policy = TreasuryPolicy.get();
            // All four numbers are read in one submitted task and returned as a long array in
            // fixed order (treasury balance, reserve, minted total, circulating supply), and the
            // two messages index it by that order; the minted total is the negated MINT balance,
            // so a MINT balance of -5000 shows as 5000.
            UtopiaServer.get().db().submit(c -> new long[] {
                    Accounts.balance(c, Accounts.system(c, AccountType.TREASURY)),
                    Treasury.reserve(c, policy),
                    -Accounts.balance(c, Accounts.system(c, AccountType.MINT)),
                    PriceIndex.circulating(c)
            }).thenAcceptAsync(v -> {
                Msg.info(src, "utopia.admin.treasury.balance", MoneyText.grouped(v[0]), MoneyText.grouped(v[1]));
                Msg.info(src, "utopia.admin.treasury.supply", MoneyText.grouped(v[2]), MoneyText.grouped(v[3]));
            }, src.m_81377_());
            return 1;
        });
    }

    /** 감사 로그 최신순: /관리 감사 [분류(action 앞부분) [쪽]]. */
    static LiteralArgumentBuilder<CommandSourceStack> audit() {
        // Without a category the prefix is the empty string, shown as * in the header, and page 1
        // is used; the page argument accepts only integers of 1 or more, so the offset is never
        // negative.
        return Commands.m_82127_("감사").executes(ctx -> showAudit(ctx.getSource(), "", 1))
                .then(Commands.m_82129_("분류", StringArgumentType.word())
                        .executes(ctx -> showAudit(ctx.getSource(), StringArgumentType.getString(ctx, "분류"), 1))
                        .then(Commands.m_82129_("쪽", IntegerArgumentType.integer(1))
                                .executes(ctx -> showAudit(ctx.getSource(), StringArgumentType.getString(ctx, "분류"),
                                        IntegerArgumentType.getInteger(ctx, "쪽")))));
    }

    private static int showAudit(CommandSourceStack src, String prefix, int page) {
        // Page p skips (p - 1) * AUDIT_PAGE rows, so page 3 reads rows 20 to 29 of the
        // newest-first list; only the prefix and the paging values vary here.
        UtopiaServer.get().db().submit(c -> Queries.audit(c, prefix, "", "", 0, AUDIT_PAGE, (page - 1) * AUDIT_PAGE))
                .thenAcceptAsync(rows -> {
                    Msg.info(src, "utopia.admin.audit.header", prefix.isEmpty() ? "*" : prefix, page);
                    // The header is always printed, so a page past the end looks the same as an
                    // empty log.
                    if (rows.isEmpty()) Msg.info(src, "utopia.admin.audit.empty");
                    // Each row goes out as its own chat line, built by auditLine when the supplier
                    // is called.
                    for (Map<String, Object> r : rows) src.m_288197_(() -> auditLine(r), false);
                }, src.m_81377_());
        return 1;
    }

    /** "  MM/dd HH:mm  행위자  action  대상  detail" — a player UUID target shows as the name. */
    private static MutableComponent auditLine(Map<String, Object> r) {
        // at is read through Number as epoch milliseconds, so either an Integer or a Long column
        // value works; the time is formatted in the server's default zone, and a new
        // SimpleDateFormat is made per line because that class is not thread-safe.
        String time = new SimpleDateFormat("MM/dd HH:mm").format(new Date(((Number) r.get("at")).longValue()));
        String target = r.get("target") == null ? "" : r.get("target").toString();
        try {
            // fromString throws IllegalArgumentException for text that is not in UUID form, which
            // is how non-player targets are told apart; a UUID that matches no known player keeps
            // its raw text.
            UUID id = UUID.fromString(target);
            target = UtopiaServer.get().players().byUuid(id).map(PlayerInfo::name).orElse(target);
        } catch (IllegalArgumentException notUuid) {
            // Targets such as world ids or paths are shown as they are.
        }
        MutableComponent line = Component.m_237113_("  " + time + "  ").m_130940_(ChatFormatting.DARK_GRAY);
        // String.valueOf turns a missing actor_name or action into the text null instead of
        // throwing.
        line.m_7220_(Component.m_237113_(String.valueOf(r.get("actor_name")) + "  ").m_130940_(ChatFormatting.WHITE));
        line.m_7220_(Component.m_237113_(String.valueOf(r.get("action"))).m_130940_(ChatFormatting.AQUA));
        // Target and detail are added only when non-empty, so they never leave stray separating
        // spaces.
        if (!target.isEmpty()) line.m_7220_(Component.m_237113_("  " + target).m_130940_(ChatFormatting.WHITE));
        if (r.get("detail") != null && !r.get("detail").toString().isEmpty()) {
            line.m_7220_(Component.m_237113_("  " + r.get("detail")).m_130940_(ChatFormatting.GRAY));
        }
        return line;
    }

    /** /관리 공지 &lt;제목|설명&gt; — 모든 플레이어의 알림함에 남긴다. */
    static LiteralArgumentBuilder<CommandSourceStack> notice() {
        return Commands.m_82127_("공지").then(Commands.m_82129_("글", StringArgumentType.greedyString()).executes(ctx -> {
            CommandSourceStack src = ctx.getSource();
            String text = StringArgumentType.getString(ctx, "글");
            // Only the first bar splits: "Sale|Today|only" gives the title "Sale" and the
            // description "Today|only"; with no bar, the whole text is the title and the
            // description is empty.
            int bar = text.indexOf('|');
            String title = bar < 0 ? text : text.substring(0, bar);
            String desc = bar < 0 ? "" : text.substring(bar + 1);
            // A leading bar or text of only spaces leaves a blank title, which is rejected before
            // anything is sent.
            if (title.isBlank()) { Msg.error(src, "utopia.announce.need_title"); return 0; }
            UUID actor = src.m_81373_() instanceof ServerPlayer p ? p.m_20148_() : null;
            // The actor is null when the source is not a server player; the confirmation shows the
            // value the send future yields.
            AnnounceService.send(actor, src.m_81368_(), title, desc, "NOTIFY")
                    .thenAcceptAsync(n -> Msg.ok(src, "utopia.admin.notice.sent", n), src.m_81377_());
            return 1;
        }));
    }
}
