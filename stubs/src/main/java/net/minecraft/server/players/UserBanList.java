// Stand-in for Minecraft UserBanList: only what Utopia calls.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;

public class UserBanList extends StoredUserList<UserBanListEntry> {
    public UserBanList(Path file) { super(file); }

    @Override protected UserBanListEntry read(GameProfile profile, JsonObject json) { return UserBanListEntry.read(profile, json); }

    /** isBanned (an expired ban no longer counts) */
    public boolean m_11406_(GameProfile profile) {
        UserBanListEntry e = get(profile);
        return e != null && !e.hasExpired();
    }
}
