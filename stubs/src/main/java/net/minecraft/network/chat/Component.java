// Stand-in for Minecraft Component: only what Utopia calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: own contents (literal or translated), a style, and sibling components after it. */
public interface Component extends Message, FormattedText {
    ComponentContents m_214077_();

    Style m_7383_();

    List<Component> m_7360_();

    /** The whole text as read: the contents resolved, then each sibling. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(m_214077_().resolve());
        for (Component sibling : m_7360_()) out.append(sibling.getString());
        return out.toString();
    }

    /** An editable copy with the same contents, style and siblings. */
    default MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(m_214077_()).m_6270_(m_7383_());
        for (Component sibling : m_7360_()) copy.m_7220_(sibling);
        return copy;
    }

    default FormattedCharSequence m_7532_() {
        // Only the plain string is captured, so styles are lost, while Minecraft's visual order
        // keeps each character's style.
        String text = getString();
        return () -> text;
    }

    static MutableComponent m_237113_(String text) { return new MutableComponent(new LiteralContents(text)); }

    static MutableComponent m_237119_() { return m_237113_(""); }

    static MutableComponent m_237115_(String key) { return m_237110_(key); }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args));
    }

    /** Translated when the key is known, otherwise the fallback pattern with the same arguments. */
    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }

    /** JSON text, as kept in NBT (book pages, names). */
    final class Serializer {
        private Serializer() {}

        public static String m_130703_(Component c) { return json(c).toString(); }

        private static JsonElement json(Component c) {
            JsonObject o = new JsonObject();
            if (c.m_214077_() instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.m_264577_() != null) o.addProperty("fallback", t.m_264577_());
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.m_237523_())
                        with.add(a instanceof Component ac ? json(ac)
                                : a instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(String.valueOf(a)));
                    o.add("with", with);
                }
            } else o.addProperty("text", c.m_214077_().resolve());
            Style s = c.m_7383_();
            if (s.color() != null) o.addProperty("color", s.color().serialize());
            if (s.bold() != null) o.addProperty("bold", s.bold());
            if (s.italic() != null) o.addProperty("italic", s.italic());
            if (s.underlined() != null) o.addProperty("underlined", s.underlined());
            if (s.strikethrough() != null) o.addProperty("strikethrough", s.strikethrough());
            if (s.obfuscated() != null) o.addProperty("obfuscated", s.obfuscated());
            if (s.font() != null) o.addProperty("font", s.font().toString());
            if (s.clickEvent() != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", s.clickEvent().action().name().toLowerCase(java.util.Locale.ROOT));
                e.addProperty("value", s.clickEvent().value());
                o.add("clickEvent", e);
            }
            if (s.hoverEvent() != null && s.hoverEvent().m_130823_(HoverEvent.Action.f_130831_) != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", HoverEvent.Action.f_130831_.getName());
                e.add("contents", json(s.hoverEvent().m_130823_(HoverEvent.Action.f_130831_)));
                o.add("hoverEvent", e);
            }
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : c.m_7360_()) extra.add(json(sibling));
                o.add("extra", extra);
            }
            return o;
        }
    }
}
