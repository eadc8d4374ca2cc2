/*
 * Turns attachment stacks into one string and back. encode writes each stack whose m_41619_ is
 * false into an Items list of a compound and returns the compound's text. decode parses that text
 * and rebuilds the stacks, keeping those whose m_41619_ is false. MailService encodes when sending
 * and decodes when claiming, so both sides must keep the same Items key.
 */
package kr.zallenex.mod.mail;

import java.util.ArrayList;
import java.util.List;

import kr.zallenex.mod.Utopia;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

/**
 * 첨부 아이템 직렬화.
 *
 * 형식: {@code {Items:[<ItemStack NBT>, ...]}} — NBT compound 의 SNBT 문자열.
 */
public final class ItemCodec {
    private ItemCodec() {}

    public static String encode(List<ItemStack> items) {
        ListTag list = new ListTag();
        for (ItemStack stack : items) {
            if (!stack.m_41619_()) list.add(stack.m_41739_(new CompoundTag()));
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Items", list);
        return tag.toString();
    }

    public static List<ItemStack> decode(String encoded) {
        List<ItemStack> out = new ArrayList<>();
        // Null or blank input gives an empty, mutable list without parsing.
        if (encoded == null || encoded.isBlank()) return out;
        try {
            CompoundTag tag = TagParser.m_129359_(encoded);
            // 10 = compound 태그
            ListTag list = tag.m_128437_("Items", 10);
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
                if (!stack.m_41619_()) out.add(stack);
            }
        } catch (Exception e) {
            // A parse failure is logged with the raw text and never thrown. Any stacks decoded
            // before the failure are still returned.
            Utopia.LOG.error("[Utopia] 아이템 해석 실패: {}", encoded, e);
        }
        return out;
    }
}
