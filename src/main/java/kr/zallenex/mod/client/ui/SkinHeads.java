package kr.zallenex.mod.client.ui;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * 플레이어 얼굴 텍스처 해석 — 스킨 텍스처 프로퍼티가 주어지면 그것으로, 아니면
 * UUID 기본 스킨으로 떨어진다.
 */
public final class SkinHeads {

    /** 기본 스킨이 아닌 것으로 해석된 위치만 UUID별로 캐시한다 */
    private static final Map<UUID, ResourceLocation> LOADED = new ConcurrentHashMap<>();

    private SkinHeads() {}

    /**
     * Once a UUID is cached, that location is returned even if later calls pass a different skin
     * value.
     */
    public static ResourceLocation location(UUID uuid, String name, String skinValue, String skinSignature) {
        ResourceLocation done = LOADED.get(uuid);
        if (done != null) {
            return done;
        }
        if (skinValue == null || skinValue.isEmpty()) {
            return DefaultPlayerSkin.m_118627_(uuid); // 텍스처 프로퍼티가 없으면 캐시하지 않는다
        }
        // The profile carries only the textures property given here, used to resolve the skin.
        GameProfile profile = new GameProfile(uuid, name);
        profile.getProperties().put("textures",
                // 빈 서명은 null로 넘긴다
                new Property("textures", skinValue,
                        skinSignature == null || skinSignature.isEmpty() ? null : skinSignature));
        ResourceLocation loc = Minecraft.m_91087_().m_91109_().m_240306_(profile);
        // 아직 기본 스킨으로 해석되면 캐시하지 않아 다음 호출에서 다시 해석한다
        if (!loc.equals(DefaultPlayerSkin.m_118627_(uuid))) {
            LOADED.put(uuid, loc);
        }
        return loc;
    }
}
