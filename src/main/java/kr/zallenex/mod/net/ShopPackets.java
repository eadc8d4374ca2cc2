/*
 * Carries the block-placed shop's traffic. The server sends View to open the shop screen with the
 * owner, item, price, stock and the viewer's balance. The client sends Trade to buy or sell a
 * quantity, and Configure for owner settings. The server only decodes these and forwards them with
 * the sender to ShopService. Configure additionally relays a non-empty result key back as a
 * CashPackets.Result.
 */
package kr.zallenex.mod.net;

import java.util.function.Supplier;

import kr.zallenex.mod.shop.ShopService;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 상점 — 매장 열기(서→클)와 거래·설정(클→서). */
public final class ShopPackets {

    private ShopPackets() {}

    /** S→C: 매장 UI를 연다. */
    public record View(BlockPos pos, String owner, ItemStack item, long price, boolean buying,
                       int stock, int space, int have, long balance, boolean isOwner) {
        /**
         * The write order and the 32 limit for the owner name must match decode field by field.
         */
        public void encode(FriendlyByteBuf b) {
            b.m_130064_(pos); b.m_130072_(owner, 32); b.m_130055_(item); b.writeLong(price);
            b.writeBoolean(buying); b.m_130130_(stock); b.m_130130_(space); b.m_130130_(have);
            b.writeLong(balance); b.writeBoolean(isOwner);
        }

        public static View decode(FriendlyByteBuf b) {
            return new View(b.m_130135_(), b.m_130136_(32), b.m_130267_(), b.readLong(),
                    b.readBoolean(), b.m_130242_(), b.m_130242_(), b.m_130242_(),
                    b.readLong(), b.readBoolean());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The shop screen opens only on a client distribution. Elsewhere the packet is just
            // marked handled.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.openShop(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /** C→S: 거래(qty 개). */
    public record Trade(BlockPos pos, int qty) {
        public void encode(FriendlyByteBuf b) { b.m_130064_(pos); b.m_130130_(qty); }
        public static Trade decode(FriendlyByteBuf b) { return new Trade(b.m_130135_(), b.m_130242_()); }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            // The position and quantity are passed as decoded. No reply is sent from this handler.
            if (player != null) ShopService.trade(player, pos, qty);
        }
    }

    /** C→S: 주인 설정 변경(action, value). */
    public record Configure(BlockPos pos, String action, long value) {
        /**
         * The action name is limited to 16 on both sides.
         */
        public void encode(FriendlyByteBuf b) { b.m_130064_(pos); b.m_130072_(action, 16); b.writeLong(value); }
        public static Configure decode(FriendlyByteBuf b) {
            return new Configure(b.m_130135_(), b.m_130136_(16), b.readLong());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer player = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (player != null) {
                // An empty key means there is nothing to report, so the client gets a Result
                // message only when configure returns a non-empty key.
                String k = ShopService.configure(player, pos, action, value);
                if (!k.isEmpty()) UtopiaNet.sendTo(player, new CashPackets.Result(k));
            }
        }
    }
}
