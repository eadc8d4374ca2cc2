// Stand-in for Minecraft SkinManager: only what Utopia calls.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Skin textures by profile: a "textures" property names its own location, otherwise the default skin. */
public class SkinManager {
    public ResourceLocation m_240306_(GameProfile profile) {
        for (Property p : profile.getProperties().get("textures")) {
            if (p.getValue() != null && !p.getValue().isEmpty())
                return new ResourceLocation("minecraft", "skins/" + Integer.toHexString(p.getValue().hashCode()));
        }
        UUID id = profile.getId();
        return DefaultPlayerSkin.m_118627_(id == null ? new UUID(0, 0) : id);
    }
}
