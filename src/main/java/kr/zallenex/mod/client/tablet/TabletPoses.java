/*
 * Tracks a tablet open/close animation per player entity id and bends player models' arms to hold
 * it while rendering. The receive methods update a State for the current client level, evicting
 * the least recently touched entry once 256 exist. The tick and leave handlers drop states whose
 * player is gone, and a level change or logout clears every state. Before a player renders, both
 * arm poses are swapped for the TABLET pose and saved in a Frame. The pose's callback, poseArms,
 * replays the saved poses, lifts the arms and records the hand position; after rendering, the
 * saved poses are put back.
 */
package kr.zallenex.mod.client.tablet;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "utopia", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TabletPoses {
    /**
     * Animation timings in System.nanoTime units: 250 ms to open, 180 ms to close, 400 ms per
     * button press with screen contact at 220 ms, and 10 s before a state whose player was never
     * found is dropped.
     */
    private static final long OPEN_NANOS = 250_000_000L;
    private static final long CLOSE_NANOS = 180_000_000L;
    private static final long BUTTON_NANOS = 400_000_000L;
    private static final long BUTTON_CONTACT_NANOS = 220_000_000L;
    private static final long PENDING_NANOS = 10_000_000_000L;
    private static final int MAX_PLAYERS = 256;
    /**
     * Insertion-ordered map, so getAndMoveToLast keeps recently touched ids at the end and
     * removeFirst evicts the stalest one.
     */
    private static final Int2ObjectLinkedOpenHashMap<State> STATES = new Int2ObjectLinkedOpenHashMap<>();
    /**
     * Keyed weakly by model so entries go away with their renderer's model; holds the per-model
     * stack of frames in flight.
     */
    private static final Map<HumanoidModel<?>, RenderState> RENDER_STATES = new WeakHashMap<>();
    private static final HumanoidModel.ArmPose TABLET = HumanoidModel.ArmPose.create(
        "UTOPIA_TABLET", true, TabletPoses::poseArms);
    /**
     * Level that every entry in STATES belongs to; changeLevel empties STATES whenever this
     * changes.
     */
    private static ClientLevel level;

    private TabletPoses() {}

    public static void receive(int entityId, boolean open) {
        // Closing an id with no state returns null here, because create is false and there is
        // nothing to animate back.
        State state = stateFor(entityId, open);
        if (state == null) return;
        var now = System.nanoTime();
        state.updatedAt = now;
        // A fresh open starts with the screen off and no pending press, so a state reused after
        // closing shows nothing stale.
        if (open && !state.open) state.resetScreen();
        state.setOpen(open, now);
    }

    /**
     * A press on a closed tablet opens it first, so the press is timed from the start of the
     * opening animation.
     */
    public static void receiveButton(int entityId, boolean screenOn) {
        State state = stateFor(entityId, true);
        if (state == null) return;
        var now = System.nanoTime();
        state.updatedAt = now;
        if (!state.open) {
            state.resetScreen();
            state.setOpen(true, now);
        }
        state.press(screenOn, now);
    }

    public static void receiveScreenSnapshot(int entityId, boolean screenOn) {
        State state = stateFor(entityId, true);
        if (state == null) return;
        var now = System.nanoTime();
        state.updatedAt = now;
        // Unlike receive, opening here keeps the screen flags, because they are overwritten
        // straight away.
        if (!state.open) state.setOpen(true, now);
        state.screenOn = screenOn;
        state.targetScreenOn = screenOn;
        // Zero means no press, which cancels any running press animation and makes screenOn return
        // the snapshot value at once.
        state.buttonAt = 0L;
    }

    /**
     * Returns null when there is no level or the id belongs to a non-player entity. A stored state
     * bound to another player object, or to a player no longer found under that id, is discarded,
     * so a reused id never inherits an old animation. An id with no entity yet gets an unbound
     * state, which is bound later by this method, progress or onTick.
     */
    private static State stateFor(int entityId, boolean create) {
        var current = Minecraft.m_91087_().f_91073_;
        changeLevel(current);
        if (current == null) return null;
        var entity = current.m_6815_(entityId);
        if (entity != null && !(entity instanceof AbstractClientPlayer)) return null;
        var state = STATES.getAndMoveToLast(entityId);
        if (state != null && state.player != null && state.player != entity) {
            STATES.remove(entityId);
            state = null;
        }
        if (state == null) {
            if (!create) return null;
            if (STATES.size() >= MAX_PLAYERS) STATES.removeFirst();
            state = new State();
            STATES.put(entityId, state);
        }
        if (entity instanceof AbstractClientPlayer player) state.player = player;
        return state;
    }

    /**
     * Linear progress is eased with smoothstep p²(3−2p): 0.25 becomes 0.15625, 0.5 stays 0.5, and
     * 0 and 1 are unchanged. A state held by a different player object is removed, and 0 is
     * returned.
     */
    static float progress(AbstractClientPlayer player) {
        if (player.m_9236_() != level) return 0F;
        var state = STATES.getAndMoveToLast(player.m_19879_());
        if (state == null) return 0F;
        if (state.player == null) {
            state.player = player;
        } else if (state.player != player) {
            STATES.remove(player.m_19879_());
            return 0F;
        }
        var p = state.progress(System.nanoTime());
        return p * p * (3F - 2F * p);
    }

    static boolean screenOn(AbstractClientPlayer player) {
        // Plain get keeps LRU order unchanged; an unbound state or one for another object reads as
        // screen off.
        var state = player.m_9236_() == level ? STATES.get(player.m_19879_()) : null;
        return state != null && state.player == player && state.screenOn(System.nanoTime());
    }

    static float buttonAmount(AbstractClientPlayer player) {
        var state = player.m_9236_() == level ? STATES.get(player.m_19879_()) : null;
        return state != null && state.player == player ? state.buttonAmount(System.nanoTime()) : 0F;
    }

    /**
     * Uses the hand position captured in poseArms before the press motion when this player's frame
     * has been posed; otherwise it measures the model's current right arm.
     */
    static void restingRightHand(PlayerModel<AbstractClientPlayer> model,
                                 AbstractClientPlayer player,
                                 Vector3f result) {
        var state = RENDER_STATES.get(model);
        var frame = state == null ? null : state.active;
        if (frame != null && frame.player == player && frame.applied) result.set(frame.holdingRightHand);
        else handPosition(model.f_102811_, result);
    }

    /**
     * Takes a point 10 units (times the arm's f_233554_) along the arm's local Y axis, rotates it
     * about X, then Y, then Z by the arm's angles, and offsets it by the arm's position.
     */
    static void handPosition(ModelPart arm, Vector3f result) {
        result.set(0F, 10F * arm.f_233554_, 0F)
            .rotateX(arm.f_104203_)
            .rotateY(arm.f_104204_)
            .rotateZ(arm.f_104205_)
            .add(arm.f_104200_, arm.f_104201_, arm.f_104202_);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var current = Minecraft.m_91087_().f_91073_;
        changeLevel(current);
        if (current == null) return;
        var now = System.nanoTime();
        var iterator = STATES.int2ObjectEntrySet().fastIterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var state = entry.getValue();
            var tracked = current.m_6815_(entry.getIntKey());
            if (state.player == null && tracked instanceof AbstractClientPlayer player) state.player = player;
            // An entry is removed when its player object no longer sits at that id or reports
            // m_213877_. An unbound entry goes when a non-player now holds the id or it has waited
            // over 10 s. A closed entry goes once fully retracted.
            if ((state.player != null && (state.player.m_213877_() || tracked != state.player))
                || (state.player == null && (tracked != null || now - state.updatedAt > PENDING_NANOS))
                || !state.open && state.progress(now) <= 0F) iterator.remove();
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel() == level && event.getEntity() instanceof AbstractClientPlayer player) {
            var state = STATES.get(player.m_19879_());
            // Removes only when the stored state belongs to this exact player object, so a newer
            // player with the same id keeps its state.
            if (state != null && state.player == player) STATES.remove(player.m_19879_());
        }
    }

    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        // Only the tracked level's unload matters; unloading any other level leaves the states
        // alone.
        if (event.getLevel() == level) changeLevel(null);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        changeLevel(null);
    }

    private static void changeLevel(ClientLevel current) {
        if (level == current) return;
        STATES.clear();
        level = current;
    }

    /**
     * Lowest priority, so this runs after handlers of higher priority on the same event. Players
     * for which m_5833_ is true, and players with zero eased progress, render untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforeRender(RenderLivingEvent.Pre<?, ?> event) {
        if (!(event.getRenderer() instanceof PlayerRenderer renderer)
            || !(event.getEntity() instanceof AbstractClientPlayer player)
            || player.m_5833_()) return;
        var amount = progress(player);
        if (amount <= 0F) return;
        var model = renderer.m_7200_();
        var renderState = RENDER_STATES.computeIfAbsent(model, ignored -> new RenderState());
        // Frames form a stack, so a nested render of the same model saves and restores its own
        // poses without clobbering the outer one.
        var frame = renderState.acquire();
        frame.player = player;
        frame.left = model.f_102815_;
        frame.right = model.f_102816_;
        frame.amount = amount;
        frame.press = buttonAmount(player);
        frame.applied = false;
        // Both arms get TABLET, so the model calls poseArms while posing its arms; the saved poses
        // are replayed there.
        model.f_102815_ = TABLET;
        model.f_102816_ = TABLET;
    }

    @SubscribeEvent
    public static void afterRender(RenderPlayerEvent.Post event) {
        var model = event.getRenderer().m_7200_();
        var state = RENDER_STATES.get(model);
        // Restores only when the top frame is this entity's, so a render that never pushed a frame
        // leaves another frame alone.
        if (state == null || state.active == null || state.active.player != event.getEntity()) return;
        var frame = state.active;
        model.f_102815_ = frame.left;
        model.f_102816_ = frame.right;
        state.release();
    }

    /**
     * The model may call this once per arm; the applied flag makes the work happen once per frame,
     * and the arm argument is ignored.
     */
    private static void poseArms(HumanoidModel<?> model, LivingEntity player, HumanoidArm calledArm) {
        var state = RENDER_STATES.get(model);
        var frame = state == null ? null : state.active;
        if (frame == null || frame.player != player || frame.applied) return;
        frame.applied = true;
        // The original poses are put back while vanilla posing runs, so m_102897_ and
        // applyTransform see them, not TABLET; the finally block swaps TABLET back even if a
        // custom pose throws.
        model.f_102815_ = frame.left;
        model.f_102816_ = frame.right;
        try {
            var mainRight = player.m_5737_() == HumanoidArm.RIGHT;
            if (player.m_6117_()) {
                // While an item is in use, only the arm holding it gets its original pose.
                var usingRight = (player.m_7655_() == InteractionHand.MAIN_HAND) == mainRight;
                vanillaArm(model, player, usingRight, usingRight ? frame.right : frame.left);
            } else {
                var offhandTwoHanded = (mainRight ? frame.left : frame.right).m_102897_();
                // Poses such as bow and crossbow set both arms, so order decides which wins.
                // Normally the main arm is posed last; if the offhand pose is two-handed, the
                // offhand goes last. For example, main right with a two-handed offhand poses
                // right, then left.
                if (mainRight != offhandTwoHanded) {
                    vanillaArm(model, player, false, frame.left);
                    vanillaArm(model, player, true, frame.right);
                } else {
                    vanillaArm(model, player, true, frame.right);
                    vanillaArm(model, player, false, frame.left);
                }
            }
        } finally {
            model.f_102815_ = TABLET;
            model.f_102816_ = TABLET;
        }
        // Each arm is blended toward the tablet angles by the eased amount; at 0.5, an arm at X 0
        // reaches −0.55.
        lift(model.f_102811_, frame.amount, true);
        lift(model.f_102812_, frame.amount, false);
        // Captured before the press motion, so restingRightHand reports the steady holding
        // position, not the tapping one.
        handPosition(model.f_102811_, frame.holdingRightHand);
        // Scaling by amount keeps the press from moving the arm further than the tablet itself has
        // risen.
        var press = frame.press * frame.amount;
        model.f_102811_.f_104203_ = Mth.m_14179_(press, model.f_102811_.f_104203_, -1.3F);
        model.f_102811_.f_104204_ = Mth.m_14179_(press, model.f_102811_.f_104204_, -0.06F);
    }

    private static void lift(ModelPart arm, float amount, boolean right) {
        arm.f_104203_ = Mth.m_14179_(amount, arm.f_104203_, -1.1F);
        arm.f_104204_ = Mth.m_14179_(amount, arm.f_104204_, right ? -0.15F : 0.15F);
        arm.f_104205_ = Mth.m_14179_(amount, arm.f_104205_, 0F);
    }

    private static void vanillaArm(HumanoidModel<?> model,
                                   LivingEntity player,
                                   boolean right,
                                   HumanoidModel.ArmPose pose) {
        var arm = right ? model.f_102811_ : model.f_102812_;
        // Mirrors the built-in per-pose arm angles, using the angles the model had already set for
        // the arm as input.
        if (pose == HumanoidModel.ArmPose.EMPTY) {
            arm.f_104204_ = 0F;
        } else if (pose == HumanoidModel.ArmPose.ITEM) {
            arm.f_104203_ = arm.f_104203_ * 0.5F - (float) Math.PI / 10F;
            arm.f_104204_ = 0F;
        } else if (pose == HumanoidModel.ArmPose.BLOCK) {
            arm.f_104203_ = arm.f_104203_ * 0.5F - 0.9424779F;
            arm.f_104204_ = right ? -0.5235988F : 0.5235988F;
        } else if (pose == HumanoidModel.ArmPose.THROW_SPEAR) {
            arm.f_104203_ = arm.f_104203_ * 0.5F - (float) Math.PI;
            arm.f_104204_ = 0F;
        } else if (pose == HumanoidModel.ArmPose.BRUSH) {
            arm.f_104203_ = arm.f_104203_ * 0.5F - 0.62831855F;
            arm.f_104204_ = 0F;
        } else if (pose == HumanoidModel.ArmPose.BOW_AND_ARROW) {
            model.f_102811_.f_104204_ = model.f_102808_.f_104204_ - (right ? 0.1F : 0.5F);
            model.f_102812_.f_104204_ = model.f_102808_.f_104204_ + (right ? 0.5F : 0.1F);
            model.f_102811_.f_104203_ = model.f_102808_.f_104203_ - (float) Math.PI / 2F;
            model.f_102812_.f_104203_ = model.f_102808_.f_104203_ - (float) Math.PI / 2F;
        } else if (pose == HumanoidModel.ArmPose.CROSSBOW_HOLD) {
            AnimationUtils.m_102097_(model.f_102811_, model.f_102812_, model.f_102808_, right);
        } else if (pose == HumanoidModel.ArmPose.CROSSBOW_CHARGE) {
            AnimationUtils.m_102086_(model.f_102811_, model.f_102812_, player, right);
        } else if (pose == HumanoidModel.ArmPose.SPYGLASS) {
            arm.f_104203_ = Mth.m_14036_(model.f_102808_.f_104203_ - 1.9198622F - (player.m_6047_() ? 0.2617994F : 0F),
                -2.4F, 3.3F);
            arm.f_104204_ = model.f_102808_.f_104204_ + (right ? -0.2617994F : 0.2617994F);
        } else if (pose == HumanoidModel.ArmPose.TOOT_HORN) {
            arm.f_104203_ = Mth.m_14036_(model.f_102808_.f_104203_, -1.2F, 1.2F) - 1.4835298F;
            arm.f_104204_ = model.f_102808_.f_104204_ + (right ? -0.5235988F : 0.5235988F);
        } else if (pose != TABLET) {
            applyCustomPose(pose, model, player, right ? HumanoidArm.RIGHT : HumanoidArm.LEFT);
        }
    }

    private static void applyCustomPose(HumanoidModel.ArmPose pose,
                                        HumanoidModel<?> model,
                                        LivingEntity player,
                                        HumanoidArm arm) {
        pose.applyTransform(model, player, arm);
    }

    /**
     * Animation state for one entity id. Open/close progress moves linearly from 'from' toward the
     * target, starting at startedAt. A press begins at buttonAt, which may be in the future, and
     * the screen switches to targetScreenOn at the contact point.
     */
    private static final class State {
        private AbstractClientPlayer player;
        private boolean open;
        private boolean screenOn;
        private boolean targetScreenOn;
        private float from;
        private long startedAt;
        private long updatedAt;
        private long buttonAt;

        private float progress(long now) {
            var target = open ? 1F : 0F;
            var duration = open ? OPEN_NANOS : CLOSE_NANOS;
            // Before startedAt the elapsed time clamps to zero, so a delayed close holds at
            // 'from'. For example, closing from 1, after 90 ms progress is 1 − 90/180 = 0.5.
            var elapsed = (float) Math.max(0L, now - startedAt) / duration;
            return open ? Math.min(target, from + elapsed) : Math.max(target, from - elapsed);
        }

        private void setOpen(boolean value, long now) {
            if (value == open) return;
            from = progress(now);
            // A close that arrives while a press is pending or running waits until that press's
            // 400 ms window ends, so the tap finishes before the tablet drops.
            startedAt = !value && buttonAt != 0L && now - buttonAt < BUTTON_NANOS
                ? Math.max(now, buttonAt + BUTTON_NANOS) : now;
            open = value;
        }

        private void resetScreen() {
            screenOn = false;
            targetScreenOn = false;
            buttonAt = 0L;
        }

        private void press(boolean target, long now) {
            screenOn = screenOn(now);
            targetScreenOn = target;
            // The press waits until linear progress would reach 0.82 at the opening rate; from
            // fully closed that is 0.82 × 250 ms = 205 ms. An already raised tablet presses at
            // once.
            var remainingRise = Math.max(0F, 0.82F - progress(now));
            buttonAt = now + (long) (2.5E8F * remainingRise);
        }

        private boolean screenOn(long now) {
            // Before the press starts and for 220 ms after, the screen keeps its previous value;
            // after that it shows the target.
            return buttonAt == 0L || now - buttonAt < BUTTON_CONTACT_NANOS ? screenOn : targetScreenOn;
        }

        private float buttonAmount(long now) {
            if (buttonAt == 0L || now < buttonAt) return 0F;
            // Rises to 1 at contact (220/400 = 0.55 of the press), falls back to 0 at 400 ms, and
            // is eased with smoothstep; at 110 ms, wave 0.5 gives 0.5.
            var amount = (now - buttonAt) / (float) BUTTON_NANOS;
            if (amount >= 1F) return 0F;
            var contact = BUTTON_CONTACT_NANOS / (float) BUTTON_NANOS;
            var wave = amount < contact ? amount / contact : (1F - amount) / (1F - contact);
            return wave * wave * (3F - 2F * wave);
        }
    }

    /**
     * A stack of frames in use for one model, plus a free list of recycled frames, so renders
     * reuse frames instead of allocating.
     */
    private static final class RenderState {
        private Frame active;
        private Frame free;

        private Frame acquire() {
            var frame = free;
            if (frame == null) frame = new Frame();
            else free = frame.previous;
            frame.previous = active;
            return active = frame;
        }

        private void release() {
            var frame = active;
            active = frame.previous;
            // Clearing the player makes a late poseArms call on this recycled frame miss its
            // player check.
            frame.player = null;
            frame.previous = free;
            free = frame;
        }
    }

    private static final class Frame {
        private AbstractClientPlayer player;
        /**
         * Arm poses the model held before TABLET replaced them; replayed in poseArms and restored
         * after rendering.
         */
        private HumanoidModel.ArmPose left;
        private HumanoidModel.ArmPose right;
        /**
         * Eased open progress and button amount, both sampled once in beforeRender, so both arms
         * use the same values.
         */
        private float amount;
        private float press;
        private final Vector3f holdingRightHand = new Vector3f();
        /**
         * Set once poseArms has run for this frame; stops a second arm call from repeating the
         * work.
         */
        private boolean applied;
        /**
         * Link to the frame below on the active stack, or to the next frame on the free list.
         */
        private Frame previous;
    }
}
