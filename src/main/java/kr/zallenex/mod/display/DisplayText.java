package kr.zallenex.mod.display;

import kr.zallenex.core.time.WorldTime;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** 표시 텍스트 — &색코드·치환자를 전개해 표시 문자열로 만든다. */
public final class DisplayText {

    private DisplayText() {
    }

    /** 치환자를 채운다: {day}(게임 일수) {online} {max} {player}(플레이어 지정 시). */
    public static String fill(String raw, MinecraftServer server, ServerPlayer player) {
        String s = raw == null ? "" : raw;
        if (server != null) {
            s = s.replace("{online}", String.valueOf(server.m_6846_().m_11309_()))
                 .replace("{max}", String.valueOf(server.m_6846_().m_11310_()))
                 .replace("{day}", String.valueOf(server.m_129783_().m_46468_() / WorldTime.TICKS_PER_DAY));
        }
        if (player != null) {
            s = s.replace("{player}", player.m_36316_().getName());
        }
        return s;
    }

    /** {@code |}는 줄바꿈, &색코드는 § 색코드로 바꿔 컴포넌트로 만든다. */
    public static Component of(String raw, MinecraftServer server, ServerPlayer player) {
        // Placeholders are filled first, so '|' and &codes inside substituted values are converted
        // too.
        String s = fill(raw, server, player).replace("|", "\n");
        // Only & followed by a valid code character becomes §; other ampersands stay.
        return Component.m_237113_(s.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1"));
    }
}
