/*
 * Converts an account memo string into display text by trying three formats in turn: a lowercase
 * UUID shown by its first eight characters, a "namespace:path@cx,cz" chunk reference shown by its
 * coordinates, and an item id with an optional " xN" count shown by the item's name. Anything that
 * matches none of these, or an item id that does not resolve to a registered item, is shown as the
 * raw memo.
 */
package kr.zallenex.mod.client.wallet;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/** 계좌 메모(수표 UUID / 차원@cx,cz / 아이템id[ xN]) → 번역된 화면 텍스트. */
public final class MemoText {
    private MemoText() {}

    /**
     * Group 1 is the namespaced id, group 2 the optional count; "minecraft:diamond x3" gives
     * "minecraft:diamond" and "3".
     */
    private static final Pattern ITEM = Pattern.compile("^([a-z0-9_.-]+:[a-z0-9_/.-]+)(?: x(\\d+))?$");
    /**
     * Group 1 (the dimension path) is captured but not used; "minecraft:overworld@-3,12" yields
     * the arguments "-3" and "12".
     */
    private static final Pattern CHUNK = Pattern.compile("^[a-z0-9_.-]+:([a-z0-9_/.-]+)@(-?\\d+),(-?\\d+)$");

    public static Component of(String memo) {
        // 수표 UUID 메모는 앞 8자리로 보여 준다.
        if (memo.matches("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")) {
            return Component.m_237110_("utopia.wallet.memo.cheque",
                    memo.substring(0, 8).toUpperCase(Locale.ROOT));
        }
        Matcher c = CHUNK.matcher(memo);
        if (c.matches()) return Component.m_237110_("utopia.wallet.memo.chunk", c.group(2), c.group(3));
        Matcher m = ITEM.matcher(memo);
        if (m.matches()) {
            ResourceLocation id = ResourceLocation.m_135820_(m.group(1));
            // An unparsable id or an unregistered item leaves it null and ends in the raw-memo
            // fallback.
            Item it = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            if (it != null && it != Items.f_41852_) {
                Component n = it.m_41466_();
                // With a count, the item name is followed by " ×N"; without one, the name alone is
                // returned.
                return m.group(2) == null ? n : Component.m_237119_().m_7220_(n).m_130946_(" ×" + m.group(2));
            }
        }
        // Fallback for every memo that no earlier branch turned into text.
        return Component.m_237113_(memo);
    }
}
