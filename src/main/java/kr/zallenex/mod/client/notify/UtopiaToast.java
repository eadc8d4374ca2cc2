/*
 * Builds a fixed-width toast with a styled title, a one-line preview of the body, and an optional
 * item icon. The width is chosen once in the constructor from the text widths. Drawing shifts the
 * text right when an icon is shown and reports the toast as hidden once it has been visible for
 * four seconds.
 */
package kr.zallenex.mod.client.notify;

import kr.zallenex.mod.client.ui.Panel;
import kr.zallenex.mod.client.ui.UtopiaText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * 알림 토스트 — 제목, 본문 미리보기, 선택적인 아이템 아이콘. 일정 시간 뒤 사라진다.
 */
public class UtopiaToast implements Toast {
    /**
     * After this many milliseconds of visibility, the draw method returns HIDE.
     */
    private static final long DURATION_MS = 4_000L;

    private final Component title;
    private final Component body;
    private final ItemStack icon;
    private final int width;

    public UtopiaToast(Component title, Component body, ItemStack icon) {
        this.title = UtopiaText.ui(title);
        this.body = UtopiaText.small(body);
        this.icon = icon;
        Font font = Minecraft.m_91087_().f_91062_;
        int textW = Math.max(font.m_92852_(this.title), font.m_92852_(this.body));
        // Width is the widest text plus an icon slot (30 px with a non-empty icon, else 8) and a
        // 10 px right margin, clamped to 160..300. For example, text 200 px with an icon gives
        // 240.
        width = Math.max(160, Math.min(300, textW + (icon == null || icon.m_41619_() ? 8 : 30) + 10));
    }

    @Override
    public int m_7828_() {
        return width;
    }

    @Override
    public Toast.Visibility m_7172_(GuiGraphics g, ToastComponent toasts, long timeSinceLastVisible) {
        Panel.draw(g, 0, 0, m_7828_(), m_94899_());
        int tx = 8;
        // A null stack and a stack reported empty by m_41619_ are both drawn without an icon,
        // matching the width choice in the constructor.
        if (icon != null && !icon.m_41619_()) {
            g.m_280480_(icon, 8, 8);
            tx = 30;
        }
        g.m_280614_(toasts.m_94929_().f_91062_, title, tx, 7, 0xFFF2C94C, false);
        Font font = toasts.m_94929_().f_91062_;
        // The body preview is given the width left between the text start and an 8 px right
        // margin.
        g.m_280649_(font, ClientNotifications.preview(font, body, m_7828_() - tx - 8), tx, 19, 0xFFE8ECF5, false);
        return timeSinceLastVisible >= DURATION_MS ? Toast.Visibility.HIDE : Toast.Visibility.SHOW;
    }
}
