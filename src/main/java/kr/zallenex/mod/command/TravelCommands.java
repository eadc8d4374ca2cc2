/*
 * Builds the Brigadier command nodes for homes, warps, spawn, teleport requests, mail, direct
 * trades and bug reports. UtopiaCommands registers each node either as a root or under the
 * admin-only "관리" node. Most executors follow the same path. They resolve the calling player
 * through player(), call a TravelService, TradeService or BugService method (or a db() task) that
 * yields a result key. They then hand that key to reply(), which chooses a success or error
 * message by the key's suffix. Home and warp name suggestions are looked up asynchronously through
 * db().submit.
 */
package kr.zallenex.mod.command;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.core.travel.Pos;
import kr.zallenex.core.travel.Travel;
import kr.zallenex.mod.bug.BugService;
import kr.zallenex.mod.mail.MailService;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.trade.TradeService;
import kr.zallenex.mod.travel.TravelService;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

/** 이동·우편·거래·버그 제보 커맨드. */
public final class TravelCommands {
    private TravelCommands() {}

    /**
     * Shared guard for commands that need a player caller. When the source gives no player, it
     * sends the player_only error and returns null, and every caller then returns 0 without doing
     * anything else.
     */
    private static ServerPlayer player(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = ctx.getSource().m_230896_();
        if (p == null) Msg.error(ctx.getSource(), "utopia.error.player_only");
        return p;
    }

    /** 결과 키의 접미사로 성공/실패 메시지를 골라 서버 스레드에서 보낸다. */
    private static int reply(CommandContext<CommandSourceStack> ctx, CompletableFuture<String> f) {
        // Always returns 1 at once, so the command's numeric result never reflects the outcome;
        // the outcome is shown only by the later message. For example, "utopia.travel.warp_set"
        // ends with "_set" and gets Msg.ok, while "utopia.travel.not_found" matches no suffix and
        // gets Msg.error. "rejected" counts as success because rejecting a bug report is a
        // completed admin action. If the future completes exceptionally, the consumer is not run
        // and no message is sent.
        var src = ctx.getSource();
        f.thenAcceptAsync(k -> {
            if (k.endsWith("done") || k.endsWith("_set") || k.endsWith("deleted")
                    || k.endsWith("accepted") || k.endsWith("sent") || k.endsWith("confirmed")
                    || k.endsWith("rejected")) Msg.ok(src, k); else Msg.error(src, k);
        }, src.m_81377_());
        return 1;
    }

    /** 본인 집 이름 — 비동기 조회. */
    private static CompletableFuture<Collection<String>> homeNames(ServerPlayer p) {
        // The database task returns only the key set of the player's home map, so suggestions see
        // home names and no positions.
        return UtopiaServer.get().db().submit(c -> Travel.homes(c, p.m_20148_()).keySet());
    }

    /**
     * A bare "/홈" uses TravelService.DEFAULT_HOME, and "/홈 <이름>" uses the given name. Both go
     * through the same TravelService.home call.
     */
    static LiteralArgumentBuilder<CommandSourceStack> home() {
        return Commands.m_82127_("홈")
                .executes(ctx -> {
                    ServerPlayer p = player(ctx);
                    return p == null ? 0 : reply(ctx, TravelService.home(p, TravelService.DEFAULT_HOME));
                })
                .then(Commands.m_82129_("이름", StringArgumentType.greedyString())
                        // 본인 집 이름만 제안
                        .suggests((ctx, b) -> {
                            // A non-player source gets an empty suggestion list instead of a
                            // database lookup.
                            ServerPlayer p = ctx.getSource().m_230896_();
                            return p == null ? b.buildFuture()
                                    : homeNames(p).thenCompose(n -> SharedSuggestionProvider.m_82970_(n, b));
                        })
                        .executes(ctx -> {
                            ServerPlayer p = player(ctx);
                            // The name is a greedy string, so it may contain spaces. Stripping
                            // removes leading and trailing spaces so that "/홈  base " looks up
                            // "base".
                            return p == null ? 0 : reply(ctx, TravelService.home(p,
                                    StringArgumentType.getString(ctx, "이름").strip()));
                        }));
    }

