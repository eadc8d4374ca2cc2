// Stand-in for Minecraft AnimationUtils: only what Utopia calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** Two-handed crossbow arm poses: both arms raised forward, following the head. */
public final class AnimationUtils {
    private AnimationUtils() {}

    /** Holding a loaded crossbow: both arms level with the head's pitch, turned in toward each other. */
    public static void m_102097_(ModelPart right, ModelPart left, ModelPart head, boolean rightHanded) {
        float lean = rightHanded ? 0.3F : -0.3F;
        right.f_104204_ = head.f_104204_ - lean;
        left.f_104204_ = head.f_104204_ + lean + 0.3F;
        right.f_104203_ = head.f_104203_ - (float) Math.PI / 2F;
        left.f_104203_ = right.f_104203_;
    }

    /** Loading a crossbow: both arms forward and lowered, the drawing arm pulled back. */
    public static void m_102086_(ModelPart right, ModelPart left, LivingEntity entity, boolean rightHanded) {
        // Fixed angles that ignore the entity; Minecraft eases the pulling arm back as the
        // crossbow charges.
        ModelPart pull = rightHanded ? right : left, hold = rightHanded ? left : right;
        hold.f_104203_ = -0.97F;
        hold.f_104204_ = rightHanded ? 0.4F : -0.4F;
        pull.f_104203_ = -0.6F;
        pull.f_104204_ = hold.f_104204_;
    }
}
