// Stand-in for Minecraft SoundEvents: only what Utopia calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    /** EXPERIENCE_ORB_PICKUP */
    public static final SoundEvent f_11871_ = SoundEvent.m_262824_(new ResourceLocation("entity.experience_orb.pickup"));
    /** NOTE_BLOCK_BASS */
    public static final SoundEvent f_12507_ = SoundEvent.m_262824_(new ResourceLocation("block.note_block.bass"));
}
