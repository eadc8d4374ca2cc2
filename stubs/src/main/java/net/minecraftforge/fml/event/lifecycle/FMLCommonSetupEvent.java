// Stand-in for Forge FMLCommonSetupEvent: only what Utopia calls.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {}
