// Stand-in for Minecraft ServerStatsCounter: only what Utopia calls.
package net.minecraft.stats;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

/** A player's statistics, kept in the world's stats/&lt;uuid&gt;.json ({"stats": {type: {value: count}}}) across sessions. */
public class ServerStatsCounter {
    private final Path file;
    private final Map<String, Map<String, Integer>> values = new TreeMap<>();

    /** Reads the file if there is one (null: not kept). */
    public ServerStatsCounter(Path file) {
        this.file = file;
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            JsonObject stats = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("stats");
            for (String type : stats.keySet())
                for (Map.Entry<String, com.google.gson.JsonElement> e : stats.getAsJsonObject(type).entrySet())
                    values.computeIfAbsent(type, t -> new TreeMap<>()).put(e.getKey(), e.getValue().getAsInt());
        } catch (IOException | RuntimeException e) {
            // An unreadable file throws here; Minecraft logs the error and starts with empty
            // statistics.
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private Map<String, Integer> of(Stat<?> stat) { return values.computeIfAbsent(stat.getType().toString(), t -> new TreeMap<>()); }

    /** getValue: 0 when never counted */
    public int m_13015_(Stat<?> stat) { return of(stat).getOrDefault(String.valueOf(stat.getValue()), 0); }
    public void setValue(Stat<?> stat, int value) { of(stat).put(String.valueOf(stat.getValue()), value); }
    public void increment(Stat<?> stat, int by) { of(stat).merge(String.valueOf(stat.getValue()), by, Integer::sum); }

    /** save: writes the file (the player leaves, the world saves) */
    public void save() {
        if (file == null) return;
        JsonObject stats = new JsonObject();
        values.forEach((type, counts) -> {
            JsonObject o = new JsonObject();
            counts.forEach(o::addProperty);
            stats.add(type, o);
        });
        JsonObject root = new JsonObject();
        root.add("stats", stats);
        try {
            Files.createDirectories(file.getParent());
            // No DataVersion key is written, unlike Minecraft's save, and a failed write throws
            // instead of being logged.
            Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
