// Stand-in for Forge PacketDistributor: only what Utopia calls.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Picks the players a server-to-client message goes to. */
public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);
    /** The entity itself if it is a player, and every player in its level (they all track it here). */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e -> {
        List<ServerPlayer> out = new ArrayList<>();
        if (e instanceof ServerPlayer self) out.add(self);
        if (e.m_20194_() != null) {
            for (ServerPlayer p : e.m_20194_().m_6846_().m_11314_()) {
                // Every player in the same level counts as tracking here, unlike Forge, which
                // sends only to players tracking the entity.
                if (p != e && p.m_9236_() == e.m_9236_()) out.add(p);
            }
        }
        return out;
    });

    private final Function<T, List<ServerPlayer>> players;

    private PacketDistributor(Function<T, List<ServerPlayer>> players) { this.players = players; }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(() -> players.apply(input.get())); }

    public record PacketTarget(Supplier<List<ServerPlayer>> players) {
    }
}
