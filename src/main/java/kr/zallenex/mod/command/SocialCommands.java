/*
 * Registers the credit-score and donation commands. Both read the caller as a player and return 0
 * without a message when there is none. They start work off the command thread and report through
 * Msg on the source's executor. Credit scoring runs as a database task. Donation goes through
 * DonationService, whose result key decides between a success reply and an error reply.
 */
package kr.zallenex.mod.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import kr.zallenex.core.credit.Credit;
import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.credit.CreditPolicy;
import kr.zallenex.mod.economy.DonationService;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.server.WorldClock;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /기부, /신용등급. */
public final class SocialCommands {

    private static final String AMOUNT = "금액";

    private SocialCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> credit() {
        return Commands.m_82127_("신용등급").executes(ctx -> {
            ServerPlayer p = ctx.getSource().m_230896_();
            if (p == null) return 0;
            CommandSourceStack src = ctx.getSource();
            UtopiaServer u = UtopiaServer.get();
            // The world tick and the policy are read here, before the task is submitted, and are
            // captured for use inside it.
            long tick = WorldClock.now(u.server());
            Credit.Policy policy = CreditPolicy.get();
            u.db().submit(c -> Credit.score(
                    c, p.m_20148_(), policy, System.currentTimeMillis(), tick))
            .thenAcceptAsync(s -> {
                // The head line lists grade, score, LTV percent and rate percent. The base score
                // follows, then one line per scoring factor.
                Msg.ok(src, "utopia.credit.cmd.head", s.grade(), s.score(), s.ltvPercent(), s.ratePercent());
                Msg.info(src, "utopia.credit.cmd.base", policy.base());
                for (Credit.Line l : s.lines()) {
                    src.m_288197_(() -> Msg.prefix().m_7220_(Component.m_237110_(
                            "utopia.credit.cmd.line", Component.m_237115_("utopia.credit.kind." + l.kind()),
                            (l.points() > 0 ? "+" : "") + l.points())), false);
                }
            }, src.m_81377_());
            return 1;
        });
    }

    static LiteralArgumentBuilder<CommandSourceStack> donate() {
        // The literal branch and the direct branch end in the same run handler with the same
        // argument name, so run() cannot tell which form was used.
        return Commands.m_82127_("기부")
            .then(Commands.m_82127_("국고")
            .then(Commands.m_82129_(AMOUNT, StringArgumentType.greedyString()).executes(SocialCommands::run)))
            .then(Commands.m_82129_(AMOUNT, StringArgumentType.greedyString()).executes(SocialCommands::run));
    }

    private static int run(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = ctx.getSource().m_230896_();
        if (p == null) return 0;
        CommandSourceStack src = ctx.getSource();
        // The argument is greedy. The amount is parsed from its start, and the rest is passed on
        // to the donation.
        AmountArgs args = AmountArgs.parse(StringArgumentType.getString(ctx, AMOUNT));
        if (args.amount().isEmpty()) {
            Msg.error(src, "utopia.donation.result.bad_amount");
            return 0;
        }
        long amount = args.amount().getAsLong();
        DonationService.donate(p, amount, args.rest()).thenAcceptAsync(
                k -> {
                    // The service answers with a translation key. A key ending in treasury counts
                    // as success and is shown in green with the grouped amount; any other key is
                    // shown as an error without arguments.
                    if (k.endsWith("treasury")) Msg.ok(src, k, MoneyText.grouped(amount));
                    else Msg.error(src, k);
                }, src.m_81377_());
        return 1;
    }
}
