// Stand-in for Minecraft GuiGraphics: only what Utopia calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Nothing is painted: each draw call is recorded in the buffer source's log with its position
 * after the pose transform, so a launcher can print what a screen shows.
 */
public class GuiGraphics {
    /** One drawn thing. kind: text, fill, outline, item, tooltip, image. x2/y2 are the far corner (text: its width). */
    public record Drawn(String kind, int x, int y, int x2, int y2, String text, int color) {
        @Override public String toString() {
            return kind + " @" + x + "," + y + (text == null || text.isEmpty() ? "" : " " + text);
        }
    }

    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource buffers;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) {
        this.minecraft = minecraft;
        this.buffers = buffers;
    }

    /** Everything drawn so far into this graphics' buffer source (shared with graphics made on the same source). */
    public List<Drawn> drawn() { return buffers.drawn(); }

    /** Where each widget was drawn on the window (x1, y1, x2, y2), for clicking it there. */
    public Map<Object, int[]> placed() { return buffers.placed(); }

    /** Notes a widget's rectangle, after the pose transform. */
    public void place(Object widget, int x1, int y1, int x2, int y2) {
        Vector3f a = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x1, y1, 0));
        Vector3f b = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x2, y2, 0));
        buffers.placed().put(widget, new int[]{Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y)});
    }

    public PoseStack m_280168_() { return pose; }
    public MultiBufferSource.BufferSource m_280091_() { return buffers; }
    public int m_280182_() { return minecraft.m_91268_().m_85445_(); }
    public int m_280206_() { return minecraft.m_91268_().m_85446_(); }
    /**
     * Does nothing, where the game flushes the pending buffered draws.
     */
    public void m_280262_() {}

    /** Clipping is kept as a stack but does not hide anything from the log. */
    public void m_280588_(int left, int top, int right, int bottom) { scissors.push(new int[]{left, top, right, bottom}); }
    /**
     * An extra disable with nothing on the stack is ignored here, where the game throws on a
     * scissor stack underflow.
     */
    public void m_280618_() { scissors.poll(); }

    private void record(String kind, float x, float y, float x2, float y2, String text, int color) {
        Vector3f a = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0));
        Vector3f b = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x2, y2, 0));
        buffers.drawn().add(new Drawn(kind, Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), text, color));
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) { record("fill", x1, y1, x2, y2, null, color); }
    /**
     * Only the top colour is logged; the bottom colour of the gradient is dropped.
     */
    public void m_280024_(int x1, int y1, int x2, int y2, int top, int bottom) { record("fill", x1, y1, x2, y2, null, top); }
    public void m_280637_(int x, int y, int w, int h, int color) { record("outline", x, y, x + w, y + h, null, color); }

    private int text(Font font, String s, int x, int y, int color) {
        if (s.isEmpty()) return x;
        int w = font.m_92895_(s);
        record("text", x, y, x + w, y + font.f_92710_, s, color);
        return x + w + 1;
    }

    /**
     * The shadow flag is ignored in all these text calls; the text is logged the same with or
     * without it.
     */
    public int m_280056_(Font font, String s, int x, int y, int color, boolean shadow) { return s == null ? 0 : text(font, s, x, y, color); }
    public int m_280614_(Font font, Component c, int x, int y, int color, boolean shadow) { return text(font, c.getString(), x, y, color); }
    public int m_280649_(Font font, FormattedCharSequence s, int x, int y, int color, boolean shadow) { return text(font, s.text(), x, y, color); }
    public void m_280653_(Font font, Component c, int x, int y, int color) { text(font, c.getString(), x - font.m_92852_(c) / 2, y, color); }

    private static String item(ItemStack stack) {
        return stack.m_41619_() ? "" : stack.m_41613_() + " " + stack.m_41786_().getString();
    }

    public void m_280480_(ItemStack stack, int x, int y) { if (!stack.m_41619_()) record("item", x, y, x + 16, y + 16, item(stack), 0); }
    /** The count overlay of an item slot is part of the recorded item; nothing more is drawn. */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {}

    private void tooltip(List<String> lines, int x, int y) { record("tooltip", x, y, x, y, String.join(" / ", lines), 0); }
    /** An item's tooltip as the game builds it: its name, the item's own lines, then what ItemTooltipEvent listeners add. */
    public void m_280153_(Font font, ItemStack stack, int x, int y) {
        if (stack.m_41619_()) return;
        List<Component> tip = new java.util.ArrayList<>(List.of(stack.m_41786_()));
        var player = minecraft.f_91074_;
        stack.m_41720_().m_7373_(stack, player == null ? null : player.m_9236_(), tip, net.minecraft.world.item.TooltipFlag.NORMAL);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.ItemTooltipEvent(stack, player, tip, net.minecraft.world.item.TooltipFlag.NORMAL));
        m_280666_(font, tip, x, y);
    }
    public void m_280557_(Font font, Component c, int x, int y) { tooltip(List.of(c.getString()), x, y); }
    public void m_280666_(Font font, List<Component> lines, int x, int y) { tooltip(lines.stream().map(Component::getString).toList(), x, y); }
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        tooltip(lines.stream().map(FormattedCharSequence::text).toList(), x, y);
    }

    /**
     * Texture coordinates and texture sizes are ignored in every blit; only the target rectangle
     * and the texture name are logged, where the game samples that region of the texture.
     */
    public void m_280218_(ResourceLocation tex, int x, int y, int u, int v, int w, int h) { record("image", x, y, x + w, y + h, tex.toString(), 0); }
    public void m_280411_(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uw, int vh, int tw, int th) {
        record("image", x, y, x + w, y + h, tex.toString(), 0);
    }
    public void m_280260_(ResourceLocation tex, int x, int y, int w, int h, int border, int uw, int vh, int u, int v) {
        record("image", x, y, x + w, y + h, tex.toString(), 0);
    }
}
