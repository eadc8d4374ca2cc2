/*
 * Defines the ATM block, a horizontally facing block whose state carries one direction property
 * set when it is placed. Interacting with it on the server checks BankActions.allowed and then
 * either opens the bank screen through BankActions.open or sends the player a red unavailable
 * message.
 */
package kr.zallenex.mod.bank;

import kr.zallenex.mod.command.Msg;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * ATM 기기 — 우클릭하면 이용이 허용된 플레이어에게 은행 화면을 연다.
 */
public final class AtmBlock extends HorizontalDirectionalBlock {
    public AtmBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60913_(3.5F, 6.0F)
                .m_60918_(SoundType.f_56743_));
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> states) {
        states.m_61104_(f_54117_);
    }

    @Override
    public InteractionResult m_6227_(
            BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only a ServerPlayer takes either branch, so on the client side nothing is sent and the
        // method only builds its return value.
        if (player instanceof ServerPlayer serverPlayer) {
            if (BankActions.allowed(serverPlayer)) {
                BankActions.open(serverPlayer);
            } else {
                // UNAVAILABLE is a translation key, rendered by Msg.line in red.
                serverPlayer.m_213846_(Msg.line(BankActions.UNAVAILABLE, ChatFormatting.RED));
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
