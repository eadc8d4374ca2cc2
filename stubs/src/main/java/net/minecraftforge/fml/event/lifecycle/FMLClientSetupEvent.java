// Stand-in for Forge FMLClientSetupEvent: only what Utopia calls.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {}
