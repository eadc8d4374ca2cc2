// Stand-in for Minecraft UserWhiteList: only what Utopia calls.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;

public class UserWhiteList extends StoredUserList<UserWhiteListEntry> {
    public UserWhiteList(Path file) { super(file); }

    @Override protected UserWhiteListEntry read(GameProfile profile, JsonObject json) { return new UserWhiteListEntry(profile); }

    /** isWhiteListed */
    public boolean m_11453_(GameProfile profile) { return contains(profile); }
}
