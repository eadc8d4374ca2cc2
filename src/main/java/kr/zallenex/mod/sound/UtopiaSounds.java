/*
 * Registers the notification sound event under the utopia namespace through a deferred register.
 */
package kr.zallenex.mod.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 사운드 등록부.
 */
public final class UtopiaSounds {

    /**
     * Entries exist only after SOUNDS is attached to an event bus; NOTIFICATION uses
     * utopia:notification as both its registry name and its sound location.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "utopia");

    /** 알림 도착음 */
    public static final RegistryObject<SoundEvent> NOTIFICATION =
            SOUNDS.register("notification", () ->
                    SoundEvent.m_262824_(
                            ResourceLocation.fromNamespaceAndPath("utopia", "notification")));

    private UtopiaSounds() {}
}
