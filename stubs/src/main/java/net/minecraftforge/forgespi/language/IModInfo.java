// Stand-in for Forge IModInfo: only what Utopia calls.
package net.minecraftforge.forgespi.language;

import java.nio.file.Path;

public interface IModInfo {
    String getModId();

    /** The version; callers use its toString(). */
    Object getVersion();

    ModFile getOwningFile();

    /** The jar or folder the mod was loaded from (Forge's IModFileInfo/IModFile pair, folded into one). */
    record ModFile(Path getFilePath) {
        public ModFile getFile() { return this; }
    }

    /** Launcher hook: the description of one loaded mod. */
    static IModInfo of(String modId, String version, Path file) {
        ModFile f = new ModFile(file);
        return new IModInfo() {
            public String getModId() { return modId; }
            public Object getVersion() { return version; }
            public ModFile getOwningFile() { return f; }
        };
    }
}
