/*
 * Shows or changes a player's admin role by granting or removing operator status, because OP is
 * what decides admin rights. show compares the live OP list with the role stored in PlayerInfo.
 * set changes the OP list first, brings the stored role in line itself only for an offline target,
 * then queues an audit entry. The confirmation is sent straight away and does not wait for either
 * database task.
 */
package kr.zallenex.mod.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.mod.perm.AdminSync;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/**
 * /관리 역할 &lt;닉네임&gt; [관리자|일반] — 역할을 보거나 바꾼다.
 *
 * <p>관리자 판정 기준은 네이티브 OP다. 그래서 역할은 OP를 주고 빼는 것으로 바꾸고, DB 역할은
 * {@link AdminSync}가 OP에 맞춘다.</p>
 */
public final class AdminRoleCommand {
    private static final String NAME = "닉네임";

    private AdminRoleCommand() {}

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("역할")
                .then(PlayerArgument.player(NAME, PlayerFilters.ALL).executes(AdminRoleCommand::show)
                        .then(Commands.m_82127_("관리자").executes(ctx -> set(ctx, true)))
                        .then(Commands.m_82127_("일반").executes(ctx -> set(ctx, false))));
    }

    /** OP 여부와 DB에 적힌 역할을 함께 보여 준다. */
    private static int show(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PlayerInfo t = PlayerArgument.resolve(ctx, NAME);
        // A GameProfile built from the stored uuid and name is enough for the OP check, so the
        // target does not need to be online.
        boolean op = ctx.getSource().m_81377_().m_6846_().m_11303_(new GameProfile(t.uuid(), t.name()));
        Msg.info(ctx.getSource(), op ? "utopia.admin.role.op" : "utopia.admin.role.user", t.name(), t.role().name());
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> ctx, boolean op) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        PlayerInfo t = PlayerArgument.resolve(ctx, NAME);
        PlayerList list = src.m_81377_().m_6846_();
        GameProfile gp = new GameProfile(t.uuid(), t.name());
        // Asking for the state the player already has is refused with 0, so it produces no OP
        // change, no sync and no audit row.
        if (list.m_11303_(gp) == op) {
            Msg.error(src, "utopia.admin.role.already", t.name());
            return 0;
        }
        if (op) list.m_5749_(gp);
        else list.m_5750_(gp);
        // For an offline target, the reconciled PlayerInfo is put back into the players cache on
        // the server thread, replacing the cached copy.
        UtopiaServer u = UtopiaServer.get();
        // One timestamp is shared by the reconcile and the audit record, so both carry the same
        // time.
        long now = System.currentTimeMillis();
        // An online player is synced (role, audit, client flag) by the PermissionsChangedEvent the
        // OP change fires; an offline one only has the stored role to mirror.
        if (list.m_11259_(t.uuid()) == null)
            u.db().submit(c -> AdminSync.reconcile(c, t, op, now)).thenAcceptAsync(u.players()::put, u.server());
        UUID actor = src.m_81373_() instanceof ServerPlayer p ? p.m_20148_() : null;
        // The target is logged by its UUID string plus name; the audit view turns such UUIDs back
        // into names. This future is not awaited, so the reply below does not depend on it.
        u.db().submit(c -> {
            AuditLog.record(c, now, actor, src.m_81368_(), op ? "admin.op" : "admin.deop", t.uuid().toString(), t.name());
            return null;
        });
        Msg.ok(src, op ? "utopia.admin.role.granted" : "utopia.admin.role.revoked", t.name());
        return 1;
    }
}
