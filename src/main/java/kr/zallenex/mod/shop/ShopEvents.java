/*
 * Cancels breaking a shop by anyone other than its owner, unless the player is in LandProtection's
 * bypass set or the shop has no owner, and shows the player a red not-owner message. Runs at
 * highest priority.
 */
package kr.zallenex.mod.shop;

import kr.zallenex.mod.command.Msg;
import kr.zallenex.mod.land.LandProtection;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 상점 이벤트 훅 — 주인이 아닌 플레이어의 상점 파괴를 막는다.
 */
@Mod.EventBusSubscriber(modid = "utopia")
public final class ShopEvents {

    private ShopEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent e) {
        if (!(e.getLevel().m_7702_(e.getPos()) instanceof ShopBlockEntity be)) return;
        // Breaks by non-server players are not checked here and go ahead.
        if (!(e.getPlayer() instanceof ServerPlayer p)) return;
        if (be.isOwner(p.m_20148_()) || LandProtection.BYPASS.contains(p.m_20148_())
                || be.owner() == null) return;  // 무주인 상점은 누구나 부술 수 있다
        e.setCanceled(true);
        p.m_5661_(Msg.line("utopia.shop.result.not_owner", ChatFormatting.RED), true);
    }
}
