// Stand-in for Forge NetworkHooks: only what Utopia calls.
package net.minecraftforge.network;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * Opens menus with extra data for the client. The client side sets {@link #clientOpen} (build the client menu
 * from the type and the extra bytes, show its screen, return the menu) and {@link #clientClose} (close the screen).
 */
public class NetworkHooks {
    @FunctionalInterface
    public interface ClientOpen {
        AbstractContainerMenu open(MenuType<?> type, int windowId, Component title, FriendlyByteBuf extraData);
    }

    public static ClientOpen clientOpen;
    public static Runnable clientClose;

    /**
     * Opens the provider's menu for the player on the server; the local client gets the window id, title and the
     * bytes extraData writes, and its menu's slots follow the server menu's (copied through bytes).
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraData) {
        if (player.m_9232_() || player.m_5893_(provider).isEmpty()) return;
        AbstractContainerMenu menu = player.f_36096_;
        FriendlyByteBuf out = new FriendlyByteBuf();
        extraData.accept(out);
        // Forge rejects extra data that is empty or too large, but this stub checks no size.
        byte[] bytes = out.toBytes();
        Component title = provider.m_5446_();
        Runnable show = () -> NetworkRegistry.clientExecutor.execute(() -> {
            AbstractContainerMenu client = clientOpen.open(menu.getType(), menu.f_38840_, title, FriendlyByteBuf.of(bytes));
            if (client == null) return;
            menu.synchronizer = m -> copySlots(m, client);
            copySlots(menu, client);
        });
        open.put(player, Map.entry(menu, show));
        // Forge sends the open message to every player's client, but here other players' clients
        // get no screen.
        if (player != NetworkRegistry.localPlayer.get() || clientOpen == null) return;
        show.run();
    }

    /** The window each player last had opened, as the player's own client got it. */
    private static final Map<ServerPlayer, Map.Entry<AbstractContainerMenu, Runnable>> open = new WeakHashMap<>();

    /** A client that takes over a player shows the window that player still has open on the server. */
    public static void showOpen(ServerPlayer player) {
        Map.Entry<AbstractContainerMenu, Runnable> o = open.get(player);
        if (o != null && player.f_36096_ == o.getKey() && clientOpen != null) o.getValue().run();
    }

    private static void copySlots(AbstractContainerMenu from, AbstractContainerMenu to) {
        for (int i = 0; i < Math.min(from.f_38839_.size(), to.f_38839_.size()); i++) {
            FriendlyByteBuf b = new FriendlyByteBuf();
            b.m_130055_(from.f_38839_.get(i).m_7993_());
            to.f_38839_.get(i).set(FriendlyByteBuf.of(b.toBytes()).m_130267_());
        }
    }
}
