// Stand-in for Minecraft PlayerRenderer: only what Utopia calls.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * No Context or slim flag, unlike Minecraft.
     */
    public PlayerRenderer() { super(new PlayerModel<>()); }
}
