// Stand-in for Minecraft UserWhiteListEntry: only what Utopia calls.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

public class UserWhiteListEntry extends StoredUserEntry<GameProfile> {
    public UserWhiteListEntry(GameProfile profile) { super(profile); }

    @Override protected void serialize(JsonObject json) { }
}
