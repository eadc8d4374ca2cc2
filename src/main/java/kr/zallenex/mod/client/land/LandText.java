package kr.zallenex.mod.client.land;

import kr.zallenex.mod.net.LandPackets;

import net.minecraft.network.chat.Component;

/**
 * 땅 앱 화면들이 같이 쓰는 글귀 조각.
 */
final class LandText {
    private LandText() {}

    /** 절대 Y 구간과 그 높이(칸 수). */
    static Component range(final int yMin, final int yMax) {
        // Count is inclusive, so 60..80 gives 21.
        return Component.m_237110_("utopia.land.height", yMin, yMax, yMax - yMin + 1);
    }

    /** 전 높이 구획은 숫자 대신 별도 문구로. */
    static Component range(final LandPackets.Parcel p) {
        return p.fullHeight() ? Component.m_237115_("utopia.land.range_full") : range(p.yMin(), p.yMax());
    }

    /** 청크 좌표 글귀. */
    static Component chunk(final int cx, final int cz) {
        return Component.m_237110_("utopia.land.app.chunk", cx, cz);
    }

    /** 이름이 있으면 이름으로, 없으면 청크 좌표로. */
    static Component label(final LandPackets.Parcel p) {
        // An empty name falls back to the chunk coordinates.
        return p.name().isEmpty()
                ? chunk(p.cx(), p.cz())
                : Component.m_237110_("utopia.land.app.named", p.name());
    }

    /**
     * 차원 이름. 기본 세 차원만 번역하고, 나머지는 차원 ID를 그대로 쓴다.
     */
    static Component dimension(final String dim) {
        return switch (dim) {
            case "minecraft:overworld" -> Component.m_237115_("utopia.bank.dim.overworld");
            case "minecraft:the_nether" -> Component.m_237115_("utopia.bank.dim.nether");
            case "minecraft:the_end" -> Component.m_237115_("utopia.bank.dim.end");
            // Dimensions other than the three listed show their raw ID, untranslated.
            default -> Component.m_237113_(dim);
        };
    }
}
