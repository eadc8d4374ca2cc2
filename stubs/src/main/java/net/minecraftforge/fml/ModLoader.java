// Stand-in for Forge ModLoader: only what Utopia calls.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The launcher's FML part: load(...) builds a mod the way Forge would (construct the @Mod class,
 * register its @Mod.EventBusSubscriber classes on the bus they name - client ones too, both sides share
 * the JVM -, post RegisterEvent per registry, read the common/client configs, common then client setup);
 * loadServerConfigs(world) reads &lt;world&gt;/serverconfig/&lt;modid&gt;-server.toml when a world starts.
 */
public final class ModLoader {
    private ModLoader() {}

    /** The class names under a classes folder or inside a jar, loaded without initialising them; unloadable ones are skipped. */
    public static List<Class<?>> scan(Path root, ClassLoader loader) {
        List<Class<?>> out = new ArrayList<>();
        try (FileSystem fs = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root)) {
            Path base = fs == null ? root : fs.getPath("/");
            try (Stream<Path> files = Files.walk(base)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    String rel = base.relativize(p).toString().replace('\\', '/');
                    if (!rel.endsWith(".class") || rel.endsWith("module-info.class") || rel.endsWith("package-info.class")) continue;
                    try {
                        out.add(Class.forName(rel.substring(0, rel.length() - 6).replace('/', '.'), false, loader));
                    } catch (ClassNotFoundException | LinkageError skipped) {
                        // classes tied to absent optional libraries
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /** Loads the mod whose classes and META-INF/mods.toml (first modId/version lines) sit under root (a folder or a jar). */
    public static ModContainer loadMod(Path root, ClassLoader loader) {
        String id = null, version = "0";
        try (FileSystem fs = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root)) {
            for (String line : Files.readAllLines((fs == null ? root : fs.getPath("/")).resolve("META-INF/mods.toml"))) {
                String[] kv = line.split("=", 2);
                if (kv.length < 2) continue;
                String v = kv[1].strip().replace("\"", "");
                // Only the first modId and a later version line count, while Forge parses the TOML
                // and reads every [[mods]] entry.
                if (id == null && kv[0].strip().equals("modId")) id = v;
                else if (id != null && version.equals("0") && kv[0].strip().equals("version")) version = v;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return load(IModInfo.of(id, version, root), scan(root, loader));
    }

    public static ModContainer load(IModInfo info, Collection<Class<?>> classes) {
        String id = info.getModId();
        ModContainer c = ModList.get().add(info);
        ModLoadingContext.get().setActiveContainer(c);
        for (Class<?> k : classes) {
            Mod m = k.getAnnotation(Mod.class);
            if (m != null && m.value().equals(id)) c.mod = construct(k);
        }
        for (Class<?> k : classes) {
            Mod.EventBusSubscriber s = k.getAnnotation(Mod.EventBusSubscriber.class);
            // The subscriber's value() sides are never read here, while Forge skips subscribers
            // not meant for the current dist.
            if (s == null || !(s.modid().isEmpty() || s.modid().equals(id))) continue;
            (s.bus() == Mod.EventBusSubscriber.Bus.MOD ? c.getEventBus() : MinecraftForge.EVENT_BUS).register(k);
        }
        IEventBus bus = c.getEventBus();
        // Forge posts each registry's event to every mod before the next registry, while here one
        // mod gets all registries before the next mod loads.
        for (var key : DeferredRegister.registrationOrder()) bus.post(new RegisterEvent(key));
        for (ModConfig cfg : c.getConfigs().values())
            if (cfg.getType() != ModConfig.Type.SERVER) loadConfig(c, cfg, FMLPaths.CONFIGDIR.get());
        setup(bus, new FMLCommonSetupEvent());
        // Forge posts FMLClientSetupEvent only on a physical client, but here it always follows
        // common setup.
        setup(bus, new FMLClientSetupEvent());
        return c;
    }

    /** Reads (or writes with defaults) every loaded mod's SERVER config under &lt;world&gt;/serverconfig. */
    public static void loadServerConfigs(Path worldDir) {
        for (IModInfo info : ModList.get().getMods()) {
            ModContainer c = ModList.get().getModContainerById(info.getModId()).orElseThrow();
            ModConfig cfg = c.getConfigs().get(ModConfig.Type.SERVER);
            if (cfg != null) loadConfig(c, cfg, worldDir.resolve("serverconfig"));
        }
    }

    private static void loadConfig(ModContainer c, ModConfig cfg, Path dir) {
        cfg.getSpec().load(dir.resolve(cfg.getFileName()));
        c.getEventBus().post(new ModConfigEvent.Loading(cfg));
    }

    private static void setup(IEventBus bus, ParallelDispatchEvent e) {
        bus.post(e);
        e.runQueuedWork();
    }

    private static Object construct(Class<?> k) {
        try {
            return k.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct @Mod class " + k.getName(), e);
        }
    }
}