    static LiteralArgumentBuilder<CommandSourceStack> setHome() {
        return Commands.m_82127_("홈설정")
                .executes(ctx -> {
                    ServerPlayer p = player(ctx);
                    // Without a name, the default home is set, mirroring "/홈" without a name.
                    return p == null ? 0 : reply(ctx, TravelService.setHome(p, TravelService.DEFAULT_HOME));
                })
                .then(Commands.m_82129_("이름", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            ServerPlayer p = player(ctx);
                            return p == null ? 0 : reply(ctx, TravelService.setHome(p,
                                    StringArgumentType.getString(ctx, "이름").strip()));
                        }));
    }

    /**
     * There is no bare executor, so "/홈삭제" needs a name and the default home is never removed
     * implicitly.
     */
    static LiteralArgumentBuilder<CommandSourceStack> deleteHome() {
        return Commands.m_82127_("홈삭제")
                .then(Commands.m_82129_("이름", StringArgumentType.greedyString())
                        .suggests((ctx, b) -> {
                            ServerPlayer p = ctx.getSource().m_230896_();
                            return p == null ? b.buildFuture()
                                    : homeNames(p).thenCompose(n -> SharedSuggestionProvider.m_82970_(n, b));
                        })
                        .executes(ctx -> {
                            ServerPlayer p = player(ctx);
                            return p == null ? 0 : reply(ctx, TravelService.deleteHome(p,
                                    StringArgumentType.getString(ctx, "이름").strip()));
                        }));
    }

    /**
     * Both names use StringArgumentType.string() rather than greedyString, because two names must
     * fit in one command. A name with spaces therefore has to be quoted. Unlike the other home
     * commands, these names are passed on unstripped.
     */
    static LiteralArgumentBuilder<CommandSourceStack> renameHome() {
        return Commands.m_82127_("홈이름변경")
                .then(Commands.m_82129_("기존 이름", StringArgumentType.string())
                        .suggests((ctx, b) -> {
                            ServerPlayer p = ctx.getSource().m_230896_();
                            // Suggestions are escaped with escapeIfRequired so that a suggested
                            // name containing spaces is inserted already quoted and parses back to
                            // the same string.
                            return p == null ? b.buildFuture()
                                    : homeNames(p).thenCompose(names -> SharedSuggestionProvider.m_82970_(
                                    names.stream().map(StringArgumentType::escapeIfRequired).toList(), b));
                        })
                        .then(Commands.m_82129_("새 이름", StringArgumentType.string())
                                .executes(ctx -> {
                                    ServerPlayer p = player(ctx);
                                    return p == null ? 0 : reply(ctx, TravelService.renameHome(p,
                                            StringArgumentType.getString(ctx, "기존 이름"),
                                            StringArgumentType.getString(ctx, "새 이름")));
                                })));
    }

    static LiteralArgumentBuilder<CommandSourceStack> warp() {
        return Commands.m_82127_("워프")
                .then(Commands.m_82129_("이름", StringArgumentType.greedyString())
                        .suggests((ctx, b) -> UtopiaServer.get().db().submit(c -> Travel.warps(c).keySet())
                                .thenCompose(n -> SharedSuggestionProvider.m_82970_(n, b)))
                        .executes(ctx -> {
                            ServerPlayer p = player(ctx);
                            return p == null ? 0 : reply(ctx, TravelService.warp(p,
                                    StringArgumentType.getString(ctx, "이름").strip()));
                        }));
    }

    static LiteralArgumentBuilder<CommandSourceStack> spawn() {
        return Commands.m_82127_("스폰").executes(ctx -> {
            ServerPlayer p = player(ctx);
            return p == null ? 0 : reply(ctx, TravelService.spawn(p));
        });
    }

    /**
     * The online-only filter limits the argument, but the target is still looked up again by UUID
     * when the command runs. A player who left in the meantime gets the not_online error with the
     * typed name instead of a request.
     */
    static LiteralArgumentBuilder<CommandSourceStack> tpa() {
        return Commands.m_82127_("이동요청")
                .then(PlayerArgument.player("닉네임", PlayerFilters.ONLINE)
                        .executes(ctx -> {
                            ServerPlayer p = player(ctx);
                            if (p == null) return 0;
                            var target = ctx.getSource().m_81377_().m_6846_()
                                    .m_11259_(PlayerArgument.resolve(ctx, "닉네임").uuid());
                            if (target == null) {
                                Msg.error(ctx.getSource(), "utopia.admin.not_online",
                                        StringArgumentType.getString(ctx, "닉네임"));
                                return 0;
                            }
                            // TravelService.request returns its key synchronously. It is wrapped
                            // in a completed future only so that reply() can apply its suffix
                            // rule.
                            return reply(ctx, CompletableFuture
                                    .completedFuture(TravelService.request(p, target)));
                        }));
    }

    static LiteralArgumentBuilder<CommandSourceStack> tpaAccept() {
        return Commands.m_82127_("이동수락").executes(ctx -> {
            ServerPlayer p = player(ctx);
            // accept returns a future here, unlike deny below, which returns its key directly and
            // is wrapped.
            return p == null ? 0 : reply(ctx, TravelService.accept(p));
        });
    }

    static LiteralArgumentBuilder<CommandSourceStack> tpaDeny() {
        return Commands.m_82127_("이동거절").executes(ctx -> {
            ServerPlayer p = player(ctx);
            return p == null ? 0 : reply(ctx, CompletableFuture
                    .completedFuture(TravelService.deny(p)));
        });
    }

    /** `/이동` — 이동 앱 바로가기. */
    static LiteralArgumentBuilder<CommandSourceStack> travelApp() {
        return Commands.m_82127_("이동").executes(ctx -> MoneyCommands.openApp(ctx, "travel"));
    }

    /** `/우편` — 우편 앱 바로가기. `/우편 보내기 <닉네임>` — 대상 지정 작성. */
    static LiteralArgumentBuilder<CommandSourceStack> mailApp() {
        // The bare command opens the mail app through MoneyCommands.openApp. The "보내기" branch uses
        // the ALL filter, so offline players can be addressed.
        return Commands.m_82127_("우편")
                .executes(ctx -> MoneyCommands.openApp(ctx, "mail"))
                .then(Commands.m_82127_("보내기")
                        .then(PlayerArgument.player("닉네임", PlayerFilters.ALL)
                                .executes(ctx -> {
                                    ServerPlayer p = player(ctx);
                                    if (p == null) return 0;
                                    PlayerInfo info =
                                            PlayerArgument.resolve(ctx, "닉네임");
                                    // Sending mail to oneself is refused before the compose screen
                                    // opens. Comparison is by UUID, so a renamed player is still
                                    // caught.
                                    if (info.uuid().equals(p.m_20148_())) {
                                        Msg.error(ctx.getSource(), "utopia.mail.result.self");
                                        return 0;
                                    }
                                    // Opening the compose screen produces no result key. The
                                    // executor returns 1 directly and does not go through reply().
                                    MailService.openCompose(
                                            p, info.uuid(), info.name());
                                    return 1;
                                })));
    }

    /** `/거래 <닉네임>` — 직거래 요청. 오프라인 대상은 요청 전에 차단. */
    static LiteralArgumentBuilder<CommandSourceStack> trade() {
        return Commands.m_82127_("거래")
                .then(PlayerArgument.player("닉네임", PlayerFilters.ONLINE)
                        .executes(ctx -> {
                            ServerPlayer p = player(ctx);
                            if (p == null) return 0;
                            // This re-checks presence at execution time, the same way tpa does.
                            // Here the error key takes no name argument.
                            var target = ctx.getSource().m_81377_().m_6846_()
                                    .m_11259_(PlayerArgument.resolve(ctx, "닉네임").uuid());
                            if (target == null) {
                                Msg.error(ctx.getSource(), "utopia.trade.offline");
                                return 0;
                            }
                            return reply(ctx, CompletableFuture
                                    .completedFuture(TradeService
                                            .request(p, target)));
                        }));
    }

    static LiteralArgumentBuilder<CommandSourceStack> tradeAccept() {
        return Commands.m_82127_("거래수락").executes(ctx -> {
            ServerPlayer p = player(ctx);
            if (p == null) return 0;
            String k = TradeService.accept(p);
            // An empty key means no message is sent and the command still returns 1. Any other key
            // goes through reply() as usual.
            return k.isEmpty() ? 1 : reply(ctx, CompletableFuture.completedFuture(k));
        });
    }

    static LiteralArgumentBuilder<CommandSourceStack> tradeDeny() {
        return Commands.m_82127_("거래거절").executes(ctx -> {
            ServerPlayer p = player(ctx);
            return p == null ? 0 : reply(ctx, CompletableFuture
                    .completedFuture(TradeService.deny(p)));
        });
    }

    /** `/버그제보` — 버그 제보 앱 바로가기. */
    static LiteralArgumentBuilder<CommandSourceStack> bugApp() {
        // Like the travel and mail shortcuts, this only opens an app screen through
        // MoneyCommands.openApp.
        return Commands.m_82127_("버그제보").executes(ctx -> MoneyCommands.openApp(ctx, "bug"));
    }

    /** `/관리 버그 (확정|반려) <번호> [메모]` — 버그 제보 심사. */
    static LiteralArgumentBuilder<CommandSourceStack> adminBug() {
        // Both branches share one argument subtree from bugReview, differing only by the confirm
        // flag.
        return Commands.m_82127_("버그")
                .then(Commands.m_82127_("확정").then(bugReview(true)))
                .then(Commands.m_82127_("반려").then(bugReview(false)));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, Long> bugReview(boolean confirm) {
        // longArg(1) rejects report numbers below 1 at parse time. Without a memo, the review runs
        // with an empty note.
        return Commands.m_82129_("번호", LongArgumentType.longArg(1))
                .executes(ctx -> bugReviewRun(ctx, confirm, ""))
                .then(Commands.m_82129_("메모", StringArgumentType.greedyString())
                        .executes(ctx -> bugReviewRun(ctx, confirm,
                                StringArgumentType.getString(ctx, "메모"))));
    }

    private static int bugReviewRun(CommandContext<CommandSourceStack> ctx,
                                    boolean confirm, String note) {
        var src = ctx.getSource();
        ServerPlayer p = src.m_230896_();
        // Console reviews are allowed. The reviewer is then recorded with the fixed UUID(0, 0) and
        // the name "console" instead of a player identity.
        UUID who = p == null ? new UUID(0, 0) : p.m_20148_();
        String name = p == null ? "console" : p.m_36316_().getName();
        // BugService.review's key decides the message. Confirm or reject outcomes are meant to end
        // in "confirmed" or "rejected", which reply() treats as success.
        return reply(ctx, BugService.review(
                who, name, LongArgumentType.getLong(ctx, "번호"), confirm, note));
    }

    /** `/관리 워프 생성|삭제` — 현재 위치에 워프를 등록하거나 워프를 삭제한다. */
    static LiteralArgumentBuilder<CommandSourceStack> adminWarp() {
        return Commands.m_82127_("워프")
                .then(Commands.m_82127_("생성")
                        .then(Commands.m_82129_("이름", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    ServerPlayer p = player(ctx);
                                    if (p == null) return 0;
                                    // The name and position are read on the command thread before
                                    // submit. The database task then works only with these
                                    // captured values and never touches the player object.
                                    String name = StringArgumentType.getString(ctx, "이름").strip();
                                    Pos pos = TravelService.here(p);
                                    return reply(ctx, UtopiaServer.get().db().submit(c -> {
                                        Travel.setWarp(c, name, pos);
                                        return "utopia.travel.warp_set";
                                    }));
                                })))
                .then(Commands.m_82127_("삭제")
                        .then(Commands.m_82129_("이름", StringArgumentType.greedyString())
                                .executes(ctx -> reply(ctx, UtopiaServer.get().db().submit(c ->
                                        Travel.deleteWarp(c,
                                                StringArgumentType.getString(ctx, "이름").strip())
                                                ? "utopia.travel.home_deleted"
                                                : "utopia.travel.not_found")))));
    }
}
