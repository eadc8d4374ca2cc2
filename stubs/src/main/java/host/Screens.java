// Console launcher (host, not a stand-in): the local client's lines - keys, the open screen, clicks and typing.
package host;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;

/** client, key, screen, click, rclick, clickat, hover, scroll, look (Jade), type, press, slot; and what the client shows (screen changes, toasts). */
final class Screens {
    private final Launcher l;
    private final Minecraft mc;
    private Screen shown;
    /** The name whose client connects when that player joins (client given before join). */
    String waiting;

    Screens(Launcher l) {
        this.l = l;
        this.mc = l.mc;
        this.shown = mc.f_91080_;
    }

    void line(String cmd, String arg) {
        switch (cmd) {
            case "client" -> client(arg);
            case "key" -> key(arg.split("\\s+"));
            case "screen" -> print();
            case "click", "rclick" -> click(arg, cmd.equals("click") ? 0 : 1);
            case "type" -> arg.chars().forEach(c -> mc.typeChar((char) c));
            case "press" -> press(arg);
            case "slot" -> slot(arg.split("\\s+"));
            case "clickat" -> clickAt(arg.split("\\s+"));
            case "look" -> look(arg.split("\\s+"));
            case "scroll" -> { String[] a = arg.split("\\s+"); mc.mouseScroll(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2])); frame(); }
            case "drag" -> drag(arg.split("\\s+"));
            case "hover" -> { String[] a = arg.split("\\s+"); mc.mouseMove(Double.parseDouble(a[0]), Double.parseDouble(a[1])); frame(); }
            default -> throw new Launcher.Usage(cmd);
        }
    }

    /** Plays the named player now, or as they join (then their client gets everything from the login on). */
    private void client(String name) {
        if (l.server.m_6846_().getPlayerByName(name) != null) mc.connect(l.player(name));
        else {
            waiting = name;
            System.out.println("[client] connects as " + name + " when they join");
        }
    }

    /** key &lt;mapping&gt; presses it once; key &lt;mapping&gt; hold / release keeps its key down / lets go. */
    private void key(String[] a) {
        KeyMapping m = KeyMapping.byName(a[0]);
        if (m == null) throw new Launcher.Usage("no key mapping " + a[0]);
        if (a.length == 1) mc.pressMapping(m);
        else if (a[1].equals("hold")) mc.keyPress(m.getKey().value());
        else if (a[1].equals("release")) mc.keyRelease(m.getKey().value());
        else throw new Launcher.Usage("key <mapping> [hold|release]");
        frame();
    }

    /** After a key: a client tick (key mappings are read there) and a frame. */
    private void frame() {
        mc.tick();
        mc.render();
    }

    /** Clicks a widget; failing that, the middle of a text drawn on the window (a card, a list row), exact then contained. */
    private void click(String arg, int button) {
        if (arg.matches("\\d+") || mc.widgets().stream().anyMatch(w -> w instanceof AbstractWidget a && a.m_6035_().getString().contains(arg))) {
            mc.clickWidget(widget(arg), button);
            return;
        }
        List<GuiGraphics.Drawn> drawn = mc.render().drawn();
        for (boolean exact : new boolean[]{true, false})
            for (GuiGraphics.Drawn d : drawn)
                if (d.kind().equals("text") && (exact ? d.text().equals(arg) : d.text().contains(arg))) {
                    double x = (d.x() + d.x2()) / 2.0, y = (d.y() + d.y2()) / 2.0;
                    mc.mouseClick(x, y, button);
                    mc.mouseRelease(x, y, button);
                    return;
                }
        throw new Launcher.Usage("no widget or text " + arg);
    }

    /** A widget by its index in the screen's list, else by its label (exact, then contained). */
    private GuiEventListener widget(String arg) {
        List<GuiEventListener> ws = mc.widgets();
        if (arg.matches("\\d+")) return ws.get(Integer.parseInt(arg));
        for (boolean exact : new boolean[]{true, false})
            for (GuiEventListener w : ws)
                if (w instanceof AbstractWidget a && (exact ? a.m_6035_().getString().equals(arg) : a.m_6035_().getString().contains(arg))) return w;
        throw new Launcher.Usage("no widget " + arg);
    }

    /** look &lt;x&gt; &lt;y&gt; &lt;z&gt;: the client looks at that block, then at each entity standing in it; prints what Jade shows for them. */
    private void look(String[] a) {
        if (mc.f_91073_ == null) throw new Launcher.Usage("no client in a world");
        net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
        var jade = snownee.jade.impl.WailaClientRegistration.INSTANCE;
        System.out.println("[jade] " + mc.f_91073_.m_8055_(pos) + ": " + jade.tooltip(mc.f_91073_, pos).stream().map(net.minecraft.network.chat.Component::getString).toList());
        for (net.minecraft.world.entity.Entity e : mc.f_91073_.serverLevel().entities())
            if (e.m_20183_().equals(pos)) System.out.println("[jade] " + e + ": " + jade.tooltip(e).stream().map(net.minecraft.network.chat.Component::getString).toList());
    }

    /** clickat &lt;x&gt; &lt;y&gt; [right]: a press and release at that point of the window (rows and cells that are no widget). */
    /** drag x1 y1 x2 y2: the left button pressed at the first point, moved to the second and released there. */
    private void drag(String[] a) {
        double x1 = Double.parseDouble(a[0]), y1 = Double.parseDouble(a[1]), x2 = Double.parseDouble(a[2]), y2 = Double.parseDouble(a[3]);
        mc.render();
        mc.mouseClick(x1, y1, 0);
        mc.mouseDrag(x2, y2, 0, x2 - x1, y2 - y1);
        mc.mouseRelease(x2, y2, 0);
        frame();
    }

    private void clickAt(String[] a) {
        double x = Double.parseDouble(a[0]), y = Double.parseDouble(a[1]);
        int button = a.length > 2 && a[2].equals("right") ? 1 : 0;
        mc.render();
        mc.mouseClick(x, y, button);
        mc.mouseRelease(x, y, button);
    }

    /** slot &lt;index&gt; [right|shift]: a click on a slot of the open container screen, done on the server's menu as the game sends it. */
    private void slot(String[] a) {
        ServerPlayer p = NetworkRegistry.localPlayer.get();
        if (p == null || !(mc.f_91080_ instanceof AbstractContainerScreen)) throw new Launcher.Usage("no container screen open");
        String how = a.length > 1 ? a[1] : "";
        p.f_36096_.clicked(Integer.parseInt(a[0]), how.equals("right") ? 1 : 0, how.equals("shift"), p);
    }

    /** A key by name (ENTER, ESCAPE, A, F3, ...) or a key mapping, with held modifiers joined by '+' (SHIFT+V); then a client tick and a frame. */
    private void press(String arg) {
        // A key mapping as the last part (CTRL+SHIFT+key.use) is pressed, and the client ticks, while the others are held.
        KeyMapping last = KeyMapping.byName(arg.substring(arg.lastIndexOf('+') + 1));
        String[] keys = arg.toUpperCase(java.util.Locale.ROOT).split("\\+");
        for (int i = 0; i < keys.length - 1; i++) mc.keyPress(code(keys[i]));
        if (last != null) {
            mc.pressMapping(last);
            frame();
        } else mc.tapKey(code(keys[keys.length - 1]));
        for (int i = keys.length - 2; i >= 0; i--) mc.keyRelease(code(keys[i]));
        if (last == null) frame();
    }

    /** GLFW key codes. */
    private static int code(String k) {
        if (k.length() == 1 && (Character.isLetterOrDigit(k.charAt(0)) && k.charAt(0) < 128)) return k.charAt(0);
        if (k.matches("F\\d{1,2}")) return 289 + Integer.parseInt(k.substring(1));
        return switch (k) {
            case "SPACE" -> 32;
            case "ESCAPE", "ESC" -> 256;
            case "ENTER" -> 257;
            case "TAB" -> 258;
            case "BACKSPACE" -> 259;
            case "DELETE" -> 261;
            case "RIGHT" -> 262;
            case "LEFT" -> 263;
            case "DOWN" -> 264;
            case "UP" -> 265;
            case "HOME" -> 268;
            case "END" -> 269;
            case "SHIFT", "LEFT_SHIFT" -> 340;
            case "CTRL", "CONTROL", "LEFT_CONTROL" -> 341;
            case "ALT", "LEFT_ALT" -> 342;
            default -> throw new Launcher.Usage("no key " + k);
        };
    }

    private static String name(Screen s) { return s == null ? "none" : s.getClass().getSimpleName() + " \"" + s.m_96636_().getString() + "\""; }

    /** Announces a screen opened or closed since the last line. */
    void printIfChanged() {
        if (mc.f_91080_ == shown) return;
        shown = mc.f_91080_;
        System.out.println("[client] screen: " + name(shown));
    }

    /** The open screen's name, its widgets by index, then the text and items drawn on the window (HUD, screen, toasts). */
    private void print() {
        System.out.println("[screen] " + name(mc.f_91080_));
        List<GuiEventListener> ws = mc.widgets();
        for (int i = 0; i < ws.size(); i++)
            System.out.println("  [" + i + "] " + ws.get(i) + (ws.get(i) instanceof EditBox e ? " = \"" + e.m_94155_() + "\"" : ""));
        for (GuiGraphics.Drawn d : mc.render().drawn())
            if (d.kind().equals("text") || d.kind().equals("item") || d.kind().equals("tooltip")) System.out.println("  " + d);
    }

    /** The text a toast draws. */
    String toastText(Toast t) {
        GuiGraphics g = new GuiGraphics(mc, new MultiBufferSource.BufferSource());
        t.m_7172_(g, mc.m_91300_(), 0L);
        StringBuilder out = new StringBuilder();
        for (GuiGraphics.Drawn d : g.drawn()) if (d.kind().equals("text")) out.append(out.length() == 0 ? "" : " / ").append(d.text());
        return out.toString();
    }
}
