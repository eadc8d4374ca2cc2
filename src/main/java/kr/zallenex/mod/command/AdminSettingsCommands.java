/*
 * Builds the admin settings and reference-rate command subtrees on top of EconomySettings, which
 * owns the sections, the entries and the set operation. Reads are answered from EconomySettings on
 * the command thread. Writes go through EconomySettings.set, whose future yields a message key
 * that reply() turns into success or error output, plus a fresh readout of the entry on success.
 * Dashboard accounts and the rate summary use their own database submits, and the sender's UUID is
 * recorded as the actor only when the source is a player.
 */
package kr.zallenex.mod.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.bank.BankRates;
import kr.zallenex.core.web.DashboardUsers;
import kr.zallenex.mod.admin.EconomySettings;
import kr.zallenex.mod.bank.BankActions;
import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /관리 설정 · 기준금리. */
public final class AdminSettingsCommands {
    private static final String ITEM = "항목", VALUE = "값";

    private AdminSettingsCommands() {}

    /**
     * /관리 설정 — 분류 목록. /관리 설정 &lt;분류&gt; — 그 분류의 항목과 현재 값.
     * /관리 설정 &lt;경로&gt; [값] — 한 항목을 보거나 바꾼다.
     * /관리 설정 대시보드 &lt;아이디&gt; &lt;비밀번호&gt; — 웹 대시보드 계정을 만들거나 비밀번호를 바꾼다.
     */
    static LiteralArgumentBuilder<CommandSourceStack> settings() {
        // The item argument suggests both section names and every entry path, so one word can name
        // either, and show() decides which it is; with no argument, only the section names are
        // listed, joined with commas.
        return Commands.m_82127_("설정")
                .executes(ctx -> {
                    Msg.info(ctx.getSource(), "utopia.admin.settings.sections", String.join(", ", EconomySettings.SECTIONS));
                    return 1;
                })
                .then(Commands.m_82127_("대시보드").then(Commands.m_82129_("아이디", StringArgumentType.word())
                        .then(Commands.m_82129_("비밀번호", StringArgumentType.greedyString())
                                .executes(AdminSettingsCommands::dashboardUser))))
                .then(Commands.m_82129_(ITEM, StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82967_(Stream.concat(EconomySettings.SECTIONS.stream(),
                                EconomySettings.entries().stream().map(EconomySettings.Entry::path)).toArray(String[]::new), b))
                        .executes(ctx -> show(ctx.getSource(), StringArgumentType.getString(ctx, ITEM)))
                        .then(Commands.m_82129_(VALUE, StringArgumentType.greedyString()).executes(ctx -> {
                            String path = StringArgumentType.getString(ctx, ITEM);
                            // The path is read once and used both for the write and for re-reading
                            // the entry in reply().
                            return reply(ctx.getSource(), path, EconomySettings.set(actor(ctx.getSource()),
                                    ctx.getSource().m_81368_(), path, StringArgumentType.getString(ctx, VALUE)));
                        })));
    }

