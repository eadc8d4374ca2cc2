// Stand-in for Minecraft DefaultPlayerSkin: only what Utopia calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** The stock skin a player gets when theirs is unknown: wide or slim, chosen by the UUID. */
public final class DefaultPlayerSkin {
    private static final ResourceLocation WIDE = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    private static final ResourceLocation SLIM = new ResourceLocation("minecraft", "textures/entity/player/slim/alex.png");

    private DefaultPlayerSkin() {}

    public static ResourceLocation m_118627_(UUID uuid) { return (uuid.hashCode() & 1) == 0 ? WIDE : SLIM; }
}
