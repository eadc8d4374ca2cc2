/*
 * Adds a sell-price line to Jade tooltips for the block under the cursor and for dropped item
 * entities. One enum singleton serves both provider interfaces; registerClient binds it to every
 * Block and to ItemEntity, and both appendTooltip paths end in add. add looks up the client-side
 * market row for a stack and writes the unit sell price, multiplied by a value read from the
 * stack, in the sell colour.
 */
package kr.zallenex.mod.client.jade;

import kr.zallenex.core.money.MoneyText;
import kr.zallenex.mod.client.market.ClientMarket;
import kr.zallenex.mod.net.MarketPackets;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade 연동. 마우스 아래 블록/엔티티의 시세(판매가)를 바로 띄운다.
 */
@WailaPlugin
public final class UtopiaJadePlugin implements IWailaPlugin {

    /**
     * Identifier returned by getUid; the same value covers both block and entity tooltips, since
     * one provider serves both.
     */
    private static final ResourceLocation UID = new ResourceLocation("utopia", "market_price");

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // Registering against Block reaches every block, so filtering happens inside appendTooltip
        // instead of at registration.
        registration.registerBlockComponent(Price.INSTANCE, Block.class);
        registration.registerEntityComponent(Price.INSTANCE, ItemEntity.class);
    }

    private enum Price implements IBlockComponentProvider, IEntityComponentProvider {
        INSTANCE;

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            // 물건을 담는 보관 블록은 제외.
            if (holdsItems(accessor)) return;
            // 기반암처럼 안 부서지는 블록은 띄우지 않는다.
            if (accessor.getBlockState().m_60800_(accessor.getLevel(), accessor.getPosition()) < 0) return;
            // Builds a stack from the block so the same stack-keyed market lookup used for dropped
            // items can be reused.
            add(tooltip, new ItemStack(accessor.getBlock().m_5456_()));
        }

        @Override
        public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
            if (accessor.getEntity() instanceof ItemEntity item) add(tooltip, item.m_32055_());
        }

        private static boolean holdsItems(BlockAccessor accessor) {
            if (accessor.getBlock() instanceof EnderChestBlock) return true; // 블록엔티티가 없어도 그 보관함
            BlockEntity be = accessor.getBlockEntity();
            // The interface check catches plain containers, and the capability check catches
            // storage exposing only Forge's item handler; the null guard is needed because many
            // blocks have no block entity.
            return be instanceof Container
                    || (be != null && be.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent());
        }

        private static void add(ITooltip tooltip, ItemStack stack) {
            MarketPackets.PriceRow r = ClientMarket.price(stack);
            // No row, selling turned off, or a unit price of zero or less all show nothing, so
            // untradeable things add no line.
            if (r == null || !r.sellEnabled() || r.sellUnit() <= 0) return;
            tooltip.add(Component.m_237110_("utopia.jade.sell", MoneyText.grouped(r.sellUnit() * stack.m_41613_()))
                    .m_130938_(s -> s.m_178520_(ClientMarket.SELL_RGB)));
        }

        @Override
        public ResourceLocation getUid() {
            return UID;
        }
    }
}
