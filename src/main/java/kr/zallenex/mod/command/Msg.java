/*
 * Builds chat replies as a gold prefix followed by a colored translated message, and sends them to
 * a command source: info in white, ok in green, error in red.
 */
package kr.zallenex.mod.command;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** 명령 응답 메시지 도우미. 문장은 번역 키로 만든다. */
public final class Msg {

    private Msg() {}

    public static MutableComponent prefix() {
        return Component.m_237115_("utopia.prefix").m_130940_(ChatFormatting.GOLD).m_130946_(" ");
    }

    public static MutableComponent line(String key, ChatFormatting color, Object... args) {
        // The varargs are handed straight to the translatable component as its format arguments.
        return prefix().m_7220_(Component.m_237110_(key, args).m_130940_(color));
    }

    public static void info(CommandSourceStack source, String key, Object... args) {
        source.m_288197_(() -> line(key, ChatFormatting.WHITE, args), false);
    }

    public static void ok(CommandSourceStack source, String key, Object... args) {
        source.m_288197_(() -> line(key, ChatFormatting.GREEN, args), false);
    }

    public static void error(CommandSourceStack source, String key, Object... args) {
        // Unlike info and ok, the error line is built immediately rather than through a supplier,
        // and it goes through the source's separate call.
        source.m_81352_(line(key, ChatFormatting.RED, args));
    }
}
