// Stand-in for Forge PistonEvent: only what Utopia calls.
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.eventbus.api.Cancelable;

public class PistonEvent extends BlockEvent {
    private final Direction direction;
    private final PistonStructureResolver helper;

    public PistonEvent(LevelAccessor level, BlockPos pos, Direction direction, PistonStructureResolver helper) {
        // getState() is always null here, whereas Forge passes the block state found at pos.
        super(level, pos, null);
        this.direction = direction;
        this.helper = helper;
    }

    public Direction getDirection() { return direction; }

    /** What the piston would move (may be null). */
    public PistonStructureResolver getStructureHelper() { return helper; }

    /** Before the piston moves; canceled means it does not. */
    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(LevelAccessor level, BlockPos pos, Direction direction, PistonStructureResolver helper) {
            super(level, pos, direction, helper);
        }
    }
}
