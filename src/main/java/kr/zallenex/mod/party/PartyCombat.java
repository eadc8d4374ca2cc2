/*
 * Cancels attacks between two players who share a party, and every ten server ticks sends each
 * online player a HUD packet about their party; on every second such pass it also sends a map
 * packet. The static counters ticks and mapTicks carry this cadence between calls, and both the
 * attack check and the tick loop read party data only through LandCache.
 */
package kr.zallenex.mod.party;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import kr.zallenex.mod.land.LandCache;
import kr.zallenex.mod.net.PartyHudPacket;
import kr.zallenex.mod.net.PartyMapPacket;
import kr.zallenex.mod.net.UtopiaNet;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 같은 파티 팀킬 방지와 파티 HUD/지도 갱신.
 *  공격자와 피해자가 모두 플레이어이고 같은 파티면 공격을 취소한다. 판정은 LandCache 의 파티 조회 두 번뿐이라 SQL 을 하지 않는다.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PartyCombat {

    private PartyCombat() {
    }

    /**
     * HIGH priority lets the cancellation happen before handlers at normal priority see the
     * attack.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer victim)) {
            return;
        }
        // A player hitting themselves is left alone, so only attacks between two distinct players
        // are filtered.
        if (!(e.getSource().m_7639_() instanceof ServerPlayer attacker) || attacker == victim) {
            return;
        }
        java.util.Optional<Long> attackerParty = LandCache.partyOf(attacker.m_20148_());
        // The isPresent check is needed because two empty Optionals are equal; without it, any two
        // players with no party would be unable to hurt each other.
        if (attackerParty.isPresent() && attackerParty.equals(LandCache.partyOf(victim.m_20148_()))) {
            e.setCanceled(true);
        }
    }

    // 파티 HUD 패킷은 10틱(0.5초)마다, 지도 위치 패킷은 그 두 번에 한 번(1초마다) 보낸다.
    private static int ticks;
    private static int mapTicks;

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        if (++ticks < 10) {
            return;
        }
        ticks = 0;
        // The toggle flips between 1 and 0, so the first pass gives 1 (no map) and the second
        // gives 0 (map).
        boolean map = (mapTicks ^= 1) == 0;
        MinecraftServer server = e.getServer();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            java.util.Optional<Long> party = LandCache.partyOf(p.m_20148_());
            if (map) {
                List<PartyMapPacket.Pos> pos = new ArrayList<>();
                if (party.isPresent()) {
                    for (UUID m : LandCache.partyMembers(party.get())) {
                        ServerPlayer other = server.m_6846_().m_11259_(m);
                        // The receiving player, members not online, and players for which m_5833_
                        // returns true are left out of the positions.
                        if (other == null || m.equals(p.m_20148_()) || other.m_5833_()) {
                            continue;
                        }
                        pos.add(new PartyMapPacket.Pos(
                                m, other.m_36316_().getName(),
                                other.m_9236_().m_46472_().m_135782_().toString(),
                                other.m_146903_(), other.m_146904_(), other.m_146907_()));
                    }
                }
                // This is sent even when the list is empty, so a player without a party still gets
                // a map packet each time.
                UtopiaNet.sendTo(p, new PartyMapPacket(pos));
            }
            if (party.isEmpty()) {
                continue;
            }
            List<PartyHudPacket.Member> members = new ArrayList<>();
            for (UUID m : LandCache.partyMembers(party.get())) {
                if (m.equals(p.m_20148_())) {
                    continue;
                }
                ServerPlayer online = server.m_6846_().m_11259_(m);
                // Offline members are named from the players() store, falling back to "?" when no
                // record exists.
                String name = online != null ? online.m_36316_().getName()
                        : UtopiaServer.get().players().byUuid(m).map(kr.zallenex.core.player.PlayerInfo::name).orElse("?");
                // Offline members are reported with health 0 and maximum 20.
                members.add(new PartyHudPacket.Member(
                        m, name,
                        online != null,
                        online == null ? 0f : online.m_21223_(),
                        online == null ? 20f : online.m_21233_()));
            }
            UtopiaNet.sendTo(p, new PartyHudPacket(members));
        }
    }
}
