// Stand-in for Forge InputEvent: only what Utopia calls.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    /** A raw key action (GLFW press 1, release 0) while in game or in a screen. */
    public static class Key extends InputEvent {
        private final int key, scanCode, action, modifiers;

        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getKey() { return key; }
        public int getScanCode() { return scanCode; }
        public int getAction() { return action; }
        public int getModifiers() { return modifiers; }
    }

    /** The attack, use or pick-block mapping fired in game; canceling stops the action. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final int button;
        private final KeyMapping mapping;
        private final InteractionHand hand;
        private boolean swing = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping mapping, InteractionHand hand) {
            this.button = button;
            this.mapping = mapping;
            this.hand = hand;
        }

        public boolean isAttack() { return button == 0; }
        public boolean isUseItem() { return button == 1; }
        public boolean isPickBlock() { return button == 2; }
        public KeyMapping getKeyMapping() { return mapping; }
        public InteractionHand getHand() { return hand; }
        public boolean shouldSwingHand() { return swing; }
        public void setSwingHand(boolean swing) { this.swing = swing; }
    }
}
