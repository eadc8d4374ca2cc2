// Stand-in for Forge FMLPaths: only what Utopia calls.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), MODSDIR("mods"), CONFIGDIR("config");

    private final String relative;
    private Path path;

    FMLPaths(String relative) { this.relative = relative; }

    /** Launcher hook: every path resolves under this game folder (default: the working directory). */
    public static void loadAbsolutePaths(Path gameDir) {
        // Forge also creates the folders here, but this stub creates no directory.
        for (FMLPaths p : values()) p.path = gameDir.toAbsolutePath().normalize().resolve(p.relative);
    }

    public Path get() {
        if (path == null) loadAbsolutePaths(Path.of(""));
        return path;
    }
}
