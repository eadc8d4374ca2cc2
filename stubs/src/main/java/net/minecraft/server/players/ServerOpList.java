// Stand-in for Minecraft ServerOpList: only what Utopia calls.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;

public class ServerOpList extends StoredUserList<ServerOpListEntry> {
    public ServerOpList(Path file) { super(file); }

    @Override protected ServerOpListEntry read(GameProfile profile, JsonObject json) {
        // Reads only level; Minecraft's entry also reads bypassesPlayerLimit.
        return new ServerOpListEntry(profile, json.get("level").getAsInt());
    }
}
