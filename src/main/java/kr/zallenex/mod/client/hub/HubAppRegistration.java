/*
 * Fills HubApps with every hub app in a fixed order. Each entry pairs an id, a title key, an icon
 * built on demand, a shortcut character, an admin-only flag, and a factory that builds the app
 * screen over the given parent. HubApps.register replaces an entry with the same id in place, so
 * calling registerAll again keeps the order and size instead of duplicating. The shortcut
 * characters are all distinct, but two pairs of apps share an icon: quest with idea, and transfer
 * with taxoffice.
 */
package kr.zallenex.mod.client.hub;

import java.util.function.Supplier;

import kr.zallenex.core.bug.BugKind;
import kr.zallenex.mod.client.admin.AdminAppScreen;
import kr.zallenex.mod.client.bank.BankScreen;
import kr.zallenex.mod.client.bug.BugAppScreen;
import kr.zallenex.mod.client.invite.InviteAppScreen;
import kr.zallenex.mod.client.land.LandAppScreen;
import kr.zallenex.mod.client.mail.MailAppScreen;
import kr.zallenex.mod.client.market.MarketAppScreen;
import kr.zallenex.mod.client.market.QuestAppScreen;
import kr.zallenex.mod.client.news.NewsScreen;
import kr.zallenex.mod.client.party.PartyAppScreen;
import kr.zallenex.mod.client.pmarket.PlayerMarketScreen;
import kr.zallenex.mod.client.tax.TaxOfficeScreen;
import kr.zallenex.mod.client.travel.TravelAppScreen;
import kr.zallenex.mod.client.ui.PickPlayerScreen;
import kr.zallenex.mod.client.wallet.DonationScreen;
import kr.zallenex.mod.client.wallet.TransferScreen;
import kr.zallenex.mod.client.wallet.WalletScreen;
import kr.zallenex.mod.net.TradePackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 허브 앱 등록부 — 새 앱은 여기에 한 줄 추가한다.
 * 등록 순서대로 목록에 들어간다.
 */
public final class HubAppRegistration {
    private HubAppRegistration() {
    }

    /**
     * Every id registered here also appears in HubCategories.OF, which places each app under a
     * category.
     */
    public static void registerAll() {
        HubApps.register(new HubApp("wallet", "utopia.app.wallet",
                () -> new ItemStack(Items.f_151058_), 'W', false, WalletScreen::new));
        HubApps.register(new HubApp("bank", "utopia.app.bank",
                () -> new ItemStack(Items.f_41912_), 'B', false, BankScreen::new));
        HubApps.register(new HubApp("market", "utopia.app.market",
                () -> new ItemStack(Items.f_42616_), 'M', false, MarketAppScreen::new));
        HubApps.register(new HubApp("quest", "utopia.app.quest",
                () -> new ItemStack(Items.f_42614_), 'Q', false, QuestAppScreen::new));
        HubApps.register(new HubApp("land", "utopia.app.land",
                () -> new ItemStack(Items.f_42573_), 'L', false, LandAppScreen::new));
        HubApps.register(new HubApp("party", "utopia.app.party",
                () -> new ItemStack(Items.f_42502_), 'P', false, PartyAppScreen::new));
        HubApps.register(new HubApp("invite", "utopia.app.invite",
                () -> new ItemStack(Items.f_42656_), 'I', false, InviteAppScreen::new));
        // mail's icon comes from another mod's registry entry through item, with a vanilla item as
        // the fallback when that entry is absent.
        HubApps.register(new HubApp("mail", "utopia.app.mail",
                item("create", "cardboard_package_12x12", Items.f_42009_),
                'O', false, MailAppScreen::new));
        HubApps.register(new HubApp("travel", "utopia.app.travel",
                () -> new ItemStack(Items.f_42584_), 'T', false, TravelAppScreen::new));
        // trade opens a player picker with the "online" argument. Choosing an entry sends a
        // TradePackets.Request carrying that entry's uuid to the server; no trade screen is built
        // by this factory.
        HubApps.register(new HubApp("trade", "utopia.app.trade",
                () -> new ItemStack(Items.f_42740_), 'Y', false,
                parent -> new PickPlayerScreen(parent, Component.m_237115_("utopia.trade.pick"),
                        "online", e -> UtopiaNet.sendToServer(new TradePackets.Request(e.uuid())))));
        HubApps.register(new HubApp("help", "utopia.app.help",
                () -> new ItemStack(Items.f_42517_), '?', false, HelpAppScreen::new));
        // transfer needs a lambda because TransferScreen takes two more arguments, passed here as
        // null and 0L.
        HubApps.register(new HubApp("transfer", "utopia.app.transfer",
                () -> new ItemStack(Items.f_42516_), 'D', false,
                parent -> new TransferScreen(parent, null, 0L)));
        // 아이디어: 버그 앱을 아이디어 모드로 연다.
        HubApps.register(new HubApp("idea", "utopia.app.idea",
                () -> new ItemStack(Items.f_42614_), 'F', false,
                parent -> new BugAppScreen(parent, BugKind.IDEA)));
        // bug uses a BugAppScreen constructor that takes only the parent, while idea passes
        // BugKind.IDEA explicitly.
        HubApps.register(new HubApp("bug", "utopia.app.bug",
                () -> new ItemStack(Items.f_42591_), 'J', false, BugAppScreen::new));
        HubApps.register(new HubApp("pmarket", "utopia.app.pmarket",
                () -> new ItemStack(Items.f_42777_), 'A', false, PlayerMarketScreen::new));
        HubApps.register(new HubApp("donation", "utopia.app.donation",
                () -> new ItemStack(Items.f_42587_), 'K', false, DonationScreen::new));
        HubApps.register(new HubApp("news", "utopia.app.news",
                () -> new ItemStack(Items.f_42676_), 'E', false, NewsScreen::new));
        HubApps.register(new HubApp("taxoffice", "utopia.app.taxoffice",
                () -> new ItemStack(Items.f_42516_), 'N', false, TaxOfficeScreen::new));
        // 관리자: 권한자에게만 타일이 뜬다.
        HubApps.register(new HubApp("admin", "utopia.app.admin",
                () -> new ItemStack(Items.f_42116_), 'X', true, AdminAppScreen::new));
    }

    /** 타 모드 아이템 해석 — 모드가 없으면 빈 칸 대신 fallback 을 쓴다. */
    private static Supplier<ItemStack> item(String ns, String path, Item fallback) {
        // The registry lookup runs each time the supplier is called rather than once at
        // registration.
        return () -> {
            Item it =
                    ForgeRegistries.ITEMS.getValue(new ResourceLocation(ns, path));
            // A null result or Items.f_41852_ counts as missing and yields the fallback item.
            return new ItemStack(it != null && it != Items.f_41852_ ? it : fallback);
        };
    }
}
