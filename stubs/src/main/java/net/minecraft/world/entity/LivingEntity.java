// Stand-in for Minecraft LivingEntity: only what Utopia calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity with health and effects. */
public class LivingEntity extends Entity {
    private float health = 20F;
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();

    public LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    /** getHealth */
    public float m_21223_() { return health; }
    /** getMaxHealth */
    public float m_21233_() { return 20F; }
    public void setHealth(float h) { health = Math.max(0F, Math.min(h, m_21233_())); }
    @Override public boolean m_6084_() { return super.m_6084_() && health > 0F; }

    /** addEffect: replaces an effect of the same kind */
    public boolean m_7292_(MobEffectInstance effect) {
        // This always replaces any effect of the same kind and returns true, while Minecraft
        // merges a new instance into the existing one and can refuse the effect.
        effects.put(effect.getEffect(), effect);
        return true;
    }
    /** removeEffect */
    public boolean m_21195_(MobEffect effect) { return effects.remove(effect) != null; }
    public boolean hasEffect(MobEffect effect) { return effects.containsKey(effect); }

    /** getMainHandItem */
    public ItemStack m_21205_() { return ItemStack.f_41583_; }
    /** getMainArm */
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    /** isUsingItem */
    public boolean m_6117_() { return false; }
    /** getUsedItemHand */
    public InteractionHand m_7655_() { return InteractionHand.MAIN_HAND; }
    /** isCrouching */
    public boolean m_6047_() { return m_6144_(); }

    /** Effects count down and end. */
    @Override public void tick() {
        super.tick();
        effects.values().removeIf(MobEffectInstance::tick);
    }
}
