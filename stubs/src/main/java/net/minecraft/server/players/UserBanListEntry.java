// Stand-in for Minecraft UserBanListEntry: only what Utopia calls.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import java.util.Date;

/** A ban: when (null = now), by whom, until (null = forever) and why (null = no reason given). */
public class UserBanListEntry extends StoredUserEntry<GameProfile> {
    private final Date created, expires;
    private final String source, reason;

    public UserBanListEntry(GameProfile profile, Date created, String source, Date expires, String reason) {
        super(profile);
        this.created = created == null ? new Date() : created;
        this.source = source == null ? "(Unknown)" : source;
        this.expires = expires;
        this.reason = reason;
    }

    public String getSource() { return source; }
    public String getReason() { return reason; }
    public Date getExpires() { return expires; }
    public boolean hasExpired() { return expires != null && expires.before(new Date()); }

    @Override protected void serialize(JsonObject json) {
        // Dates are stored as epoch milliseconds and a missing expiry or reason is left out,
        // whereas Minecraft writes formatted dates and "forever" when there is no expiry.
        json.addProperty("created", created.getTime());
        json.addProperty("source", source);
        if (expires != null) json.addProperty("expires", expires.getTime());
        if (reason != null) json.addProperty("reason", reason);
    }

    static UserBanListEntry read(GameProfile profile, JsonObject o) {
        return new UserBanListEntry(profile, new Date(o.get("created").getAsLong()), o.get("source").getAsString(),
                o.has("expires") ? new Date(o.get("expires").getAsLong()) : null, o.has("reason") ? o.get("reason").getAsString() : null);
    }
}
