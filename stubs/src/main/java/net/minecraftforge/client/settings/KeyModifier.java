// Stand-in for Forge KeyModifier: only what Utopia calls.
package net.minecraftforge.client.settings;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A modifier key a mapping needs held. */
public enum KeyModifier {
    CONTROL("Ctrl"), SHIFT("Shift"), ALT("Alt"), NONE("");

    private final String label;

    KeyModifier(String label) { this.label = label; }

    public boolean isActive(IKeyConflictContext context) {
        return switch (this) {
            case CONTROL -> Screen.m_96637_();
            case SHIFT -> Screen.m_96638_();
            case ALT -> Screen.m_96639_();
            // NONE is always active here and the context goes unused; Forge's NONE can turn false
            // while a modifier key is held.
            case NONE -> true;
        };
    }

    public Component getCombinedName(InputConstants.Key key, Supplier<Component> defaultName) {
        return this == NONE ? defaultName.get() : Component.m_237113_(label + " + ").m_7220_(defaultName.get());
    }
}
