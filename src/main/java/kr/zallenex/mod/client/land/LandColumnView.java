package kr.zallenex.mod.client.land;

import java.util.List;
import java.util.OptionalInt;

import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.net.LandPackets;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * 거래 창의 기둥 보기 — 현재 청크 기둥의 필지를 세로 범위대로 칠해 그린다.
 * 판매 중 필지는 테두리 색이 다르다.
 */
final class LandColumnView {

    /** 왼쪽 눈금 숫자 자리 너비. */
    static final int LABEL_W = 22;

    /** 기둥 위에 겹쳐 그릴 표시 — 선택 필지·선택 높이·플레이어 높이·새 자리·확장 범위. */
    record Marks(long selectedId, int selY, int playerY, int[] site, int[] extend, boolean extendBad) {
        /** 값 없음. */
        static final int NONE = Integer.MIN_VALUE;
    }

    private static final int OUT_OF_WORLD = 0xFF0A0D16; // 세계 밖
    private static final int AIR = 0x33FFFFFF;         // 필지 없는 칸(반투명)
    private static final int SALE = 0xFF3E7BFA;

    // 레이아웃 + 뷰 상태
    private int x;
    private int y;
    private int w;
    private int h;
    private int barX;
    private int barW;
    private int minY = -64;
    private int maxY = 319;
    private int blocks = 96;
    private int viewTop = 100;

    /** 그릴 자리 — 눈금·필지·표시까지 전부 이 영역 안에서 나온다. */
    void layout(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        // Height is at least 20 px.
        this.h = Math.max(20, h);
        this.barX = x + LABEL_W;
        this.barW = w - LABEL_W;
        clamp();
    }

    void setWorld(int minY, int maxY) {
        this.minY = minY;
        this.maxY = maxY;
        clamp();
    }

    /** 기둥 줌 — 화면에 보이는 블록 수(작을수록 확대). */
    void setBlocks(int blocks) {
        // At least 8 blocks stay visible, which caps the zoom.
        this.blocks = Math.max(8, blocks);
        clamp();
    }

    /** 그 높이를 세로 중앙에 둔다. */
    void centerOn(int level) {
        // viewTop is the highest visible level. Example: level 64 with 96 blocks gives viewTop
        // 112.
        viewTop = level + blocks / 2;
        clamp();
    }

    /** 그 범위가 화면을 벗어나 있을 때만 가운데로 옮긴다. */
    void reveal(int lo, int hi) {
        // The visible range is viewTop-blocks+1 through viewTop.
        if (hi > viewTop || lo < viewTop - blocks + 1) centerOn((lo + hi) / 2);
    }

    /** 마우스 휠 스크롤(블록 단위). */
    void scroll(int dy) {
        viewTop += dy;
        clamp();
    }

    private void clamp() {
        // At most 3 rows below minY and 3 above maxY can show. If the view is taller than the
        // world, Math.min makes highest win. Example: minY -64, blocks 96 gives a floor of 28.
        int lowest = minY + blocks - 4;
        int highest = maxY + 3;
        // 세계 위아래 너머로 지나치게 스크롤되지 않게.
        viewTop = Math.max(Math.min(viewTop, highest), Math.min(lowest, highest));
    }

    private float scale() {
        // Pixels per block, e.g. h 192 over 96 blocks gives 2.0.
        return (float) h / blocks;
    }

    /** 블록 높이의 윗면이 그려지는 y픽셀. */
    private int top(int level) {
        // The bottom edge of a level is top(level - 1).
        return y + Math.round((viewTop - level) * scale());
    }

    private int clampY(int pixel) {
        return Math.max(y, Math.min(y + h, pixel));
    }

