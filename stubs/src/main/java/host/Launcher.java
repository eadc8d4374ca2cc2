// Console launcher (host, not a stand-in): loads the mod, runs one dedicated server and one local client, reads console lines (HOST.md).
package host;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.permission.PermissionAPI;

import org.popcraft.chunky.Chunky;
import org.popcraft.chunky.ChunkyProvider;

/**
 * {@code java host.Launcher <world folder> [command file]}: loads the mods found on the class path (once per JVM),
 * starts a dedicated server on the world folder, then runs one console line at a time (from the file, else stdin)
 * and prints what each player received, the client's toasts and screen changes; the log goes to stdout too.
 */
public final class Launcher {
    private static boolean loaded;

    final MinecraftServer server;
    final Minecraft mc;
    final World world;
    final Screens screens;
    private final List<ServerPlayer> seen = new ArrayList<>();
    private final Map<ServerPlayer, Integer> printed = new IdentityHashMap<>();
    /** The client's action bar line last printed. */
    private Component bar;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java host.Launcher <world folder> [command file]");
            System.exit(2);
        }
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        try (BufferedReader in = args.length > 1 ? Files.newBufferedReader(Path.of(args[1]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            run(Path.of(args[0]), in, args.length > 1 || System.console() == null);
        }
        System.exit(0);
    }

    /** Starts the server on the world, runs every line until stop (or the end of input), then stops it. */
    public static void run(Path worldDir, BufferedReader in, boolean echo) throws IOException {
        Launcher l = new Launcher(worldDir.toAbsolutePath().normalize());
        try {
            for (String line; l.server.isRunning() && (line = in.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (echo) System.out.println("> " + line);
                if (line.equals("stop")) break;
                try {
                    l.line(line);
                    l.settle();
                } catch (Usage | IndexOutOfBoundsException | NumberFormatException e) {
                    System.out.println("! " + (e instanceof Usage ? e.getMessage() : "bad line (" + e.getMessage() + ")"));
                } catch (RuntimeException e) {
                    MinecraftServer.LOG.error("! {}", line, e);
                }
                l.print();
            }
        } finally {
            l.stop();
        }
    }

    private Launcher(Path worldDir) {
        FMLPaths.loadAbsolutePaths(worldDir.getParent() == null ? worldDir : worldDir.getParent());
        mc = Minecraft.m_91087_();
        loadMods();
        server = new MinecraftServer(worldDir);
        world = new World(this);
        mc.m_91152_(null); // the client starts on the title screen
        screens = new Screens(this);
        server.tickEvents = (s, start) -> post(new TickEvent.ServerTickEvent(phase(start), s));
        server.levelTickEvents = (lv, start) -> post(new TickEvent.LevelTickEvent(phase(start), lv));
        server.playerTickEvents = (p, start) -> post(new TickEvent.PlayerTickEvent(phase(start), p));
        server.m_6846_().onJoin = p -> {
            if (p.m_36316_().getName().equalsIgnoreCase(screens.waiting)) {
                screens.waiting = null;
                mc.connect(p);
            }
            post(new PlayerEvent.PlayerLoggedInEvent(p));
            // Everyone in a level tracks everyone else there: the newcomer and the others start tracking each other.
            for (ServerPlayer o : server.m_6846_().m_11314_()) {
                if (o == p || o.m_9236_() != p.m_9236_()) continue;
                // Pairs are posted whatever their distance, whereas Forge posts StartTracking only
                // when one player comes within the other's tracking range.
                post(new PlayerEvent.StartTracking(p, o));
                post(new PlayerEvent.StartTracking(o, p));
            }
        };
        server.m_6846_().onLeave = p -> post(new PlayerEvent.PlayerLoggedOutEvent(p));
        List<String> worlds = new ArrayList<>();
        for (ResourceKey<Level> k : server.m_129784_()) worlds.add(k.m_135782_().toString());
        ChunkyProvider.register(new Chunky(worlds));
        ModLoader.loadServerConfigs(worldDir);
        // Level load events go out before ServerAboutToStartEvent here, while Forge's dedicated
        // server loads its levels after that event.
        for (ServerLevel lv : server.m_129785_()) post(new LevelEvent.Load(lv));
        post(new ServerAboutToStartEvent(server));
        server.m_129892_();
        PermissionAPI.initializePermissionAPI();
        post(new ServerStartingEvent(server));
        post(new ServerStartedEvent(server));
        settle();
        print();
    }

    /** Every mod whose META-INF/mods.toml is on the class path, built once: the FML part, then the client's registrations. */
    private static synchronized void loadMods() {
        if (loaded) return;
        loaded = true;
        // Forge's hook in the game's game mode change.
        ServerPlayer.gameModeCheck = (p, to) -> post(new PlayerEvent.PlayerChangeGameModeEvent(p, p.f_8941_.m_9290_(), to)) ? null : to;
        ClassLoader cl = Launcher.class.getClassLoader();
        try {
            // The other mods the host runs as stand-ins: their plugins load with each mod below, Chunky runs with the server.
            Path standIns = Path.of(Chunky.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (String id : List.of("chunky", "jade", "journeymap")) ModList.get().add(IModInfo.of(id, id.equals("chunky") ? Chunky.VERSION : "0.0NONE", standIns));
            for (URL url : Collections.list(cl.getResources("META-INF/mods.toml"))) {
                String s = url.toString();
                Path root = s.startsWith("jar:") ? Path.of(URI.create(s.substring(4, s.indexOf("!/"))))
                        : Path.of(url.toURI()).getParent().getParent();
                ModContainer c = ModLoader.loadMod(root, cl);
                IEventBus bus = c.getEventBus();
                bus.post(new RegisterKeyMappingsEvent(Minecraft.m_91087_().f_91066_));
                bus.post(new RegisterGuiOverlaysEvent(c.getModId()));
                bus.post(new EntityRenderersEvent.RegisterRenderers());
                bus.post(new EntityRenderersEvent.AddLayers());
                List<Class<?>> classes = ModLoader.scan(root, cl);
                snownee.jade.impl.WailaClientRegistration.loadPlugins(classes);
                journeymap.client.ClientAPI.loadPlugins(classes);
            }
        } catch (IOException | ReflectiveOperationException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot load the mods", e);
        }
    }

    /** A console line that cannot run as written. */
    static final class Usage extends RuntimeException {
        Usage(String message) { super(message, null, false, false); }
    }

    static boolean post(Event e) { return MinecraftForge.EVENT_BUS.post(e); }

    private static TickEvent.Phase phase(boolean start) { return start ? TickEvent.Phase.START : TickEvent.Phase.END; }

    ServerPlayer player(String name) {
        ServerPlayer p = server.m_6846_().getPlayerByName(name);
        if (p == null) throw new Usage("no player " + name + " online");
        return p;
    }

    /** Runs one console line. */
    void line(String line) {
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).strip();
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "leave" -> leave(player(w[1]));
            case "op" -> server.m_6846_().op(profile(w[1]), 4);
            case "deop" -> server.m_6846_().deop(profile(w[1]));
            case "console" -> server.m_129892_().m_230957_(server.m_129893_(), rest);
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "sleep" -> LockSupport.parkNanos(Long.parseLong(w[1]) * 1_000_000L);
            case "map" -> journeymap.client.ClientAPI.INSTANCE.markers().forEach(m -> System.out.println("[map] " + m));
            case "time" -> { for (ServerLevel lv : server.m_129785_()) lv.setDayTime(Long.parseLong(w[1])); }
            case "tp", "give", "hold", "place", "break", "use", "attack", "hurt", "respawn", "gamemode", "drop" -> world.line(w);
            case "client", "key", "screen", "click", "rclick", "type", "press", "slot", "clickat", "hover", "drag", "scroll", "look" -> screens.line(w[0], rest);
            default -> {
                ServerPlayer p = player(w[0]);
                if (rest.startsWith("/")) server.m_129892_().m_230957_(p.m_20203_(), rest);
                else if (w.length > 1 && w[1].equals("say")) say(p, rest.substring(3).strip());
                else if (w.length > 1 && w[1].equals("chatclick")) chatClick(p, rest.substring(9).strip());
                else throw new Usage("unknown line: " + line);
            }
        }
    }

    /** The offline-mode profile a name logs in with. */
    private static GameProfile profile(String name) {
        return new GameProfile(UUIDUtil.m_235879_(name), name);
    }

    private void join(String name, boolean op) {
        PlayerList list = server.m_6846_();
        if (list.getPlayerByName(name) != null) throw new Usage(name + " is already online");
        GameProfile profile = profile(name);
        if (op) list.op(profile, 4);
        Component refused = list.canPlayerLogin(profile);
        Connection link = new Connection();
        if (refused == null && !NetworkRegistry.login(link, false)) refused = link.getDisconnectedReason();
        if (refused != null) {
            System.out.println("[" + name + "] disconnect: " + refused.getString());
            // The local client that tried to connect shows the reason on its disconnect screen.
            if (name.equalsIgnoreCase(screens.waiting)) {
                screens.waiting = null;
                mc.disconnect(refused);
            }
            return;
        }
        ServerPlayer p = list.placeNewPlayer(link, profile);
        seen.add(p);
    }

    private void leave(ServerPlayer p) {
        if (mc.f_91074_ != null && NetworkRegistry.localPlayer.get() == p) mc.disconnect(null);
        p.f_8906_.f_9742_.m_129507_(Component.m_237113_("Disconnected"));
        server.m_6846_().remove(p);
    }

    private void say(ServerPlayer p, String text) {
        ServerChatEvent e = new ServerChatEvent(p, text, Component.m_237113_(text));
        if (!post(e))
            server.m_6846_().m_240416_(Component.m_237113_("<" + p.m_36316_().getName() + "> ").m_7220_(e.getMessage()), false);
    }

    /** The player clicks the newest chat text that contains the label and runs a command: the command goes to the server as typed. */
    private void chatClick(ServerPlayer p, String label) {
        for (int i = p.received.size() - 1; i >= 0; i--) {
            String cmd = clickIn(p.received.get(i).text(), label);
            if (cmd != null) {
                server.m_129892_().m_230957_(p.m_20203_(), cmd);
                return;
            }
        }
        throw new Usage("no chat button " + label);
    }

    /** The command of the first part of the text (itself, its arguments, its siblings) that runs one and reads the label. */
    private static String clickIn(Component c, String label) {
        ClickEvent e = c.m_7383_().clickEvent();
        if (e != null && e.action() == ClickEvent.Action.RUN_COMMAND && c.getString().contains(label)) return e.value();
        List<Component> parts = new ArrayList<>();
        if (c.m_214077_() instanceof TranslatableContents t)
            for (Object a : t.m_237523_()) if (a instanceof Component ac) parts.add(ac);
        parts.addAll(c.m_7360_());
        for (Component part : parts) {
            String cmd = clickIn(part, label);
            if (cmd != null) return cmd;
        }
        return null;
    }

    /** n server ticks, each followed by the Chunky tasks, a client tick and a frame; each moves the game clock 50 ms on. */
    void tick(int n) {
        for (int i = 0; i < n && server.isRunning(); i++) {
            net.minecraft.Util.aheadMs += 50;
            server.tick();
            ChunkyProvider.tick();
            mc.tick();
            mc.render();
            settle(3, 200_000L);
        }
    }

    /**
     * Waits, running the server's and the client's queued tasks, until no other thread is working: background
     * work (database, HTTP) finishes and its hand-backs to the main thread run before the next line. The checks are
     * 10 ms apart: a woken worker on a loaded machine may wait that long for a core before it shows as running.
     */
    void settle() { settle(5, 10_000_000L); }

    /** Done after {@code polls} checks in a row, {@code pause} ns apart, find no task run and no other thread working. */
    private void settle(int polls, long pause) {
        long end = System.nanoTime() + 20_000_000_000L;
        for (int idle = 0; idle < polls && System.nanoTime() < end; ) {
            boolean ran = server.hasQueuedTasks() | mc.runQueuedTasks();
            server.runAllTasks();
            idle = ran || othersBusy() ? 0 : idle + 1;
            LockSupport.parkNanos(pause);
        }
    }

    /** A thread other than this one running Java (or a library's native) code, not parked, sleeping or in a JDK wait. */
    private static boolean othersBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            StackTraceElement[] st = e.getValue();
            if (t == Thread.currentThread() || t.getState() != Thread.State.RUNNABLE || st.length == 0) continue;
            String c = st[0].getClassName();
            // A thread just unparked still shows its park frame until it runs: that one is waking, not idle.
            if (!(st[0].isNativeMethod() && (c.startsWith("java.") || c.startsWith("sun.") || c.startsWith("jdk.")))
                    || st[0].getMethodName().equals("park")) return true;
        }
        return false;
    }

    /** Prints what reached each player since the last print, the client's own chat and action bar lines, new toasts and a changed screen. */
    void print() {
        for (ServerPlayer p : seen) {
            List<ServerPlayer.Received> got = p.received;
            int from = printed.getOrDefault(p, 0);
            for (int i = from; i < got.size(); i++)
                System.out.println("[" + p.m_36316_().getName() + "] " + got.get(i).kind() + ": " + got.get(i).text().getString().replace("\n", "\n    "));
            printed.put(p, got.size());
        }
        for (Component c : mc.f_91065_.m_93076_().takeNew()) System.out.println("[client] chat: " + c.getString());
        if (mc.f_91065_.overlayMessage() != bar && (bar = mc.f_91065_.overlayMessage()) != null)
            System.out.println("[client] actionbar: " + bar.getString());
        for (Toast t : mc.m_91300_().takeNew()) System.out.println("[client] toast: " + screens.toastText(t));
        screens.printIfChanged();
    }

    private void stop() {
        post(new ServerStoppingEvent(server));
        if (mc.f_91074_ != null) mc.disconnect(null);
        for (ServerPlayer p : List.copyOf(server.m_6846_().m_11314_())) leave(p);
        settle();
        server.m_195514_(true, true, true);
        for (ServerLevel lv : server.m_129785_()) post(new LevelEvent.Unload(lv));
        post(new ServerStoppedEvent(server));
        ChunkyProvider.unregister();
        settle();
        print();
        server.m_7570_(false);
    }
}
