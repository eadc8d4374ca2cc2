/*
 * Provides a single-word player-name argument whose tab suggestions come from the server's player
 * list, and resolves the typed name back to a PlayerInfo. The filter given to player() shapes
 * suggestions only. resolve() accepts any known name, so a player hidden by the filter can still
 * be typed and resolved.
 */
package kr.zallenex.mod.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.function.BiPredicate;

import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * 플레이어 이름을 받는 명령 인자. 추천과 해석은 서버의 플레이어 목록에서 한다.
 */
public final class PlayerArgument {

    /**
     * Caps how many names one suggestion request returns.
     */
    private static final int MAX_SUGGESTIONS = 50;

    private static final DynamicCommandExceptionType UNKNOWN =
            new DynamicCommandExceptionType(name -> Component.m_237110_("utopia.error.unknown_player", name));

    private PlayerArgument() {}

    /** 필터를 통과한 플레이어 이름을 최대 MAX_SUGGESTIONS개까지 추천한다. */
    public static RequiredArgumentBuilder<CommandSourceStack, String> player(
            String argName, BiPredicate<CommandSourceStack, PlayerInfo> filter) {
        // word() stops at the first space, so only single-token names can be entered.
        return Commands.m_82129_(argName, StringArgumentType.word()).suggests((ctx, builder) -> {
            CommandSourceStack source = ctx.getSource();
            // running() is empty when the server object is absent; the suggestions are then simply
            // empty instead of the call failing.
            UtopiaServer.running().ifPresent(u -> u.players()
                    .search(builder.getRemaining(), p -> filter.test(source, p), MAX_SUGGESTIONS)
                    .forEach(p -> builder.suggest(p.name())));
            return builder.buildFuture();
        });
    }

    /** 이름으로 플레이어를 찾고, 없으면 예외를 던진다. */
    public static PlayerInfo resolve(CommandContext<CommandSourceStack> ctx, String argName)
            throws CommandSyntaxException {
        String raw = StringArgumentType.getString(ctx, argName);
        // Lookup uses the exact raw text. A miss throws the unknown-player syntax error carrying
        // that text.
        return UtopiaServer.get().players().byName(raw)
                .orElseThrow(() -> UNKNOWN.create(raw));
    }
}