    /** 분류 이름이면 그 분류의 항목들을, 경로면 그 항목 하나를 보여 준다. */
    private static int show(CommandSourceStack src, String name) {
        // Sections are checked first, so a name that is both a section and an entry path is shown
        // as a section.
        if (EconomySettings.SECTIONS.contains(name)) {
            List<EconomySettings.Entry> list = EconomySettings.entries().stream()
                    .filter(e -> e.section().equals(name)).toList();
            Msg.info(src, "utopia.admin.settings.section", name, list.size());
            for (EconomySettings.Entry e : list) {
                src.m_288197_(() -> Component.m_237113_("  " + e.path() + " = ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(EconomySettings.display(e)).m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_("  " + e.title()).m_130940_(ChatFormatting.WHITE)), false);
            }
            // Returns the number of entries listed, so an empty section yields 0 even though its
            // header was printed.
            return list.size();
        }
        Optional<EconomySettings.Entry> found = EconomySettings.find(name);
        // find is empty for any name that is neither a section nor an entry path.
        if (found.isEmpty()) { Msg.error(src, "utopia.settings.result.unknown"); return 0; }
        EconomySettings.Entry e = found.get();
        Msg.info(src, "utopia.admin.settings.entry", e.path(), EconomySettings.display(e));
        // The label is the help text from SettingsHelp: title, description, range and hint lines.
        src.m_288197_(() -> Component.m_237113_(e.label()).m_130940_(ChatFormatting.GRAY), false);
        return 1;
    }

    /** The result key decides success; a stored value is shown again as it now reads. */
    private static int reply(CommandSourceStack src, String path, CompletableFuture<String> result) {
        result.thenAcceptAsync(key -> {
            // Success is decided only by the key's suffix: a key ending in .saved, .rebased or
            // .rate_published counts as success, and any other key is shown as an error.
            if (key.endsWith(".saved") || key.endsWith(".rebased") || key.endsWith(".rate_published")) {
                Msg.ok(src, key);
                // The entry is looked up again after the write, so the value shown is the one now
                // in effect; if the path does not resolve, nothing more is printed.
                EconomySettings.find(path).ifPresent(e ->
                        Msg.info(src, "utopia.admin.settings.entry", e.path(), EconomySettings.display(e)));
            } else {
                Msg.error(src, key);
            }
        }, src.m_81377_());
        return 1;
    }

    private static int dashboardUser(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String user = StringArgumentType.getString(ctx, "아이디");
        // The password is the greedy last argument, so it may contain spaces; the audit row
        // records only the user name, with an empty detail.
        String password = StringArgumentType.getString(ctx, "비밀번호");
        UUID actor = actor(src);
        long now = System.currentTimeMillis();
        // The account write and the audit row run as one submitted task, so a failure in either
        // reports the generic internal error.
        UtopiaServer.get().db().submit(c -> {
            DashboardUsers.set(c, user, password, now);
            AuditLog.record(c, now, actor, src.m_81368_(), "web.user_set", user, "");
            return null;
        }).whenCompleteAsync((v, err) -> {
            if (err == null) Msg.ok(src, "utopia.admin.dashboard.set", user);
            else Msg.error(src, "utopia.error.internal");
        }, src.m_81377_());
        return 1;
    }

    /**
     * /관리 기준금리 — 현재 금리 묶음과 다음 정기 검토일. /관리 기준금리 &lt;퍼센트&gt; — 새 기준금리를 공표한다.
     */
    static LiteralArgumentBuilder<CommandSourceStack> referenceRate() {
        return Commands.m_82127_("기준금리")
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    // Policy and world day read config and the clock, so they are taken here.
                    BankRates.Policy policy = BankActions.ratePolicy();
                    long today = Fees.worldDay();
                    // Three values come back as an Object[] in fixed order (current rates, next
                    // review day, last review index), and the casts below rely on that order and
                    // on those types.
                    UtopiaServer.get().db().submit(c -> new Object[] {
                            BankRates.current(c, policy), BankRates.nextReviewDay(c), BankRates.lastReviewIndex(c)
                    }).thenAcceptAsync(v -> {
                        BankRates r = (BankRates) v[0];
                        // A negative next day is shown as "-"; any other value is printed as the
                        // day number next to today.
                        long next = (long) v[1];
                        // The daily term rate is derived from the reference rate, so both track
                        // the same basis-point value.
                        Msg.info(src, "utopia.settings.rates_now", BankRates.percent(r.referenceBps()),
                                BankActions.termDailyPercent(r.referenceBps()), BankRates.percent(r.loanBps()),
                                BankRates.percent(r.transferFeeBps()));
                        // The price index is in basis points of its base (10000 = 100%).
                        Msg.info(src, "utopia.admin.rate.review", next < 0 ? "-" : String.valueOf(next), today,
                                BankRates.percent(Math.toIntExact((long) v[2])));
                    }, src.m_81377_());
                    // Setting a rate is the same write as /관리 설정 on the CURRENT_REFERENCE path, so
                    // it gets the same validation and the same reply handling.
                    return 1;
                })
                .then(Commands.m_82129_("퍼센트", StringArgumentType.greedyString()).executes(ctx -> reply(ctx.getSource(),
                        EconomySettings.CURRENT_REFERENCE, EconomySettings.set(actor(ctx.getSource()),
                                ctx.getSource().m_81368_(), EconomySettings.CURRENT_REFERENCE,
                                StringArgumentType.getString(ctx, "퍼센트")))));
    }

    private static UUID actor(CommandSourceStack src) {
        // Null when the source is not a server player, such as the console; the audit calls then
        // get a null actor beside the source-name argument.
        return src.m_81373_() instanceof ServerPlayer p ? p.m_20148_() : null;
    }
}
