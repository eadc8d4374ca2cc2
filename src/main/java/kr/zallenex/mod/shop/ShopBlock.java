/*
 * Defines the shop block, whose ShopBlockEntity holds the stock and settings. When a player places
 * it on the server, the placer becomes owner and the state is synced. On use, a non-sneaking owner
 * opens the owner GUI through ShopService, and everyone else gets the shop view. When the block is
 * replaced by a different block, its stock is dropped into the world before the block entity goes
 * away.
 */
package kr.zallenex.mod.shop;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.util.FakePlayer;

/**
 * 플레이어 상점 블록. 설치자가 주인이 되고, 재고와 설정은 ShopBlockEntity 가 보관한다.
 */
public class ShopBlock extends BaseEntityBlock {

    public ShopBlock() {
        // Very high explosion resistance with modest hardness, and a BLOCK push reaction so
        // pistons cannot move the block and its stock.
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283825_)
                .m_60913_(2.5f, 3_600_000.0f)   // 폭파 면역
                .m_60918_(SoundType.f_56736_)
                .m_278166_(PushReaction.BLOCK));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ShopBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // BaseEntityBlock otherwise renders invisibly; MODEL makes the block draw its normal
        // model.
        return RenderShape.MODEL;

    }

    /** 설치자가 주인이 된다 */
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Runs on the server only, and only for a player placer; any other placer leaves owner
        // null, which makes the shop ownerless and breakable by anyone.
        if (!level.m_5776_() && placer instanceof Player p
                && level.m_7702_(pos) instanceof ShopBlockEntity be) {
            be.owner = p.m_20148_();
            be.ownerName = p.m_36316_().getName();
            // sync marks the entity changed and sends a block update, so clients receive the new
            // owner and name.
            be.sync();
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client returns SUCCESS without acting, so the hand swings while all real logic runs
        // on the server.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        // Fake players and non-server players get CONSUME: the interaction is swallowed and
        // nothing opens.
        if (!(player instanceof ServerPlayer sp) || player instanceof FakePlayer) return InteractionResult.CONSUME;
        if (!(level.m_7702_(pos) instanceof ShopBlockEntity be)) return InteractionResult.CONSUME;

        // A sneaking owner falls through to the customer view and sees the shop the way buyers do.
        if (be.isOwner(sp.m_20148_()) && !sp.m_6144_()) {
            ShopService.openOwner(sp, be);       // 주인: 재고/설정 GUI
        } else {
            ShopService.sendView(sp, be);        // 손님: 상점 정보
        }
        return InteractionResult.CONSUME;
    }

    /** 브레이크 차단은 ShopEvents 가 맡는다. 해체가 일어났다면 재고를 흘린다 */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Stock drops only when the block type actually changes; a state change to the same block
        // keeps the entity, and dropping then would leave copies in the world while the stock
        // stays.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof ShopBlockEntity be) {
            Containers.m_19002_(level, pos, be.stock);
        }
        // super is called after the drop, so the block entity is still present when its stock is
        // read.
        super.m_6810_(state, level, pos, newState, moved);
    }
}
