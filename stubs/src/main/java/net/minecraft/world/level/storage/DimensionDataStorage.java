// Stand-in for Minecraft DimensionDataStorage: only what Utopia calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's saved data by name; each is the file <folder>/<name>.dat holding {data:{...}} as SNBT. */
public class DimensionDataStorage {
    private final Path folder;
    private final Map<String, SavedData> cache = new HashMap<>();

    /** folder null keeps the data in memory only. */
    public DimensionDataStorage(Path folder) { this.folder = folder; }

    /** computeIfAbsent: the cached data, else the file read by load, else create's */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        @SuppressWarnings("unchecked") T data = (T) cache.get(name);
        if (data != null) return data;
        Path file = folder == null ? null : folder.resolve(name + ".dat");
        try {
            // Reads SNBT text with no data-version upgrading, where Minecraft reads compressed NBT
            // and upgrades it.
            data = file != null && Files.exists(file)
                    ? load.apply(TagParser.m_129359_(Files.readString(file, StandardCharsets.UTF_8)).m_128469_("data"))
                    : create.get();
        } catch (IOException e) {
            // Throws on an unreadable file, where Minecraft logs the failure and falls back to a
            // new instance.
            throw new UncheckedIOException(e);
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty data to its file. */
    public void save() {
        if (folder == null) return;
        cache.forEach((name, data) -> data.save(folder.resolve(name + ".dat")));
    }
}
