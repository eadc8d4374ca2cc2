// Stand-in for Minecraft LocalPlayer: only what Utopia calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

/**
 * The local client's player. Client and server share one process: it follows its server player
 * (position, health, visibility, id) on each client tick and shows that player's inventory.
 */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    private final ServerPlayer server;

    public LocalPlayer(ClientLevel level, ServerPlayer server, ClientPacketListener connection) {
        super(level, server.m_20183_(), server.m_36316_());
        this.server = server;
        this.f_108617_ = connection;
        sync();
    }

    /** The server player this client plays. */
    public ServerPlayer serverPlayer() { return server; }

    /** Takes over the server player's position, facing, health, visibility and sneaking. */
    public void sync() {
        m_7678_(server.m_20185_(), server.m_20186_(), server.m_20189_(), server.m_146908_(), server.m_146909_());
        setHealth(server.m_21223_());
        setInvisible(server.m_20145_());
        setShiftKeyDown(server.m_6144_());
    }

    @Override public int m_19879_() { return server.m_19879_(); }
    /**
     * Returns the server player's inventory object; Minecraft's local player keeps its own
     * inventory, synced by packets.
     */
    @Override public Inventory m_150109_() { return server.m_150109_(); }
    @Override public boolean m_5833_() { return server.m_5833_(); }
    @Override public boolean m_6084_() { return server.m_6084_(); }

    /** Chat, or the action bar when overlay. */
    @Override
    public void m_5661_(Component message, boolean overlay) {
        Minecraft mc = Minecraft.m_91087_();
        if (overlay) mc.f_91065_.m_93063_(message, false);
        else mc.f_91065_.m_93076_().m_93785_(message);
    }

    /** Closes the open container here (screen and menu) and on the server. */
    @Override
    public void m_6915_() {
        server.f_8924_.execute(server::m_9230_);
        f_36096_ = inventoryMenu;
        Minecraft.m_91087_().m_91152_(null);
    }
}