    boolean contains(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** 픽셀의 세계 높이(세계 밖이면 빈 값). */
    OptionalInt levelAt(double my) {
        // Inverse of top(). Flooring maps a partial row to its block: scale 2 at 5 px gives
        // viewTop-2.
        int level = viewTop - (int) Math.floor((my - y) / scale());
        return level >= minY && level <= maxY ? OptionalInt.of(level) : OptionalInt.empty();
    }

    void render(GuiGraphics g, Font font, List<LandPackets.Parcel> column, Marks m) {
        int right = barX + barW;
        g.m_280509_(barX, y, right, y + h, AIR);
        // 세계 밖 — 보이는 범위에 잘린 부분만.
        int worldTop = clampY(top(maxY));
        if (worldTop > y) g.m_280509_(barX, y, right, worldTop, OUT_OF_WORLD);
        int worldBottom = clampY(top(minY - 1));
        if (worldBottom < y + h) g.m_280509_(barX, worldBottom, right, y + h, OUT_OF_WORLD);

        for (LandPackets.Parcel p : column) {
            int t = clampY(top(p.yMax()));
            int b = clampY(top(p.yMin() - 1));
            // Parcels fully outside the view collapse to zero height and are skipped.
            if (b <= t) continue;
            int argb = ClientLand.color(p.kind());
            // 채움은 반투명하게, 테두리는 진하게 — 판매 중이면 판매 색.
            g.m_280509_(barX, t, right, b, (argb & 0xFFFFFF) | 0xA0000000);
            g.m_280637_(barX, t, barW, b - t, p.salePrice() != null ? SALE : (argb & 0xFFFFFF) | 0xFF000000);
            // 선택된 필지는 흰 테두리로 또렷하게
            if (p.id() == m.selectedId()) g.m_280637_(barX - 1, t - 1, barW + 2, b - t + 2, 0xFFFFFFFF);
            // 칸이 충분히 높으면 이름과 범위를 작은 글씨로 쓴다.
            if (b - t >= 11) {
                Component name = p.name().isEmpty()
                        ? Component.m_237113_(p.ownerName())
                        : Component.m_237110_("utopia.land.app.named", p.name());
                g.m_280614_(font, UtopiaText.smallClipped(font, name, barW - 6), barX + 3, t + 3, 0xFFFFFFFF, true);
            }
            if (b - t >= 21) {
                g.m_280614_(font, UtopiaText.smallClipped(font, LandText.range(p), barW - 6),
                        barX + 3, t + 12, 0xFFE8ECF5, true);
            }
        }

        // 새 자리 + 확장 범위(불가하면 빨강)
        if (m.site() != null) outline(g, m.site(), 0x40F2C94C, 0xFFF2C94C);
        if (m.extend() != null)
            outline(g, m.extend(), m.extendBad() ? 0x60E5484D : 0x6046A758, m.extendBad() ? 0xFFE5484D : 0xFF46A758);

        // 눈금선 + 눈금 숫자 — 확대하면 16, 아니면 32 간격.
        int step = scale() >= 1.2f ? 16 : 32;
        // Ticks stay on multiples of step. Example: viewTop 112, blocks 96, step 32 gives first
        // tick 0.
        int firstLevel = Math.floorDiv(viewTop - blocks, step) * step;
        for (int level = firstLevel; level <= viewTop + 1; level += step) {
            // maxY+1 is allowed because a tick sits at the top of level-1, which is the world's
            // top edge.
            if (level < minY || level > maxY + 1) continue;
            int py = top(level - 1);
            if (py < y || py > y + h) continue;
            g.m_280509_(barX - 3, py, barX, py + 1, 0xFF8A93A8);
            g.m_280614_(font, UtopiaText.small(Component.m_237113_(String.valueOf(level))), x, py - 3, 0xFF8A93A8, false);
        }
        // 선택된 높이 — 기둥을 가로지르는 흰 띠
        if (m.selY() != Marks.NONE && m.selY() >= minY && m.selY() <= maxY) {
            int t = top(m.selY());
            // The band is at least 2 px tall even when zoomed out.
            int b2 = Math.max(top(m.selY() - 1), t + 2);
            g.m_280509_(barX - 2, t, right + 2, b2, 0xFFFFFFFF);
        }
        // 플레이어 높이 표시(작은 삼각형) — 바 바로 왼쪽에
        if (m.playerY() != Marks.NONE && m.playerY() >= minY && m.playerY() <= maxY) {
            int cy = (top(m.playerY()) + top(m.playerY() - 1)) / 2;
            // The triangle spans dy -2 to 2, so this keeps all five rows inside the view.
            if (cy >= y + 2 && cy <= y + h - 3) {
                for (int dy = -2; dy <= 2; dy++) {
                    // Row widths 1, 2, 3, 2, 1 form the triangle.
                    int wdt = 3 - Math.abs(dy);
                    g.m_280509_(barX - 4 - wdt, cy + dy, barX - 4, cy + dy + 1, 0xFFF2C94C);
                }
            }
        }
    }

    private void outline(GuiGraphics g, int[] range, int fill, int line) {
        // range is {low, high}, inclusive, like the parcel bounds.
        int t = clampY(top(range[1]));
        int b = clampY(top(range[0] - 1));
        if (b <= t) return;
        g.m_280509_(barX, t, barX + barW, b, fill);
        g.m_280637_(barX, t, barW, b - t, line);
    }
}
