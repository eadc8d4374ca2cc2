/*
 * Defines the three hub categories and maps app ids to their category ids. Each category has a
 * shortcut digit, an icon, and title and description keys built from its id. OF covers 19 app ids:
 * 9 under money and 5 each under life and info.
 */
package kr.zallenex.mod.client.hub;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 허브 최상단의 카테고리 타일 목록과, 앱 id → 카테고리 매핑.
 */
public final class HubCategories {
    /** 카테고리 한 장. key 는 타일에 표시되는 단축키 글자다. */
    public record Category(String id, char key, Supplier<ItemStack> icon) {
        public String titleKey() {
            return "utopia.hub.cat." + id;
        }

        public String descKey() {
            return "utopia.hub.cat." + id + ".desc";
        }
    }

    /**
     * The list order is the tile order, and the keys '1' to '3' follow it.
     */
    public static final List<Category> ALL = List.of(
            new Category("money", '1', () -> new ItemStack(Items.f_42417_)),
            new Category("life", '2', () -> new ItemStack(Items.f_42799_)),
            new Category("info", '3', () -> new ItemStack(Items.f_42517_)));

    /**
     * Map.ofEntries throws on duplicate keys when the class loads, so each app id maps to exactly
     * one category.
     */
    private static final Map<String, String> OF = Map.ofEntries(
            Map.entry("wallet", "money"), Map.entry("transfer", "money"),
            Map.entry("bank", "money"), Map.entry("market", "money"),
            Map.entry("quest", "money"), Map.entry("trade", "money"),
            Map.entry("taxoffice", "money"), Map.entry("donation", "money"),
            Map.entry("pmarket", "money"), Map.entry("land", "life"),
            Map.entry("party", "life"), Map.entry("travel", "life"),
            Map.entry("mail", "life"), Map.entry("invite", "life"),
            Map.entry("help", "info"), Map.entry("idea", "info"),
            Map.entry("bug", "info"), Map.entry("news", "info"),
            Map.entry("admin", "info"));

    private HubCategories() {
    }

    /** 앱 id → 카테고리 id. 미등록 id 는 info. */
    public static String of(String appId) {
        // For example, of("bank") returns money.
        return OF.getOrDefault(appId, "info");
    }
}
