// Stand-in for Minecraft MobEffects: only what Utopia calls.
package net.minecraft.world.effect;

public final class MobEffects {
    private MobEffects() {}

    /** BLINDNESS */
    public static final MobEffect f_19610_ = new MobEffect("blindness");
}
