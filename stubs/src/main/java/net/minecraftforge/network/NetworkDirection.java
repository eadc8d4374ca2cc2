// Stand-in for Forge NetworkDirection: only what Utopia calls.
package net.minecraftforge.network;

/** Names the side that receives a message. */
public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT, LOGIN_TO_SERVER, LOGIN_TO_CLIENT;

    public boolean toServer() { return this == PLAY_TO_SERVER || this == LOGIN_TO_SERVER; }

    /** The direction of an answer to a message going this way. */
    public NetworkDirection reply() { return values()[ordinal() ^ 1]; }
}
