// Stand-in for Forge ClientPlayerNetworkEvent: only what Utopia calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** The local client and its server connection. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client leaves its server (fired while its player and level are still set). */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
