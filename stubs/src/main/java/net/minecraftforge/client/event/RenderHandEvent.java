// Stand-in for Forge RenderHandEvent: only what Utopia calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Fired before a first-person hand is drawn; canceling hides it. */
@Cancelable
public class RenderHandEvent extends Event {
}
