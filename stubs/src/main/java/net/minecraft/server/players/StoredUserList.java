// Stand-in for Minecraft StoredUserList: only what Utopia calls.
package net.minecraft.server.players;

import com.google.gson.*;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

/** Player entries keyed by uuid, saved as a JSON array file after each change. */
public abstract class StoredUserList<V extends StoredUserEntry<GameProfile>> {
    private final Path file;
    private final Map<UUID, V> entries = new LinkedHashMap<>();

    protected StoredUserList(Path file) {
        this.file = file;
        // Reads the file in the constructor and throws on a bad one; Minecraft's list reads only
        // when load() is called.
        if (file != null && Files.isRegularFile(file)) {
            try {
                for (JsonElement e : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    GameProfile gp = new GameProfile(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString());
                    entries.put(gp.getId(), read(gp, o));
                }
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    protected abstract V read(GameProfile profile, JsonObject json);

    /** add (replaces the user's entry) */
    public void m_11381_(V entry) { entries.put(entry.getUser().getId(), entry); save(); }

    /** remove */
    public void m_11393_(GameProfile profile) { if (entries.remove(profile.getId()) != null) save(); }

    public V get(GameProfile profile) { return entries.get(profile.getId()); }
    public boolean contains(GameProfile profile) { return entries.containsKey(profile.getId()); }
    public Collection<V> getEntries() { return entries.values(); }

    /** getUserList: the names */
    public String[] m_5875_() { return entries.values().stream().map(v -> v.getUser().getName()).toArray(String[]::new); }

    private void save() {
        if (file == null) return;
        JsonArray arr = new JsonArray();
        for (V v : entries.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", v.getUser().getId().toString());
            o.addProperty("name", v.getUser().getName());
            v.serialize(o);
            arr.add(o);
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(arr), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write throws here; Minecraft catches it and logs a warning, keeping the
            // change in memory.
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
