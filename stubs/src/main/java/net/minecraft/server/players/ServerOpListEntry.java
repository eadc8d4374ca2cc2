// Stand-in for Minecraft ServerOpListEntry: only what Utopia calls.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

/** An operator and their permission level (1-4). */
public class ServerOpListEntry extends StoredUserEntry<GameProfile> {
    private final int level;

    public ServerOpListEntry(GameProfile profile, int level) { super(profile); this.level = level; }

    public int getLevel() { return level; }

    /**
     * Writes only level, without Minecraft's bypassesPlayerLimit flag.
     */
    @Override protected void serialize(JsonObject json) { json.addProperty("level", level); }
}
