/*
 * Holds the sender's mail form: a nine-slot attach row laid out above the player inventory, plus
 * the recipient id, name and fee fixed when the menu is built. The server builds it with the first
 * constructor. The client rebuilds it from the buffer that MailService.openCompose writes, so the
 * two read and write orders must match.
 */
package kr.zallenex.mod.mail;

import java.util.UUID;

import kr.zallenex.mod.menu.UtopiaMenu;
import kr.zallenex.mod.menu.UtopiaMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** 보내는 쪽 메일 작성 메뉴. 첨부 9칸과 플레이어 인벤토리. */
public class MailComposeMenu extends UtopiaMenu {
    public static final int W = 196, H = 196, ATTACH_Y = 30, INV_Y = 114;

    public final SimpleContainer attach = new SimpleContainer(9);
    public final UUID to;
    public final String toName;
    public final long fee;
    /**
     * MailService.send sets this while its DB work is pending and clears it when the reply
     * arrives. It is package-private so that service can reach it, and a second send on the same
     * menu is refused meanwhile.
     */
    boolean sending; // 이중 발송 방지

    public MailComposeMenu(int id, Inventory inv, UUID to, String toName, long fee) {
        super(UtopiaMenus.MAIL.get(), id);
        this.to = to;
        this.toName = toName;
        this.fee = fee;
        addRow(attach, 0, 9, 18, ATTACH_Y);
        addPlayerInventory(inv, 18, INV_Y);
    }

    /** 클라이언트 팩토리 — 수신자와 수수료는 서버가 미리 적어 보낸다. */
    public MailComposeMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Reads the UUID, then the name limited by 32, then the fee, in the same order openCompose
        // writes them.
        this(id, inv, buf.m_130259_(), buf.m_130136_(32), buf.readLong());
    }

    @Override
    public boolean m_6875_(Player player) {
        return true; // 닫혀도 첨부는 회수된다 (m_6877_)
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        // Only when m_5776_ is false for the player's level are the attach slots handed to
        // m_150411_. That is how unsent attachments get back to the player.
        if (!player.m_9236_().m_5776_()) m_150411_(player, attach);
    }
}
