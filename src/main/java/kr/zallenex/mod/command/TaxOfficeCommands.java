/*
 * Registers the player tax-office command with its settlement subcommand, and the month-end
 * command with preview and run-now branches. The player branches query TaxOfficePackets in a
 * database task and print the results on the source's executor. The admin branches call
 * TaxOfficeJobs and print through the two report overloads. The first overload covers wealth tax
 * and delegates the refund listing to the second.
 */
package kr.zallenex.mod.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.core.tax.TaxOffice;
import kr.zallenex.core.tax.WealthTax;
import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.net.TaxOfficePackets;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.tax.TaxOfficeJobs;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/** /국세청, /월말정산 (관리자). */
public final class TaxOfficeCommands {

    private TaxOfficeCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> user() {
        return Commands.m_82127_("국세청")
            .executes(ctx -> {
                ServerPlayer p = ctx.getSource().m_230896_();
                if (p == null) return 0;
                CommandSourceStack src = ctx.getSource();
                // The policy, world day and current time are read on the command thread before
                // submission, so the task uses values taken at command time.
                TaxOffice.Policy policy = TaxOfficeJobs.policy();
                long day = Fees.worldDay();
                long now = System.currentTimeMillis();
                UtopiaServer.get().db().submit(c -> TaxOfficePackets.summary(
                        c, policy, p.m_20148_(), now, day)).thenAcceptAsync(s -> {
                    // Shows the period label, tax, fee and estimated refund as grouped numbers.
                    Msg.info(src, "utopia.taxoffice.cmd.summary", s.label(),
                            MoneyText.grouped(s.tax()), MoneyText.grouped(s.fee()), MoneyText.grouped(s.estimateRefund()));
                    // The unpaid warning appears only when arrears or the seized count is
                    // positive.
                    if (s.arrears() > 0 || s.seized() > 0) {
                        Msg.error(src, "utopia.taxoffice.unpaid", MoneyText.grouped(s.arrears()), s.seized());
                    }
                }, src.m_81377_());
                return 1;
            })
            .then(Commands.m_82127_("정산").executes(ctx -> {
                ServerPlayer p = ctx.getSource().m_230896_();
                if (p == null) return 0;
                CommandSourceStack src = ctx.getSource();
                UtopiaServer.get().db().submit(c -> TaxOfficePackets.settlements(c, p.m_20148_()))
                        .thenAcceptAsync(s -> {
                            if (s.list().isEmpty()) {
                                Msg.info(src, "utopia.taxoffice.settle.empty");
                                return;
                            }
                            // Only the first settlement in the list is shown.
                            TaxOfficePackets.Settled st = s.list().get(0);
                            Msg.ok(src, "utopia.taxoffice.settle.head", st.label(),
                                    MoneyText.grouped(st.tax()), MoneyText.grouped(st.refund()));
                            // A scale below 10,000 basis points is shown as a whole percent by
                            // integer division, so 7,550 gives 75%. Any other scale shows a dash.
                            Msg.info(src, "utopia.taxoffice.settle.paid", MoneyText.grouped(st.cash()),
                                    MoneyText.grouped(st.offset()), st.scaleBps() < 10_000 ? (st.scaleBps() / 100) + "%" : "-");
                        }, src.m_81377_());
                return 1;
            }));
    }

    static LiteralArgumentBuilder<CommandSourceStack> admin() {
        return Commands.m_82127_("월말정산")
            .then(Commands.m_82127_("미리보기").executes(ctx -> {
                CommandSourceStack src = ctx.getSource();
                TaxOfficeJobs.previewNow().thenAcceptAsync(
                        rs -> report(src, rs, "utopia.taxoffice.admin.preview"), src.m_81377_());
                return 1;
            }))
            .then(Commands.m_82127_("지금").executes(ctx -> {
                CommandSourceStack src = ctx.getSource();
                ServerPlayer p = src.m_230896_();
                // Passes the acting player's uuid, or null when the source has no player.
                TaxOfficeJobs.settleNow(p == null ? null : p.m_20148_(), src.m_81368_())
                    .thenAcceptAsync(rs -> report(src, rs, "utopia.taxoffice.admin.settled"), src.m_81377_())
                    .exceptionally(e -> {
                        Msg.error(src, "utopia.taxoffice.admin.failed", String.valueOf(e.getMessage()));
                        return null;
                    });
                return 1;
            }));
    }

    /** 환급 결과에 이어 부유세 부과 내역을 보인다. */
    private static void report(CommandSourceStack src, TaxOffice.Run run, String titleKey) {
        report(src, run.refunds(), titleKey);
        // The wealth tax total is summed over all assessments. Taxes of 300 and 700 are reported
        // as 2 entries totalling 1000, grouped.
        long sum = run.wealth().stream().mapToLong(WealthTax.Assessment::tax).sum();
        Msg.ok(src, "utopia.taxoffice.admin.wealth", run.wealth().size(), MoneyText.grouped(sum));
        for (WealthTax.Assessment w : run.wealth()) {
            // Each assessment line shows the name, assets, base, tax and arrears.
            Msg.info(src, "utopia.taxoffice.admin.wealth_line", TaxOfficeJobs.name(w.player()),
                    MoneyText.grouped(w.assets()), MoneyText.grouped(w.base()), MoneyText.grouped(w.tax()),
                    MoneyText.grouped(w.arrears()));
        }
    }

    private static void report(CommandSourceStack src, List<TaxOffice.Result> rs, String titleKey) {
        // Refunds are summed across all results for the title line, which also carries the result
        // count.
        long refund = rs.stream().mapToLong(TaxOffice.Result::refund).sum();
        Msg.ok(src, titleKey, rs.size(), MoneyText.grouped(refund));
        for (TaxOffice.Result r : rs) {
            Msg.info(src, "utopia.taxoffice.admin.line", TaxOfficeJobs.name(r.player()),
                    MoneyText.grouped(r.taxPaid()), MoneyText.grouped(r.refund()),
                    MoneyText.grouped(r.offsetArrears()), MoneyText.grouped(r.paidCash()),
                    r.scaleBps() == 10_000 ? "" : " (국고 한도로 " + (r.scaleBps() / 100) + "%)");
        }
    }
}
