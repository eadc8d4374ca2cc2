// Stand-in for Minecraft DamageType: only what Utopia calls.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;

/** A kind of damage and the tags it carries. */
public record DamageType(String msgId, Set<TagKey<DamageType>> tags) {}
