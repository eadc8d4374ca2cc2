/*
 * Draws the tablet shell as stacked rounded rectangles (drop shadow, rim, highlight, dark face),
 * two thin edge strips, and a round button centred vertically near the right edge; the press value
 * only decides whether the button uses its lit colours.
 */
package kr.zallenex.mod.client.hub;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** Crisp obsidian shell for the fitted Utopia screen. */
public final class TabletFrame {
    public static final int PANEL_LEFT = 22;
    public static final int PANEL_RIGHT = 26;
    public static final int PANEL_TOP = 10;
    public static final int PANEL_BOTTOM = 10;
    public static final int BUTTON_INSET = 13;
    public static final int BUTTON_RADIUS = 9;
    private TabletFrame() {}
    public static void draw(GuiGraphics g, int x, int y, int w, int h, float press) {
        rounded(g, x - 2, y + 2, w + 4, h + 4, 12, 0x88000717);
        rounded(g, x, y, w, h, 12, 0xFF717985);
        rounded(g, x + 1, y + 1, w - 2, h - 2, 11, 0xFFD8DFE8);
        rounded(g, x + 2, y + 2, w - 4, h - 4, 10, 0xFF171A20);
        g.m_280509_(x + 24, y + 2, x + w - 24, y + 3, 0xFF424853);
        g.m_280509_(x + 24, y + h - 3, x + w - 24, y + h - 2, 0xFF0D1017);
        button(g, x + w - BUTTON_INSET, y + h / 2, press);
    }
    /**
     * Three concentric discs of radius 9, 8 and 7; any press above 0.4 switches the inner two to
     * lighter colours.
     */
    private static void button(GuiGraphics g,int x,int y,float p){circle(g,x,y,BUTTON_RADIUS,0xFF090B0F);circle(g,x,y,8,p>.4f?0xFF9DAEC5:0xFF687383);circle(g,x,y,7,p>.4f?0xFF353F4D:0xFF242932);}
    /**
     * Each row spans floor(sqrt(r²−dy²)) on both sides, and the +1 keeps the right column, so a
     * row is 2dx+1 pixels wide.
     */
    static void circle(GuiGraphics g,int x,int y,int r,int c){for(int dy=-r;dy<=r;dy++){int dx=Mth.m_14107_(Math.sqrt(r*r-dy*dy));g.m_280509_(x-dx,y+dy,x+dx+1,y+dy+1,c);}}
    static void rounded(GuiGraphics g,int x,int y,int w,int h,int r,int c){
        // The radius is clamped to half the shorter side so corner bands never overlap; w=10,
        // h=30, r=12 gives r=5.
        r=Math.max(0,Math.min(r,Math.min(w,h)/2));g.m_280509_(x,y+r,x+w,y+h-r,c);
        // Corner row i is inset by r minus floor(sqrt(r²−d²)); for r=10, i=0: d=9, sqrt(19)→4,
        // inset 6.
        for(int i=0;i<r;i++){int d=r-i-1;int inset=r-Mth.m_14107_(Math.sqrt(r*r-d*d));
            g.m_280509_(x+inset,y+i,x+w-inset,y+i+1,c);g.m_280509_(x+inset,y+h-i-1,x+w-inset,y+h-i,c);}
    }
}
