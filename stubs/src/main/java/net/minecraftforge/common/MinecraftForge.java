// Stand-in for Forge MinecraftForge: only what Utopia calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game event bus: ticks, players, blocks, server lifecycle, commands, chat. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
