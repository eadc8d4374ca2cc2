// Stand-in for Minecraft HumanoidModel: only what Utopia calls.
package net.minecraft.client.model;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/** A head, two arms, and what each arm is doing (its pose). */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    /** An arm pose; Forge lets mods add their own with a transform of the arms. */
    public static final class ArmPose {
        public static final ArmPose EMPTY = new ArmPose("EMPTY", false, null);
        public static final ArmPose ITEM = new ArmPose("ITEM", false, null);
        public static final ArmPose BLOCK = new ArmPose("BLOCK", false, null);
        public static final ArmPose BOW_AND_ARROW = new ArmPose("BOW_AND_ARROW", true, null);
        public static final ArmPose THROW_SPEAR = new ArmPose("THROW_SPEAR", false, null);
        public static final ArmPose CROSSBOW_CHARGE = new ArmPose("CROSSBOW_CHARGE", true, null);
        public static final ArmPose CROSSBOW_HOLD = new ArmPose("CROSSBOW_HOLD", true, null);
        public static final ArmPose SPYGLASS = new ArmPose("SPYGLASS", false, null);
        public static final ArmPose TOOT_HORN = new ArmPose("TOOT_HORN", false, null);
        public static final ArmPose BRUSH = new ArmPose("BRUSH", false, null);

        @FunctionalInterface
        public interface Transformer { void applyTransform(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm); }

        private final String name;
        private final boolean twoHanded;
        private final Transformer transformer;

        private ArmPose(String name, boolean twoHanded, Transformer transformer) {
            this.name = name;
            this.twoHanded = twoHanded;
            this.transformer = transformer;
        }

        /**
         * Returns a new instance on each call, so two poses with the same name are still unequal;
         * Forge's version adds a value to the enum.
         */
        public static ArmPose create(String name, boolean twoHanded, Transformer transformer) {
            return new ArmPose(name, twoHanded, transformer);
        }

        public boolean m_102897_() { return twoHanded; }

        public void applyTransform(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
            if (transformer != null) transformer.applyTransform(model, entity, arm);
        }

        @Override public String toString() { return name; }
    }

    public final ModelPart f_102808_ = new ModelPart(Map.of());
    public final ModelPart f_102811_ = new ModelPart(Map.of());
    public final ModelPart f_102812_ = new ModelPart(Map.of());
    public ArmPose f_102815_ = ArmPose.EMPTY;
    public ArmPose f_102816_ = ArmPose.EMPTY;

    /**
     * These parts have no boxes; Minecraft's constructor takes a baked root part and looks up the
     * head, body, arms and legs in it.
     */
    public HumanoidModel() {
        f_102811_.f_104200_ = -5.0F;
        f_102811_.f_104201_ = 2.0F;
        f_102812_.f_104200_ = 5.0F;
        f_102812_.f_104201_ = 2.0F;
    }
}
