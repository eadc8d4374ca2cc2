/*
 * Turns notification kinds and server-supplied string arguments into display text, toast icons and
 * one-line previews, and tracks the unread count. onNotify handles an incoming NotifyPacket: it
 * updates unread, builds the title and body through displayArgs, shows a toast with the kind's
 * icon, plays the notification sound and then forwards the packet with ClientNet.deliver.
 * displayArgs applies kind-specific rewrites in a fixed order and parses numbers only from the
 * original args, so an earlier replacement never feeds a later parse.
 */
package kr.zallenex.mod.client.notify;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.ui.UtopiaText;
import kr.zallenex.mod.net.ClientNet;
import kr.zallenex.mod.net.NotifyPacket;
import kr.zallenex.mod.shop.UtopiaBlocks;
import kr.zallenex.mod.sound.UtopiaSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** 클라이언트 측 알림 도우미 — 안 읽은 개수, 표시용 제목/본문, 종류별 아이콘을 다룬다. 안 읽은 개수는
 * 새 알림마다 따라오는 {@link NotifyPacket#unread()} 로 갱신. */
public final class ClientNotifications {

    private ClientNotifications() {}

    /** 숫자 서식(천단위 콤마)을 입히는 금액 인자의 인덱스. 키는 알림 종류 id, 미등록이면 서식 없음. */
    private static final Map<String, Integer> AMOUNT_ARG = Map.ofEntries(
        Map.entry("money.received", 1),
        Map.entry("money.admin_give", 0),
        Map.entry("money.admin_take", 0),
        Map.entry("cash.recalled", 0),
        Map.entry("bug.confirmed", 2),
        Map.entry("idea.confirmed", 2),
        Map.entry("away.summary", 2),
        Map.entry("land.sold", 1),
        Map.entry("tax.land.paid", 1),
        Map.entry("tax.land.unpaid", 1),
        Map.entry("mail.received", 1),
        Map.entry("shop.sold", 3),
        Map.entry("bank.interest", 0),
        Map.entry("bank.overdue", 1),
        Map.entry("bank.foreclosed", 1),
        Map.entry("pmarket.sold", 2),
        Map.entry("donation.received", 1));

    /**
     * Declared volatile so a count written by one thread is seen by reads on another.
     */
    private static volatile int unread;

    public static int unread() { return unread; }

    public static void setUnread(int value) { unread = value; }

    /** 서버가 채운 인자를 표시용으로 현지화 — 아이템 id 는 읽을 이름으로, 금액은 서식으로. */
    public static Object[] displayArgs(String kind, List<String> args) {
        // Works on a copy, so the caller's list is untouched. Replaced slots hold Components or
        // grouped strings, while the others stay raw strings.
        List<Object> out = new ArrayList<>(args);
        // For shop kinds index 1 holds an item id; if the registry lookup returns null, the raw
        // string stays.
        if (kind.startsWith("shop.") && out.size() > 1) {
            Item it = ForgeRegistries.ITEMS.getValue(
                ResourceLocation.m_135820_(args.get(1)));
            if (it != null) out.set(1, it.m_41466_());
            if (kind.equals("shop.bought") && out.size() > 3) out.set(3, MoneyText.grouped(Long.parseLong(args.get(3))));
        }
        // 예금 해지·만기 — 앞 두 인자가 금액.
        if ((kind.equals("bank.closed") || kind.equals("bank.matured")) && out.size() >= 2) {
            // Each of the two slots is parsed on its own, so a non-numeric one keeps its text
            // while the other is still formatted.
            for (int i = 0; i < 2; i++) {
                try { out.set(i, MoneyText.grouped(Long.parseLong(args.get(i)))); }
                catch (NumberFormatException ignored) {}
            }
        }
        if (kind.startsWith("pmarket.") && !out.isEmpty()) {
            Item it = ForgeRegistries.ITEMS.getValue(
                ResourceLocation.m_135820_(args.get(0)));
            if (it != null) out.set(0, it.m_41466_());
        }
        // 재산세 — 첫 인자 뒤의 금액들을 그루핑.
        if (kind.equals("tax.wealth")) {
            // Every argument after the first is grouped, and a parse failure skips only that slot.
            for (int i = 1; i < out.size(); i++) {
                try { out.set(i, MoneyText.grouped(Long.parseLong(args.get(i)))); }
                catch (NumberFormatException ignored) {}
            }
        }
        // 금액 서식 — 등록된 자리만 그루핑.
        Integer idx = AMOUNT_ARG.get(kind);
        // The bounds check skips lists too short for the registered index.
        if (idx != null && idx < out.size()) {
            try { out.set(idx, MoneyText.grouped(Long.parseLong(args.get(idx)))); }
            catch (NumberFormatException ignored) { /* 비금액 자리 — 원문 유지 */ }
        }
        return out.toArray();
    }

    public static Component title(String kind, List<String> args) {
        return Component.m_237110_("utopia.notify." + kind + ".title", displayArgs(kind, args));
    }

    public static Component body(String kind, List<String> args) {
        // bank.rates with exactly two arguments uses a separate legacy_body key; any other count
        // uses the usual body key.
        String suffix = kind.equals("bank.rates") && args.size() == 2 ? ".legacy_body" : ".body";
        return Component.m_237110_("utopia.notify." + kind + suffix, displayArgs(kind, args));
    }

    /** 알림 함 목록용 본문 접기 — 한 줄(목록 폭)에 다 안 들어가는 본문은 폭에 맞춰 잘라 {@code …} 를 붙인다. */
    static FormattedCharSequence preview(Font font, Component body, int width) {
        // Text that already fits is returned whole, with no ellipsis.
        if (font.m_92852_(body) <= width) return body.m_7532_();
        Component ellipsis = UtopiaText.small(Component.m_237113_("…"));
        // Room left for text once the ellipsis width is reserved: width 100 with a 6 px ellipsis
        // leaves 94.
        int textWidth = width - font.m_92852_(ellipsis);
        // When the width cannot even hold the ellipsis, an empty sequence is returned.
        if (textWidth <= 0) return FormattedCharSequence.f_13691_;
        return Language.m_128107_().m_5536_(FormattedText.m_130773_(
            font.m_92854_(body, textWidth), ellipsis));
    }

    /** 종류 접두사로 고른 아이콘. */
    public static ItemStack icon(String kind) {
        // Checks run in this order and the first match wins; any kind matching none of them,
        // including unknown kinds, gets the final default item.
        if (kind.startsWith("money.") || kind.equals("away.summary")) return new ItemStack(Items.f_42587_);
        if (kind.startsWith("idea."))  return new ItemStack(Items.f_42614_);
        if (kind.startsWith("bug."))   return new ItemStack(Items.f_42591_);
        if (kind.startsWith("shop."))  return new ItemStack(UtopiaBlocks.SHOP_ITEM.get());
        if (kind.startsWith("bank."))  return new ItemStack(UtopiaBlocks.ATM_ITEM.get());
        if (kind.startsWith("mail."))  return new ItemStack(Items.f_42009_);
        if (kind.equals("notice"))     return new ItemStack(Items.f_42777_); // 행정/시스템 공지
        return new ItemStack(Items.f_42516_);
    }

    /** 새 알림 도착 — 안 읽은 수를 갱신하고 토스트와 알림음을 낸 뒤 패킷을 수신자에게 넘긴다. */
    public static void onNotify(NotifyPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        // A negative unread value in the packet leaves the current count unchanged.
        if (p.unread() >= 0) unread = p.unread();
        mc.m_91300_().m_94922_(new UtopiaToast(title(p.kind(), p.args()), body(p.kind(), p.args()), icon(p.kind())));
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
            UtopiaSounds.NOTIFICATION.get(), 1.0F, 0.6F));
        // Receivers get the packet only after the toast and sound have been queued.
        ClientNet.deliver(p);
    }
}
