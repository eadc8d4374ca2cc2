// Stand-in for Minecraft BlockStateParser: only what Utopia calls.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Block states as text: "ns:id[prop=value,...]". */
public final class BlockStateParser {
    private BlockStateParser() {}

    public static String m_116769_(BlockState state) { return state.toString(); }

    /** Reads a block state from its text; unknown blocks, properties or values are a syntax error. */
    public static BlockResult m_245437_(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        try {
            // allowNbt is ignored and no tag data is read; Minecraft's result also carries
            // properties and NBT.
            return new BlockResult(BlockState.parse(blocks, text));
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException(new LiteralMessage(e.getMessage()));
        }
    }

    public record BlockResult(BlockState f_234748_) {}
}
