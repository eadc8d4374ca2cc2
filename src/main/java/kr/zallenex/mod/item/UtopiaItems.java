/*
 * Registers the mod's items and creative tab under the utopia namespace through two Forge deferred
 * registers, and maps cash face values to their registered items. Each RegistryObject resolves
 * through get() only after its deferred register has run, so forValue and the tab's lambdas depend
 * on registration having happened first.
 */
package kr.zallenex.mod.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class UtopiaItems {
    private UtopiaItems() {}

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "utopia");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "utopia");

    /**
     * These face values line up with DENOMS and forValue, so adding a denomination means changing
     * all three places.
     */
    public static final RegistryObject<Item> COIN_100 = ITEMS.register("coin_100", () -> new CashItem(100));
    public static final RegistryObject<Item> BILL_1000 = ITEMS.register("bill_1000", () -> new CashItem(1000));
    public static final RegistryObject<Item> BILL_10000 = ITEMS.register("bill_10000", () -> new CashItem(10000));
    public static final RegistryObject<Item> BILL_50000 = ITEMS.register("bill_50000", () -> new CashItem(50000));
    public static final RegistryObject<Item> CHEQUE = ITEMS.register("cheque", ChequeItem::new);

    // The tab lists every item except cash and cheques.
    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("utopia", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.utopia"))
            .m_257737_(() -> new ItemStack(BILL_10000.get()))
            .m_257501_((params, out) -> ITEMS.getEntries().stream()
                    .map(RegistryObject::get)
                    .filter(i -> !(i instanceof CashItem) && !(i instanceof ChequeItem))
                    .forEach(out::m_246326_))
            .m_257652_());

    /**
     * Ordered largest first and matches the four CashItem values registered above.
     */
    public static final long[] DENOMS = {50000, 10000, 1000, 100};

    /**
     * Any value other than 50000, 10000 or 1000 falls through to COIN_100, so both 500 and 0 yield
     * the coin item.
     */
    public static Item forValue(long v) {
        return v == 50000 ? BILL_50000.get() : v == 10000 ? BILL_10000.get()
                : v == 1000 ? BILL_1000.get() : COIN_100.get();
    }
}
