/*
 * Tracks on the server which players have their tablet open, each open player's last accepted
 * screen state, and a per-player button rate limiter, and pushes changes to the player and to
 * everyone tracking them. A client's SetOpen goes through setOpen, which broadcasts a Pose only
 * when membership in OPEN actually changes. A Button is accepted only while the sender is in OPEN,
 * passes the player checks and has a token left; it then stores the screen state and broadcasts a
 * ButtonUpdate with pressed true. A new observer gets the target's Pose and, if the tablet is
 * open, a ButtonUpdate snapshot with pressed false. Death, clone, dimension change and logout
 * clear a player's entries, and server stop empties all three collections.
 */
package kr.zallenex.mod.net;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kr.zallenex.mod.client.tablet.TabletPoses;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TabletPackets {
    /**
     * Players whose tablet is open. Keys are ServerPlayer instances, so the player object left
     * behind by a clone is a separate key, and onClone clears it.
     */
    private static final Set<ServerPlayer> OPEN = new HashSet<>();
    /**
     * Screen state from the last accepted Button. It is dropped on every close and read with a
     * default of false when a tracking snapshot is built.
     */
    private static final Map<ServerPlayer, Boolean> SCREENS = new HashMap<>();
    /**
     * Created lazily on a player's first Button packet and removed in clear, so a player starts
     * each session with a full bucket.
     */
    private static final Map<ServerPlayer, ButtonLimit> BUTTON_LIMITS = new HashMap<>();

    private TabletPackets() {
        // 정적 fan-out 상태만 가진다.
    }

    /**
     * 클라 → 서버: 서버가 생존·관전 상태를 다시 검증한다.
     */
    public record SetOpen(boolean open) {
        public void encode(FriendlyByteBuf buf) {
            buf.writeBoolean(open);
        }

        public static SetOpen decode(FriendlyByteBuf buf) {
            return new SetOpen(buf.readBoolean());
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            ServerPlayer player = context.get().getSender();
            // An open request only counts if both player checks pass (m_6084_ true, m_5833_
            // false); otherwise it is applied as a close. A close request is never blocked. A null
            // sender is ignored, but the packet is still marked handled.
            if (player != null) setOpen(player, this.open && player.m_6084_() && !player.m_5833_());
            context.get().setPacketHandled(true);
        }
    }

    /**
     * 서버 → 클라: 관련 플레이어에게 현재 상태를 멱등 전송한다.
     */
    public record Pose(int entityId, boolean open) {
        public void encode(FriendlyByteBuf buf) {
            // Field order and read methods must match decode: the entity id is written with
            // m_130130_ and read with m_130242_.
            buf.m_130130_(this.entityId);
            buf.writeBoolean(this.open);
        }

        public static Pose decode(FriendlyByteBuf buf) {
            return new Pose(buf.m_130242_(), buf.readBoolean());
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            // The lambda only runs on the client dist, so TabletPoses is only called there.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> TabletPoses.receive(this.entityId, this.open));
            context.get().setPacketHandled(true);
        }
    }

    /** 클라 → 서버: 화면 버튼 입력. 서버가 열림·생존 상태와 입력 속도 제한을 확인한다. */
    public record Button(boolean screenOn) {
        public void encode(FriendlyByteBuf buf) {
            buf.writeBoolean(this.screenOn);
        }

        public static Button decode(FriendlyByteBuf buf) {
            return new Button(buf.readBoolean());
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            ServerPlayer player = context.get().getSender();
            // The checks short-circuit from left to right, so a limiter token is spent only after
            // the open and player checks pass.
            if (player != null && OPEN.contains(player)
                    && player.m_6084_() && !player.m_5833_()
                    && BUTTON_LIMITS.computeIfAbsent(player, ignored -> new ButtonLimit()).allow()) {
                SCREENS.put(player, this.screenOn);
                // Sent with pressed true to the sender and to every tracker, so all of them see
                // the press together with the confirmed screen state.
                UtopiaNet.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                        new ButtonUpdate(player.m_19879_(), this.screenOn, true));
            }
            context.get().setPacketHandled(true);
        }
    }

    /** 서버 → 클라: 버튼 눌림 여부와 확인된 화면 상태를 fan-out. */
    public record ButtonUpdate(int entityId, boolean screenOn, boolean pressed) {
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(this.entityId);
            buf.writeBoolean(this.screenOn);
            buf.writeBoolean(this.pressed);
        }

        public static ButtonUpdate decode(FriendlyByteBuf buf) {
            return new ButtonUpdate(buf.m_130242_(), buf.readBoolean(), buf.readBoolean());
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // Pressed true is a live button press; false is the state snapshot sent by
                // onStartTracking.
                if (pressed) TabletPoses.receiveButton(this.entityId, this.screenOn);
                else TabletPoses.receiveScreenSnapshot(this.entityId, this.screenOn);
            });
            context.get().setPacketHandled(true);
        }
    }

    private static void setOpen(ServerPlayer player, boolean open) {
        // Set.add and Set.remove report whether anything changed. Two SetOpen(true) packets in a
        // row send one Pose, and closing an already closed tablet sends nothing.
        boolean changed = open ? OPEN.add(player) : OPEN.remove(player);
        // Runs on every close, even when the player was not open, so no screen state outlives an
        // open session.
        if (!open) SCREENS.remove(player);
        if (changed) {
            UtopiaNet.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    new Pose(player.m_19879_(), open));
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only a player starting to track another player is handled.
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof ServerPlayer target)) return;
        // The Pose is sent even when the target is closed, so the observer's view is set either
        // way.
        UtopiaNet.sendTo(observer, new Pose(target.m_19879_(), OPEN.contains(target)));
        // Uses pressed false so the client applies the state as a snapshot rather than a press.
        if (OPEN.contains(target)) UtopiaNet.sendTo(observer,
                new ButtonUpdate(target.m_19879_(), SCREENS.getOrDefault(target, false), false));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    private static void clear(ServerPlayer player) {
        // If the player was open, this broadcasts a closing Pose before the limiter is dropped.
        setOpen(player, false);
        BUTTON_LIMITS.remove(player);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The collections are static, so without this their entries would still be present for a
        // later server started in the same process.
        OPEN.clear();
        SCREENS.clear();
        BUTTON_LIMITS.clear();
    }

    /** 플레이어별 버튼 입력 토큰 버킷: 초당 8개 충전, 최대 8개. */
    private static final class ButtonLimit {
        private double tokens = 8.0D;
        private long updatedAt = System.nanoTime();

        private boolean allow() {
            long now = System.nanoTime();
            // Refill is elapsed seconds times 8, capped at 8. Example: 0.5 tokens and 100 ms
            // elapsed gives 0.5 + 0.8 = 1.3, so the press is allowed and 0.3 remains. A full
            // bucket allows a burst of 8, then about one press every 125 ms.
            this.tokens = Math.min(8.0D, this.tokens + (now - this.updatedAt) / 1.0E9D * 8.0D);
            this.updatedAt = now;
            // A denied press spends no token, but updatedAt has already moved forward, so the
            // refill credited so far is kept.
            if (this.tokens < 1.0D) return false;
            this.tokens -= 1.0D;
            return true;
        }
    }
}
