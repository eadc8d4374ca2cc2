package kr.zallenex.mod.net;

import kr.zallenex.mod.client.shop.ShopScreen;

import net.minecraft.client.Minecraft;

/** Client-side delivery hooks for packets whose handler must not touch client classes directly. */
public final class ClientNet {
    private ClientNet() {}

    /** Implemented by screens that accept packet data while open. */
    public interface DataReceiver {
        void receive(Object payload);
    }

    /**
     * If there is no screen, or the screen does not implement DataReceiver, the payload is
     * dropped.
     */
    public static void deliver(Object payload) {
        if (Minecraft.m_91087_().f_91080_ instanceof DataReceiver r) r.receive(payload);
    }

    /** Opens the shop screen, or refreshes the current one if it already shows the same position. */
    public static void openShop(ShopPackets.View v) {
        Minecraft mc = Minecraft.m_91087_();
        // If the screen already shows the same position, it is refreshed in place and keeps its
        // state. Otherwise a new screen replaces it.
        if (mc.f_91080_ instanceof ShopScreen s && s.pos().equals(v.pos())) {
            s.receive(v);
        } else {
            mc.m_91152_(new ShopScreen(v));
        }
    }
}
