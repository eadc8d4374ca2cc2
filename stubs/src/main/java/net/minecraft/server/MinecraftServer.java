// Stand-in for Minecraft MinecraftServer: only what Utopia calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dedicated server over one world folder: a level per dimension, a player list and a main-thread task queue.
 * The launcher builds it with the world folder and calls {@link #tick()} for each server tick.
 */
public class MinecraftServer implements Executor, CommandSource {
    public static final Logger LOG = LoggerFactory.getLogger("Server");
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private float averageTickMs;
    private boolean running = true;
    private Commands commands;
    /** Told at the start (true) and end (false) of each tick; the launcher fires the server tick events here. */
    public BiConsumer<MinecraftServer, Boolean> tickEvents = (s, start) -> { };
    /** Told before (true) and after (false) each level ticks. */
    public BiConsumer<ServerLevel, Boolean> levelTickEvents = (l, start) -> { };
    /** Told before (true) and after (false) each player ticks. */
    public BiConsumer<ServerPlayer, Boolean> playerTickEvents = (p, start) -> { };
    private final RecipeManager recipes = new RecipeManager();

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        // Only the three vanilla dimensions exist in this stub; the game makes a level for each
        // dimension in the world settings, modded ones included.
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
        this.playerList = new PlayerList(this);
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.m_78187_()).normalize(); }
    public Path worldDir() { return worldDir; }

    /** Runs the task now when called on the server thread, otherwise queues it for the next tick. */
    @Override public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run(); else tasks.add(task);
    }

    /** tell: always queues the task for the next tick. */
    public void m_6937_(Runnable task) { tasks.add(task); }

    /** True when tasks wait for the server thread (the launcher runs them between lines). */
    public boolean hasQueuedTasks() { return !tasks.isEmpty(); }

    /** Runs queued tasks until the queue is empty. */
    public void runAllTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    /** One server tick, called by the launcher on the server thread: queued tasks, then the levels (time, entities, players), then departed players go. */
    public void tick() {
        long t0 = System.nanoTime();
        serverThread = Thread.currentThread();
        tickCount++;
        runAllTasks();
        tickEvents.accept(this, true);
        for (ServerLevel l : levels.values()) {
            levelTickEvents.accept(l, true);
            l.tick();
            levelTickEvents.accept(l, false);
        }
        playerList.removeDisconnected();
        tickEvents.accept(this, false);
        averageTickMs = averageTickMs * 0.8F + (System.nanoTime() - t0) / 1.0E6F * 0.2F;
    }

    public boolean isRunning() { return running; }

    /** halt: asks the server to stop; the launcher then runs the shutdown. */
    public void m_7570_(boolean waitForServer) { running = false; }

    /** saveEverything */
    public boolean m_195514_(boolean suppressLog, boolean flush, boolean forced) {
        // Only the levels' saved data is written here, the three flags are ignored and the result
        // is always true; the game's saveEverything also saves the players and chunks.
        for (ServerLevel l : levels.values()) l.save();
        return true;
    }

    /** getCommands: built (firing RegisterCommandsEvent) when first asked for */
    public Commands m_129892_() {
        if (commands == null) commands = new Commands();
        return commands;
    }

    /** createCommandSourceStack: the console, at permission level 4 */
    public CommandSourceStack m_129893_() {
        ServerLevel o = m_129783_();
        return new CommandSourceStack(this, Vec3.m_82512_(o.m_220360_()), Vec2.f_82462_, o, 4, "Server", Component.m_237113_("Server"), this, null);
    }

    /** sendSystemMessage: the console logs it */
    @Override public void m_213846_(Component message) { LOG.info(message.getString()); }

    /** getRecipeManager */
    public RecipeManager m_129894_() { return recipes; }
    /** registryAccess: the built-in registries */
    public RegistryAccess m_206579_() { return RegistryAccess.BUILTIN; }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }
    /** getPlayerCount */
    public int m_7416_() { return playerList.m_11309_(); }
    /** getProfileCache */
    public GameProfileCache m_129927_() { return profileCache; }
    /** getProfilePermissions: the op level, 0 for others */
    public int m_129944_(GameProfile profile) { return playerList.permissionLevel(profile); }
    /** isDedicatedServer */
    public boolean m_6982_() { return true; }
    /** usesAuthentication: offline, names map to offline uuids */
    public boolean m_129797_() { return false; }

    /** overworld */
    public ServerLevel m_129783_() { return levels.values().iterator().next(); }
    /** getLevel */
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    /** levelKeys */
    public Set<ResourceKey<Level>> m_129784_() { return levels.keySet(); }

    /** getTickCount */
    public int m_129921_() { return tickCount; }
    /** getAverageTickTime, in milliseconds */
    public float m_129903_() { return averageTickMs; }
}
