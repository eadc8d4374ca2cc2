// Stand-in for Forge FMLEnvironment: only what Utopia calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** Not final, so the launcher can set them; the launcher hosts a dedicated server (its client shares the JVM). */
public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = true;
}
