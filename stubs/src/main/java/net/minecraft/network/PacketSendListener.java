// Stand-in for Minecraft PacketSendListener: only what Utopia calls.
package net.minecraft.network;

/** Told once a packet has gone out. */
public interface PacketSendListener {
    /**
     * Minecraft's interface also has onFailure; only success is reported here.
     */
    void onSuccess();

    /** thenRun: runs the action once the packet is sent. */
    static PacketSendListener m_243092_(Runnable action) { return action::run; }
}
