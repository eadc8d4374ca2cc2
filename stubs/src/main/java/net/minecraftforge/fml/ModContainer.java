// Stand-in for Forge ModContainer: only what Utopia calls.
package net.minecraftforge.fml;

import java.util.EnumMap;
import java.util.Map;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.forgespi.language.IModInfo;

/** One loaded mod: its info, its own mod event bus, its registered configs and its @Mod instance. */
public class ModContainer {
    private final IModInfo info;
    private final IEventBus bus = BusBuilder.builder().build();
    final Map<ModConfig.Type, ModConfig> configs = new EnumMap<>(ModConfig.Type.class);
    Object mod;

    public ModContainer(IModInfo info) { this.info = info; }

    public String getModId() { return info.getModId(); }

    public IModInfo getModInfo() { return info; }

    public IEventBus getEventBus() { return bus; }

    public Object getMod() { return mod; }

    public void addConfig(ModConfig config) { configs.put(config.getType(), config); }

    public Map<ModConfig.Type, ModConfig> getConfigs() { return configs; }
}
