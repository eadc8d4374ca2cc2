/*
 * Registers the chat commands for creating and listing invites, verifying a pending player's code,
 * cancelling an invite, and the admin whitelist, kick, ban and unban commands. Each method returns
 * a Brigadier node that is registered elsewhere. Database work goes through
 * `UtopiaServer.get().db().submit`, and its follow-up (`thenAcceptAsync`) is given the source's
 * server as the executor, so replies and whitelist changes run back on that server. Admin actions
 * write an audit row through `audit` or `auditAsync`, and those rows name the command source as
 * the actor.
 */
package kr.zallenex.mod.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.invite.Invite;
import kr.zallenex.core.invite.Invites;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.mod.invite.InviteService;
import kr.zallenex.mod.invite.PendingPlayers;
import kr.zallenex.mod.invite.WhitelistManager;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanListEntry;

/** 초대·관리자 명령. */
public final class InviteCommands {

    /**
     * Argument name shared by the cancel, whitelist-remove, kick, ban and unban nodes;
     * `PlayerArgument.resolve` and `getString` must look it up under this same name.
     */
    private static final String NAME = "닉네임";

    private InviteCommands() {
    }

    /** {@code /초대 <새닉네임>} — 초대 코드를 만든다. */
    static LiteralArgumentBuilder<CommandSourceStack> invite() {
        // A console source has no player, so `inviter` is null and only `inviterName` identifies
        // who issued the invite.
        return Commands.m_82127_("초대").then(Commands.m_82129_("새닉네임", StringArgumentType.word()).executes(ctx -> {
            CommandSourceStack src = ctx.getSource();
            ServerPlayer p = src.m_230896_();
            UUID inviter = p == null ? null : p.m_20148_();
            String inviterName = src.m_81368_();
            InviteService.invite(inviter, inviterName, StringArgumentType.getString(ctx, "새닉네임"))
                    .thenAcceptAsync(o -> {
                        // A failed outcome carries a translation key plus the requested name,
                        // which fills that key's placeholder.
                        if (!o.ok()) {
                            Msg.error(src, o.errorKey(), o.name());
                            return;
                        }
                        // The code is shown in bold gold and copies itself to the clipboard when
                        // clicked, so the inviter can pass it on without retyping.
                        src.m_288197_(() -> Msg.prefix().m_7220_(Component.m_237110_("utopia.invite.cmd.created", o.name(),
                                Component.m_237113_(o.code()).m_130938_(s -> s.m_131140_(ChatFormatting.GOLD).m_131136_(true)
                                        .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, o.code()))
                                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                                Component.m_237115_("utopia.invite.cmd.copy_hint")))))), false);
                    }, src.m_81377_());
            // Returns 1 as soon as the request is queued, so the command result never reflects
            // whether the invite later succeeded; that is reported only by message.
            return 1;
        }));
    }

    /** {@code /초대목록} — 초대자가 만든 초대와 진행 상태. */
    static LiteralArgumentBuilder<CommandSourceStack> list() {
        // Invites are looked up by the caller's UUID, so a source without a player is refused with
        // 0.
        return Commands.m_82127_("초대목록").executes(ctx -> {
            CommandSourceStack src = ctx.getSource();
            ServerPlayer p = src.m_230896_();
            if (p == null) {
                Msg.error(src, "utopia.error.player_only");
                return 0;
            }
            // At most 10 invites are fetched for this inviter. An empty result still prints the
            // header, followed by the "none" line.
            UtopiaServer.get().db().submit(c -> Invites.byInviter(c, p.m_20148_(), 10)).thenAcceptAsync(l -> {
                Msg.info(src, "utopia.invite.cmd.list_header");
                if (l.isEmpty()) {
                    Msg.info(src, "utopia.invite.app.none");
                }
                for (Invite i : l) {
                    // The status key is built from the lowercase enum constant name, so a constant
                    // named `USED` would read `utopia.invite.status.used`; adding a status needs a
                    // matching translation key.
                    src.m_288197_(() -> Component.m_237113_("  " + i.name() + "  ").m_130940_(ChatFormatting.WHITE)
                            .m_7220_(Component.m_237115_("utopia.invite.status." + i.status().name().toLowerCase())
                                    .m_130940_(ChatFormatting.GRAY)), false);
                }
            }, src.m_81377_());
            return 1;
        });
    }

    /** {@code /인증 <코드>} — 인증 대기 중인 플레이어의 본인 확인. */
    static LiteralArgumentBuilder<CommandSourceStack> verify() {
        // `greedyString` takes the rest of the line, so a code containing spaces reaches `verify`
        // whole.
        return Commands.m_82127_("인증").then(Commands.m_82129_("코드", StringArgumentType.greedyString()).executes(ctx -> {
            ServerPlayer p = ctx.getSource().m_230896_();
            // Only players that `PendingPlayers` marks as pending may verify, and everyone else
            // gets the same error. Success and failure messages after this check come from
            // `InviteService.verify`.
            if (p == null || !PendingPlayers.isPending(p.m_20148_())) {
                Msg.error(ctx.getSource(), "utopia.invite.cmd.not_pending");
                return 0;
            }
            InviteService.verify(p, StringArgumentType.getString(ctx, "코드"));
            return 1;
        }));
    }

    /** {@code /초대취소 <닉네임>} — 초대를 취소하고 화이트리스트를 되돌린다. */
    static LiteralArgumentBuilder<CommandSourceStack> adminCancel() {
        return Commands.m_82127_("초대취소").then(Commands.m_82129_(NAME, StringArgumentType.word()).executes(ctx -> {
            CommandSourceStack src = ctx.getSource();
            String name = StringArgumentType.getString(ctx, NAME);
            UtopiaServer u = UtopiaServer.get();
            // Cancelling and the audit row use the same connection inside one submitted job. An
            // audit row is written only when an invite was actually cancelled.
            u.db().submit(c -> {
                Optional<Invite> r = Invites.cancel(c, name);
                if (r.isPresent()) {
                    audit(c, src, "invite.cancel", r.get().uuid(), r.get().name());
                }
                return r;
            }).thenAcceptAsync(r -> {
                // An empty result means no invite under that name could be cancelled, so nothing
                // is audited and the whitelist is left untouched.
                if (r.isEmpty()) {
                    Msg.error(src, "utopia.invite.cmd.no_pending", name);
                    return;
                }
                Invite i = r.get();
                // 코드 사용자가 이미 입장했으면 화이트리스트에 남겨 두고, 아직 아니면 제거한다.
                if (u.players().byUuid(i.uuid()).isEmpty()) {
                    WhitelistManager.remove(src.m_81377_(), new GameProfile(i.uuid(), i.name()));
                }
                Msg.ok(src, "utopia.invite.cmd.cancelled", i.name());
            }, src.m_81377_());
            return 1;
        }));
    }

    /** {@code /화이트리스트} — 관리자. 초대 없이 화이트리스트를 직접 다룬다. */
    static LiteralArgumentBuilder<CommandSourceStack> adminWhitelist() {
        return Commands.m_82127_("화이트리스트")
                .then(Commands.m_82127_("목록").executes(ctx -> {
                    // Names are sorted case-insensitively for display. The command result is the
                    // count, so three whitelisted names return 3.
                    String[] names = ctx.getSource().m_81377_().m_6846_().m_11306_();
                    Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
                    Msg.info(ctx.getSource(), "utopia.admin.whitelist.list", names.length,
                            String.join(", ", names));
                    return names.length;
                }))
                .then(Commands.m_82127_("제거").then(PlayerArgument.player(NAME, PlayerFilters.ALL).executes(ctx -> {
                    // Filter `ALL` lets offline, known players be removed as well. Only the
                    // whitelist changes here; any invite record stays as it is.
                    PlayerInfo t = PlayerArgument.resolve(ctx, NAME);
                    WhitelistManager.remove(ctx.getSource().m_81377_(), new GameProfile(t.uuid(), t.name()));
                    // The audit row is queued after the whitelist change and is not awaited, so
                    // the success message does not depend on it being written.
                    auditAsync(ctx.getSource(), "whitelist.remove", t.uuid(), t.name());
                    Msg.ok(ctx.getSource(), "utopia.admin.whitelist.removed", t.name());
                    return 1;
                })));
    }

    /** {@code /추방 <닉네임> [사유]} — 관리자. 이력에 남긴다. */
    static LiteralArgumentBuilder<CommandSourceStack> adminKick() {
        // Without a reason argument the same `kick` path runs with an empty string.
        return Commands.m_82127_("추방")
                .then(PlayerArgument.player(NAME, PlayerFilters.ONLINE).executes(ctx -> kick(ctx, ""))
                        .then(Commands.m_82129_("사유", StringArgumentType.greedyString())
                                .executes(ctx -> kick(ctx, StringArgumentType.getString(ctx, "사유")))));
    }

    /**
     * The argument filter is `ONLINE`, but the player may have left between typing and running, so
     * the online lookup is repeated and returns 0 if they are gone.
     */
    private static int kick(CommandContext<CommandSourceStack> ctx, String reason) throws CommandSyntaxException {
        PlayerInfo t = PlayerArgument.resolve(ctx, NAME);
        ServerPlayer p = ctx.getSource().m_81377_().m_6846_().m_11259_(t.uuid());
        if (p == null) {
            Msg.error(ctx.getSource(), "utopia.admin.not_online", t.name());
            return 0;
        }
        // An empty reason is still passed into the kick message's placeholder.
        p.f_8906_.m_9942_(Component.m_237110_("utopia.admin.kicked", reason));
        auditAsync(ctx.getSource(), "admin.kick", t.uuid(), reason);
        Msg.ok(ctx.getSource(), "utopia.admin.kick.done", t.name());
        return 1;
    }

    /** {@code /밴 <닉네임> [사유]} — 관리자. 이력에 남긴다. */
    static LiteralArgumentBuilder<CommandSourceStack> adminBan() {
        return Commands.m_82127_("밴")
                .then(PlayerArgument.player(NAME, PlayerFilters.ALL).executes(ctx -> ban(ctx, ""))
                        .then(Commands.m_82129_("사유", StringArgumentType.greedyString())
                                .executes(ctx -> ban(ctx, StringArgumentType.getString(ctx, "사유")))));
    }

    /**
     * A ban entry is added even for an offline player, which keeps them from joining later.
     */
    private static int ban(CommandContext<CommandSourceStack> ctx, String reason) throws CommandSyntaxException {
        PlayerInfo t = PlayerArgument.resolve(ctx, NAME);
        MinecraftServer server = ctx.getSource().m_81377_();
        GameProfile gp = new GameProfile(t.uuid(), t.name());
        // The source's name is stored as the one who banned. A blank reason is stored as null,
        // while the disconnect message and audit row still get the raw string.
        server.m_6846_().m_11295_()
                .m_11381_(new UserBanListEntry(gp, null, ctx.getSource().m_81368_(), null,
                        reason.isBlank() ? null : reason));
        // A player who is online is also disconnected right away.
        ServerPlayer p = server.m_6846_().m_11259_(t.uuid());
        if (p != null) {
            p.f_8906_.m_9942_(Component.m_237110_("utopia.admin.banned", reason));
        }
        auditAsync(ctx.getSource(), "admin.ban", t.uuid(), reason);
        Msg.ok(ctx.getSource(), "utopia.admin.ban.done", t.name());
        return 1;
    }

    /**
     * {@code /밴해제 <닉네임>} — 밴 목록 자동완성.
     */
    static LiteralArgumentBuilder<CommandSourceStack> adminUnban() {
        // Suggestions come from the names on the server's ban list.
        return Commands.m_82127_("밴해제")
                .then(Commands.m_82129_(NAME, StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82967_(
                                ctx.getSource().m_81377_().m_6846_().m_11295_().m_5875_(), b))
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, NAME);
                            MinecraftServer server = ctx.getSource().m_81377_();
                            // For example, a name unknown both to the player store and the profile
                            // cache falls through to the offline-UUID profile. A player banned
                            // under a different UUID then fails the ban check below.
                            GameProfile gp = UtopiaServer.get().players().byName(name)
                                    // 저장된 플레이어를 먼저, 없으면 프로필 캐시에서 찾는다.
                                    .map(pi -> new GameProfile(pi.uuid(), pi.name()))
                                    .or(() -> server.m_129927_() == null ? Optional.empty()
                                            : server.m_129927_().m_10996_(name))
                                    // 이 서버가 모르는 이름 — 오프라인 UUID로 프로필을 만든다.
                                    .orElseGet(() -> new GameProfile(UUIDUtil.m_235879_(name), name));
                            // Returns 0 with an error when the resolved profile is not banned, and
                            // nothing is audited.
                            if (!server.m_6846_().m_11295_().m_11406_(gp)) {
                                Msg.error(ctx.getSource(), "utopia.admin.unban.not_banned", name);
                                return 0;
                            }
                            // The ban entry is removed before the whitelist decision, which
                            // depends only on whether the player store knows this UUID.
                            server.m_6846_().m_11295_().m_11393_(gp);
                            // 알려진 플레이어면 화이트리스트를 되돌린다.
                            // 모르는 이름은 초대를 거칠 때까지 화이트리스트에 넣지 않는다.
                            if (UtopiaServer.get().players().byUuid(gp.getId()).isPresent()) {
                                WhitelistManager.add(server, gp);
                            }
                            // The audit detail is the profile's name, which can differ in letter
                            // case from what was typed if the name came from the store or cache.
                            auditAsync(ctx.getSource(), "admin.unban", gp.getId(), gp.getName());
                            Msg.ok(ctx.getSource(), "utopia.admin.unban.done", gp.getName());
                            return 1;
                        }));
    }

    /** 감사 로그 기록 — 행위자가 플레이어가 아니면(콘솔) UUID 없이 닉네임만 남긴다. */
    private static void audit(Connection c, CommandSourceStack src, String action, UUID target, String detail)
            throws SQLException {
        // Only a `ServerPlayer` source yields an actor UUID. Console and other sources are
        // recorded by name alone.
        UUID actor = src.m_81373_() instanceof ServerPlayer p ? p.m_20148_() : null;
        // The timestamp is wall-clock milliseconds. A null target is stored as null rather than as
        // a string.
        AuditLog.record(c, System.currentTimeMillis(), actor, src.m_81368_(), action,
                target == null ? null : target.toString(), detail);
    }

    /** DB 작업으로 비동기 감사 로그 기록. */
    private static void auditAsync(CommandSourceStack src, String action, UUID target, String detail) {
        // The job returns null because only the side effect matters. Its future is not kept, so a
        // failed audit write is never reported to the command source.
        UtopiaServer.get().db().submit(c -> {
            audit(c, src, action, target, detail);
            return null;
        });
    }
}
