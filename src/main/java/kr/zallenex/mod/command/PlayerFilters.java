/*
 * Predicates over the requesting source and a candidate player, handed to PlayerArgument.player to
 * narrow the suggestions.
 */
package kr.zallenex.mod.command;

import java.util.Optional;
import java.util.function.BiPredicate;

import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.core.player.Role;
import kr.zallenex.mod.land.LandCache;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** 플레이어 인자 추천에 쓰는 필터. */
public final class PlayerFilters {

    public static final BiPredicate<CommandSourceStack, PlayerInfo> ALL = (s, p) -> true;

    public static final BiPredicate<CommandSourceStack, PlayerInfo> ONLINE =
            (s, p) -> s.m_81377_().m_6846_().m_11259_(p.uuid()) != null;

    public static final BiPredicate<CommandSourceStack, PlayerInfo> ROLE_USER =
            (s, p) -> p.role() == Role.USER;

    public static final BiPredicate<CommandSourceStack, PlayerInfo> ROLE_ADMIN =
            (s, p) -> p.role() == Role.ADMIN;

    /** 같은 파티의 다른 플레이어. 자기 자신은 빠진다. */
    public static final BiPredicate<CommandSourceStack, PlayerInfo> PARTY_MATE = (s, p) -> {
        ServerPlayer me = s.m_230896_();
        // A source with no player matches nobody, and the caller never matches itself.
        if (me == null || me.m_20148_().equals(p.uuid())) return false;
        Optional<Long> mine = LandCache.partyOf(me.m_20148_());
        // The isPresent check is needed because two empty Optionals are equal. Without it, two
        // players with no party would count as mates.
        return mine.isPresent() && mine.equals(LandCache.partyOf(p.uuid()));
    };

    private PlayerFilters() {}
}
