// Stand-in for Forge InputEvent: only what Utopia calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    /** The attack (0), use (1) or pick-block (2) mapping fired in game; canceling stops the action. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        /**
         * Only the button index is kept; Forge's event also carries the key mapping and the hand.
         */
        private final int button;
        private boolean swing = true;

        public InteractionKeyMappingTriggered(int button) { this.button = button; }

        public boolean isUseItem() { return button == 1; }
        public boolean shouldSwingHand() { return swing; }
        public void setSwingHand(boolean swing) { this.swing = swing; }
    }
}
