package kr.zallenex.mod.client.ui;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.KeyModifier;

/**
 * 단축키 표시 이름.
 * 글자·숫자 키는 대문자 한 글자로 보이고, 수식키가 있으면 그 조합 이름을 붙인다.
 * 그 밖의 키(F5, Insert 등)는 기본 이름을 쓴다.
 */
public final class KeyLabels {

    private KeyLabels() {}

    public static Component of(KeyMapping key) {
        InputConstants.Key k = key.getKey();
        String base = null;
        if (k.m_84868_() == InputConstants.Type.KEYSYM) {
            int code = k.m_84873_();
            if (code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z) {
                // GLFW codes for A–Z and 0–9 are contiguous, so the offset maps straight to a
                // character: A + 2 gives 'C'.
                base = String.valueOf((char) ('A' + (code - GLFW.GLFW_KEY_A)));
            } else if (code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9) {
                base = String.valueOf((char) ('0' + (code - GLFW.GLFW_KEY_0)));
            }
        }
        if (base == null) {
            // Other keys and mouse buttons keep m_90863_.
            return key.m_90863_();
        }
        Component label = Component.m_237113_(base);
        KeyModifier mod = key.getKeyModifier();
        // 수식키가 있으면 수식키 이름을 글자 앞에 붙인다.
        return mod == KeyModifier.NONE ? label : mod.getCombinedName(k, () -> label);
    }
}
