// Stand-in for Minecraft DamageSource: only what Utopia calls.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/** One hit: its kind and the entity responsible (null for the environment). */
public class DamageSource {
    private final DamageType type;
    /**
     * One entity only; Minecraft keeps the direct and causing entities apart.
     */
    private final Entity attacker;

    public DamageSource(DamageType type, Entity attacker) { this.type = type; this.attacker = attacker; }

    public DamageType type() { return type; }
    /** getEntity: who is responsible */
    public Entity m_7639_() { return attacker; }
    /** is: whether the damage type has the tag */
    public boolean m_269533_(TagKey<DamageType> tag) { return type.tags().contains(tag); }
}
