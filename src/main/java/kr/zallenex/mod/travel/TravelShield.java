package kr.zallenex.mod.travel;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 이동 무적 창과 전투 태그의 이벤트 측.
 */
@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TravelShield {

    private TravelShield() {}

    /** 무적 창 안이면 무적을 무시하는 피해를 빼고 공격을 취소한다. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent e) {
        // Damage tagged as bypassing invulnerability still goes through during the shield window.
        if (e.getEntity() instanceof ServerPlayer p
                && !e.getSource().m_269533_(DamageTypeTags.f_268738_)
                && TravelService.shielded(p.m_20148_())) {
            e.setCanceled(true);
        }
    }

    /** 플레이어가 실제 피해를 입으면 전투 태그를 붙인다. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent e) {
        // Only positive damage adds a combat tag, and lowest priority lets this see the amount
        // left after other handlers.
        if (e.getEntity() instanceof ServerPlayer p && e.getAmount() > 0f) {
            TravelService.hurt(p.m_20148_());
        }
    }

    /** 리스폰은 전투가 끝난 상태다 — 이전 목숨의 교전이 새 목숨의 이동을 막지 않게 비운다. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // Clearing the tag on respawn lets the new life travel at once.
        TravelService.clearHurt(e.getEntity().m_20148_());
    }
}
