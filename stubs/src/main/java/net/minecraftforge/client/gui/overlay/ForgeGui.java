// Stand-in for Forge ForgeGui: only what Utopia calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

/** The HUD as Forge runs it: the overlays in registration order. */
public class ForgeGui extends Gui {
    /**
     * Only the constructor is here; Forge's ForgeGui also draws the registered overlays in turn.
     */
    public ForgeGui(Minecraft minecraft) { super(minecraft); }
}
