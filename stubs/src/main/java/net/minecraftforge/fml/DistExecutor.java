// Stand-in for Forge DistExecutor: only what Utopia calls.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class DistExecutor {
    /**
     * Runs the code when on that side. The launcher hosts the server and the local client in one JVM,
     * and client-side code (packet handlers of the client) is only reached on the client's side, so
     * CLIENT code always runs; DEDICATED_SERVER code runs when FMLEnvironment.dist says so.
     */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        // Forge itself runs the supplier only when dist equals FMLEnvironment.dist.
        if (dist == Dist.CLIENT || dist == FMLEnvironment.dist) toRun.get().run();
    }
}
