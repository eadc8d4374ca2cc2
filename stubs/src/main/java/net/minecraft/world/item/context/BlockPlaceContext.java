// Stand-in for Minecraft BlockPlaceContext: only what Utopia calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** A player placing the stack in hand against a clicked face: the block goes on the neighbouring position. */
public class BlockPlaceContext {
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack stack;
    private final BlockHitResult hit;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.player = player;
        this.hand = hand;
        this.stack = stack;
        this.hit = hit;
    }

    public Player getPlayer() { return player; }
    public InteractionHand getHand() { return hand; }
    public ItemStack getItemInHand() { return stack; }
    public Level getLevel() { return player.m_9236_(); }
    public BlockPos getClickedPos() {
        BlockPos p = hit.m_82425_();
        // Only air at the clicked position gets replaced; Minecraft also places into replaceable
        // blocks there, such as water or snow layers.
        return getLevel().m_8055_(p).isAir() ? p : p.m_121945_(hit.m_82434_());
    }
    /** getHorizontalDirection: the way the player faces */
    public Direction m_8125_() { return Direction.fromYaw(player.m_146908_()); }
}
