// Stand-in for Minecraft Connection: only what Utopia calls.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** One player's link. Game packets go to the receiver (the player's record); the launcher reads the disconnect reason. */
public class Connection {
    private Consumer<Packet<?>> receiver;
    private final List<Packet<?>> pending = new ArrayList<>();
    private Component disconnectedReason;
    private boolean readOnly;

    public Connection() { }

    /** Where sent game packets end up; packets sent before it is set are handed over then. */
    public void setReceiver(Consumer<Packet<?>> receiver) {
        this.receiver = receiver;
        if (receiver != null) { pending.forEach(receiver); pending.clear(); }
    }

    /** isConnected */
    public boolean m_129536_() { return disconnectedReason == null; }
    public Component getDisconnectedReason() { return disconnectedReason; }
    public boolean isReadOnly() { return readOnly; }

    /** send */
    public void m_129512_(Packet<?> packet) { m_243124_(packet, null); }

    /** send, then tell the listener */
    public void m_243124_(Packet<?> packet, PacketSendListener listener) {
        if (!m_129536_()) return;
        if (receiver != null) receiver.accept(packet); else pending.add(packet);
        // The listener runs at once after handing the packet over, not after a network write
        // completes as in Minecraft.
        if (listener != null) listener.onSuccess();
    }

    /** disconnect */
    public void m_129507_(Component reason) {
        // Only records the reason, while Minecraft's disconnect also closes the netty channel.
        if (disconnectedReason == null) disconnectedReason = reason;
    }

    /** setReadOnly: stop reading incoming packets */
    public void m_129540_() { readOnly = true; }
}
