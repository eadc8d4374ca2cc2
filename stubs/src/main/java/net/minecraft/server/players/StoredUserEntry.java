// Stand-in for Minecraft StoredUserEntry: only what Utopia calls.
package net.minecraft.server.players;

import com.google.gson.JsonObject;

/** One entry of a stored user list, keyed by its user. */
public abstract class StoredUserEntry<T> {
    private final T user;

    public StoredUserEntry(T user) { this.user = user; }

    public T getUser() { return user; }

    /** Writes the entry's own fields (the user is written by the list). */
    protected abstract void serialize(JsonObject json);
}
