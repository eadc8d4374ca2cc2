// Stand-in for Minecraft BlockEntityRendererProvider: only what Utopia calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> m_173570_(Context context);

    class Context {
        /**
         * Takes the client's global font, whereas Minecraft's context returns the font it was
         * constructed with.
         */
        public Font m_173586_() { return Minecraft.m_91087_().f_91062_; }
    }
}
