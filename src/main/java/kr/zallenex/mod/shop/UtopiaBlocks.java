/*
 * Declares the shop and ATM blocks, their block items and the shop's block entity type under the
 * utopia namespace. The suppliers create entries lazily once the registers are attached to an
 * event bus, so the SHOP.get() and ATM.get() calls inside the item and block entity suppliers
 * depend on the blocks being registered first.
 */
package kr.zallenex.mod.shop;

import kr.zallenex.mod.bank.AtmBlock;
import kr.zallenex.mod.item.UtopiaItems;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 상점과 ATM 블록 등록부.
 */
public final class UtopiaBlocks {

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "utopia");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "utopia");

    public static final RegistryObject<ShopBlock> SHOP = BLOCKS.register("shop", ShopBlock::new);
    public static final RegistryObject<Item> SHOP_ITEM = UtopiaItems.ITEMS.register("shop",
            () -> new BlockItem(SHOP.get(), new Item.Properties()));
    /**
     * The block entity type is valid only for the shop block and is built with a null data-fixer
     * type.
     */
    public static final RegistryObject<BlockEntityType<ShopBlockEntity>> SHOP_BE =
            BLOCK_ENTITIES.register("shop", () -> BlockEntityType.Builder
                    .m_155273_(ShopBlockEntity::new, SHOP.get()).m_58966_(null));

    public static final RegistryObject<AtmBlock> ATM = BLOCKS.register("atm", AtmBlock::new);
    public static final RegistryObject<Item> ATM_ITEM = UtopiaItems.ITEMS.register("atm",
            () -> new BlockItem(ATM.get(), new Item.Properties()));

    private UtopiaBlocks() {}
}
