// Stand-in for Minecraft ServerLevel: only what Utopia calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** A server-side dimension whose saved data lives in the world folder (data/, or dimensions/<ns>/<path>/data/). */
public class ServerLevel extends Level {
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, server);
        Path root = server.worldDir();
        Path dir = dimension.equals(Level.OVERWORLD) ? root.resolve("data")
                : root.resolve("dimensions").resolve(dimension.m_135782_().getNamespace()).resolve(dimension.m_135782_().getPath()).resolve("data");
        setDataStorage(new DimensionDataStorage(dir));
    }

    /** Writes the level's dirty saved data. */
    public void save() { m_8895_().save(); }
}
