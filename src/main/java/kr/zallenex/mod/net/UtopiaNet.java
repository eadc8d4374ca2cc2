/*
 * Sets up the one Forge network channel that the mod's client and server talk over, and gives the
 * rest of the code two send helpers for it. The channel is built when the class loads, with its
 * own version string and rules for which remote versions each side accepts. register then attaches
 * every message class to that channel under a numeric discriminator, together with the encoder,
 * decoder and main-thread handler the class supplies. Discriminators come purely from call order,
 * so both sides must run register with the same list before anything goes through sendToServer or
 * sendTo. Those helpers pick the codec from the packet object's class.
 */
package kr.zallenex.mod.net;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Has only static members and builds the channel during class initialization, so whichever
 * reference to UtopiaNet comes first creates it: a register call or a send helper can trigger
 * that.
 */
public final class UtopiaNet {

    /**
     * Version string this side announces during the network handshake. The acceptors below test
     * the remote value without comparing it to this string, so a server announcing "22" still
     * passes a client announcing "23".
     */
    private static final String PROTOCOL = "23";

    /**
     * Forge takes the arguments in the order name, own version, client acceptor, server acceptor.
     * The client acceptor runs on a client against the server's version and fails on null, on a
     * value starting with ABSENT (what Forge reports when the server lacks the channel) and on the
     * vanilla-accept marker, so the client refuses servers without this channel. The server
     * acceptor returns true for every value, so the server admits clients whether or not they
     * carry the channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("utopia", "main"),
            () -> PROTOCOL,
            v -> v != null && !v.startsWith("ABSENT") && !NetworkRegistry.ACCEPTVANILLA.equals(v),
            v -> true);

    /**
     * Private, so the class is reached only through its static members.
     */
    private UtopiaNet() {
    }

    /**
     * Must run on both client and server before any message crosses the channel. Forge matches an
     * incoming packet by its discriminator and an outgoing one by its class, and both lookups only
     * succeed for classes added here. id restarts at zero on each call, so the numbers agree
     * between the two sides only when both run this same list in this same order. Appending a
     * message keeps every existing number. Inserting or reordering one shifts all later numbers
     * and breaks communication with a peer built from the earlier list.
     */
    public static void register() {
        // Called ahead of every messageBuilder call below, so whatever it sets up is in place
        // before the channel gets its first message.
        VersionCheck.register();
        // Each id++ below hands out the current value and then advances it, so the first message
        // gets 0, the second gets 1, and in general the Nth gets N-1 until the jump further down.
        int id = 0;
        // Every entry follows one pattern: the class, its discriminator, the one direction it may
        // travel, an encoder that writes it to the buffer, a decoder that must read the fields
        // back in the same order, and a handler. consumerMainThread queues that handler onto the
        // receiving side's main game thread and marks the packet handled, so handlers can touch
        // game state without a thread hand-off of their own. OpenHubPacket takes id 0 and goes
        // from server to client.
        CHANNEL.messageBuilder(OpenHubPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenHubPacket::encode).decoder(OpenHubPacket::decode)
                .consumerMainThread(OpenHubPacket::handle).add();
        // SyncRolePacket and the next two client-bound messages take ids 1, 2 and 3. Their place
        // in this method fixes those numbers, not their class names.
        CHANNEL.messageBuilder(SyncRolePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncRolePacket::encode).decoder(SyncRolePacket::decode)
                .consumerMainThread(SyncRolePacket::handle).add();
        CHANNEL.messageBuilder(SyncBalancePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncBalancePacket::encode).decoder(SyncBalancePacket::decode)
                .consumerMainThread(SyncBalancePacket::handle).add();
        CHANNEL.messageBuilder(NotifyPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(NotifyPacket::encode).decoder(NotifyPacket::decode)
                .consumerMainThread(NotifyPacket::handle).add();
        // WalletPackets pairs a server-bound Request (id 4) with a client-bound Data (id 5).
        // Nested classes are separate messages with separate discriminators, so each needs its own
        // builder entry.
        CHANNEL.messageBuilder(WalletPackets.Request.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(WalletPackets.Request::encode).decoder(WalletPackets.Request::decode)
                .consumerMainThread(WalletPackets.Request::handle).add();
        CHANNEL.messageBuilder(WalletPackets.Data.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WalletPackets.Data::encode).decoder(WalletPackets.Data::decode)
                .consumerMainThread(WalletPackets.Data::handle).add();
        // PlayerListPackets contributes ids 6 to 8: two PLAY_TO_SERVER entries and then one
        // PLAY_TO_CLIENT entry. Direction is fixed per class, so a reply has to be a different
        // class from the request it answers.
        CHANNEL.messageBuilder(PlayerListPackets.Request.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PlayerListPackets.Request::encode).decoder(PlayerListPackets.Request::decode)
                .consumerMainThread(PlayerListPackets.Request::handle).add();
        CHANNEL.messageBuilder(PlayerListPackets.ToggleFavorite.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PlayerListPackets.ToggleFavorite::encode).decoder(PlayerListPackets.ToggleFavorite::decode)
                .consumerMainThread(PlayerListPackets.ToggleFavorite::handle).add();
        CHANNEL.messageBuilder(PlayerListPackets.Data.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlayerListPackets.Data::encode).decoder(PlayerListPackets.Data::decode)
                .consumerMainThread(PlayerListPackets.Data::handle).add();
        // TransferPackets takes ids 9 and 10, request toward the server first and result toward
        // the client second.
        CHANNEL.messageBuilder(TransferPackets.Request.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TransferPackets.Request::encode).decoder(TransferPackets.Request::decode)
                .consumerMainThread(TransferPackets.Request::handle).add();
        CHANNEL.messageBuilder(TransferPackets.Result.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TransferPackets.Result::encode).decoder(TransferPackets.Result::decode)
                .consumerMainThread(TransferPackets.Result::handle).add();
        // NotificationPackets follows the same request-then-data shape with ids 11 and 12.
        CHANNEL.messageBuilder(NotificationPackets.Request.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(NotificationPackets.Request::encode).decoder(NotificationPackets.Request::decode)
                .consumerMainThread(NotificationPackets.Request::handle).add();
        CHANNEL.messageBuilder(NotificationPackets.Data.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(NotificationPackets.Data::encode).decoder(NotificationPackets.Data::decode)
                .consumerMainThread(NotificationPackets.Data::handle).add();
        // InvitePackets spans seven consecutive ids, 13 to 19. It starts with OpenVerify
        // travelling to the client and alternates direction after that, and all seven must keep
        // their relative order for those numbers to hold.
        CHANNEL.messageBuilder(InvitePackets.OpenVerify.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(InvitePackets.OpenVerify::encode).decoder(InvitePackets.OpenVerify::decode)
                .consumerMainThread(InvitePackets.OpenVerify::handle).add();
        CHANNEL.messageBuilder(InvitePackets.VerifyCode.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(InvitePackets.VerifyCode::encode).decoder(InvitePackets.VerifyCode::decode)
                .consumerMainThread(InvitePackets.VerifyCode::handle).add();
        CHANNEL.messageBuilder(InvitePackets.VerifyResult.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(InvitePackets.VerifyResult::encode).decoder(InvitePackets.VerifyResult::decode)
                .consumerMainThread(InvitePackets.VerifyResult::handle).add();
        CHANNEL.messageBuilder(InvitePackets.Create.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(InvitePackets.Create::encode).decoder(InvitePackets.Create::decode)
                .consumerMainThread(InvitePackets.Create::handle).add();
        CHANNEL.messageBuilder(InvitePackets.CreateResult.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(InvitePackets.CreateResult::encode).decoder(InvitePackets.CreateResult::decode)
                .consumerMainThread(InvitePackets.CreateResult::handle).add();
        CHANNEL.messageBuilder(InvitePackets.MyInvitesRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(InvitePackets.MyInvitesRequest::encode).decoder(InvitePackets.MyInvitesRequest::decode)
                .consumerMainThread(InvitePackets.MyInvitesRequest::handle).add();
        CHANNEL.messageBuilder(InvitePackets.MyInvites.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(InvitePackets.MyInvites::encode).decoder(InvitePackets.MyInvites::decode)
                .consumerMainThread(InvitePackets.MyInvites::handle).add();
        // These LandPackets entries take ids 20 to 23. Other LandPackets classes are added near
        // the end with ids 104, 105 and 108 to 110, so a class's discriminator depends on where it
        // sits in this method, not on which outer class holds it.
        CHANNEL.messageBuilder(LandPackets.MapRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(LandPackets.MapRequest::encode).decoder(LandPackets.MapRequest::decode)
                .consumerMainThread(LandPackets.MapRequest::handle).add();
        CHANNEL.messageBuilder(LandPackets.MapData.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LandPackets.MapData::encode).decoder(LandPackets.MapData::decode)
                .consumerMainThread(LandPackets.MapData::handle).add();
        CHANNEL.messageBuilder(LandPackets.Action.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(LandPackets.Action::encode).decoder(LandPackets.Action::decode)
                .consumerMainThread(LandPackets.Action::handle).add();
        CHANNEL.messageBuilder(LandPackets.ActionResult.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LandPackets.ActionResult::encode).decoder(LandPackets.ActionResult::decode)
                .consumerMainThread(LandPackets.ActionResult::handle).add();
        // PartyPackets takes ids 24 to 27, alternating server-bound and client-bound in that
        // order.
        CHANNEL.messageBuilder(PartyPackets.Request.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PartyPackets.Request::encode).decoder(PartyPackets.Request::decode)
                .consumerMainThread(PartyPackets.Request::handle).add();
        CHANNEL.messageBuilder(PartyPackets.Data.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PartyPackets.Data::encode).decoder(PartyPackets.Data::decode)
                .consumerMainThread(PartyPackets.Data::handle).add();
        CHANNEL.messageBuilder(PartyPackets.Action.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PartyPackets.Action::encode).decoder(PartyPackets.Action::decode)
                .consumerMainThread(PartyPackets.Action::handle).add();
        CHANNEL.messageBuilder(PartyPackets.Result.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PartyPackets.Result::encode).decoder(PartyPackets.Result::decode)
                .consumerMainThread(PartyPackets.Result::handle).add();
        // MarketPackets.Prices opens the market block with id 28. It is a client-bound message
        // with no server-bound class registered just before it, and the block runs through
        // DeliverResult at id 36. AdminItem (68), QuoteRequest (102) and QuoteData (103) belong to
        // the same outer class but sit outside this range.
        CHANNEL.messageBuilder(MarketPackets.Prices.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MarketPackets.Prices::encode).decoder(MarketPackets.Prices::decode)
                .consumerMainThread(MarketPackets.Prices::handle).add();
        CHANNEL.messageBuilder(MarketPackets.DetailRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MarketPackets.DetailRequest::encode).decoder(MarketPackets.DetailRequest::decode)
                .consumerMainThread(MarketPackets.DetailRequest::handle).add();
        CHANNEL.messageBuilder(MarketPackets.Detail.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MarketPackets.Detail::encode).decoder(MarketPackets.Detail::decode)
                .consumerMainThread(MarketPackets.Detail::handle).add();
        CHANNEL.messageBuilder(MarketPackets.Trade.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MarketPackets.Trade::encode).decoder(MarketPackets.Trade::decode)
                .consumerMainThread(MarketPackets.Trade::handle).add();
        CHANNEL.messageBuilder(MarketPackets.TradeResult.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MarketPackets.TradeResult::encode).decoder(MarketPackets.TradeResult::decode)
                .consumerMainThread(MarketPackets.TradeResult::handle).add();
        CHANNEL.messageBuilder(MarketPackets.QuestRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MarketPackets.QuestRequest::encode).decoder(MarketPackets.QuestRequest::decode)
                .consumerMainThread(MarketPackets.QuestRequest::handle).add();
        CHANNEL.messageBuilder(MarketPackets.QuestData.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MarketPackets.QuestData::encode).decoder(MarketPackets.QuestData::decode)
                .consumerMainThread(MarketPackets.QuestData::handle).add();
        CHANNEL.messageBuilder(MarketPackets.Deliver.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MarketPackets.Deliver::encode).decoder(MarketPackets.Deliver::decode)
                .consumerMainThread(MarketPackets.Deliver::handle).add();
        CHANNEL.messageBuilder(MarketPackets.DeliverResult.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MarketPackets.DeliverResult::encode).decoder(MarketPackets.DeliverResult::decode)
                .consumerMainThread(MarketPackets.DeliverResult::handle).add();
        // CashPackets registers only Result, id 37, travelling to the client; no server-bound
        // CashPackets class is added anywhere in this method.
        CHANNEL.messageBuilder(CashPackets.Result.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CashPackets.Result::encode).decoder(CashPackets.Result::decode)
                .consumerMainThread(CashPackets.Result::handle).add();
        // TravelPackets takes ids 38 to 41 as two server-bound and client-bound pairs: Action with
        // Data, then RenameHome with RenameResult.
        CHANNEL.messageBuilder(TravelPackets.Action.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TravelPackets.Action::encode).decoder(TravelPackets.Action::decode)
                .consumerMainThread(TravelPackets.Action::handle).add();
        CHANNEL.messageBuilder(TravelPackets.Data.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TravelPackets.Data::encode).decoder(TravelPackets.Data::decode)
                .consumerMainThread(TravelPackets.Data::handle).add();
        CHANNEL.messageBuilder(TravelPackets.RenameHome.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TravelPackets.RenameHome::encode).decoder(TravelPackets.RenameHome::decode)
                .consumerMainThread(TravelPackets.RenameHome::handle).add();
        CHANNEL.messageBuilder(TravelPackets.RenameResult.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TravelPackets.RenameResult::encode).decoder(TravelPackets.RenameResult::decode)
                .consumerMainThread(TravelPackets.RenameResult::handle).add();
        // MailPackets adds three server-bound classes in a row, Compose, Send and Claim (ids 42 to
        // 44), before its single client-bound Inbox at 45. Not every group here registers one
        // reply class per request class.
        CHANNEL.messageBuilder(MailPackets.Compose.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MailPackets.Compose::encode).decoder(MailPackets.Compose::decode)
                .consumerMainThread(MailPackets.Compose::handle).add();
        CHANNEL.messageBuilder(MailPackets.Send.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MailPackets.Send::encode).decoder(MailPackets.Send::decode)
                .consumerMainThread(MailPackets.Send::handle).add();
        CHANNEL.messageBuilder(MailPackets.Claim.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MailPackets.Claim::encode).decoder(MailPackets.Claim::decode)
                .consumerMainThread(MailPackets.Claim::handle).add();
        CHANNEL.messageBuilder(MailPackets.Inbox.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MailPackets.Inbox::encode).decoder(MailPackets.Inbox::decode)
                .consumerMainThread(MailPackets.Inbox::handle).add();
        // ShopPackets starts with the client-bound View at id 46, and its two server-bound classes
        // follow at 47 and 48.
        CHANNEL.messageBuilder(ShopPackets.View.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ShopPackets.View::encode).decoder(ShopPackets.View::decode)
                .consumerMainThread(ShopPackets.View::handle).add();
        CHANNEL.messageBuilder(ShopPackets.Trade.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ShopPackets.Trade::encode).decoder(ShopPackets.Trade::decode)
                .consumerMainThread(ShopPackets.Trade::handle).add();
        CHANNEL.messageBuilder(ShopPackets.Configure.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ShopPackets.Configure::encode).decoder(ShopPackets.Configure::decode)
                .consumerMainThread(ShopPackets.Configure::handle).add();
        // TradePackets registers two server-bound classes, Request (49) and Update (50), and one
        // client-bound State (51).
        CHANNEL.messageBuilder(TradePackets.Request.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TradePackets.Request::encode).decoder(TradePackets.Request::decode)
                .consumerMainThread(TradePackets.Request::handle).add();
        CHANNEL.messageBuilder(TradePackets.Update.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TradePackets.Update::encode).decoder(TradePackets.Update::decode)
                .consumerMainThread(TradePackets.Update::handle).add();
        CHANNEL.messageBuilder(TradePackets.State.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TradePackets.State::encode).decoder(TradePackets.State::decode)
                .consumerMainThread(TradePackets.State::handle).add();
        // BankPackets registers one server-bound Action (52) and two client-bound classes, Data
        // (53) and Failure (54). Which of those two an Action leads to is decided in the handlers,
        // not by this registration.
        CHANNEL.messageBuilder(BankPackets.Action.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BankPackets.Action::encode).decoder(BankPackets.Action::decode)
                .consumerMainThread(BankPackets.Action::handle).add();
        CHANNEL.messageBuilder(BankPackets.Data.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BankPackets.Data::encode).decoder(BankPackets.Data::decode)
                .consumerMainThread(BankPackets.Data::handle).add();
        CHANNEL.messageBuilder(BankPackets.Failure.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BankPackets.Failure::encode).decoder(BankPackets.Failure::decode)
                .consumerMainThread(BankPackets.Failure::handle).add();
        // BugPackets spans ids 55 to 60. Its last two, Submit and Review, are both server-bound
        // with no client-bound class registered after them.
        CHANNEL.messageBuilder(BugPackets.ListRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BugPackets.ListRequest::encode).decoder(BugPackets.ListRequest::decode)
                .consumerMainThread(BugPackets.ListRequest::handle).add();
        CHANNEL.messageBuilder(BugPackets.ListData.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BugPackets.ListData::encode).decoder(BugPackets.ListData::decode)
                .consumerMainThread(BugPackets.ListData::handle).add();
        CHANNEL.messageBuilder(BugPackets.DetailRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BugPackets.DetailRequest::encode).decoder(BugPackets.DetailRequest::decode)
                .consumerMainThread(BugPackets.DetailRequest::handle).add();
        CHANNEL.messageBuilder(BugPackets.Detail.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BugPackets.Detail::encode).decoder(BugPackets.Detail::decode)
                .consumerMainThread(BugPackets.Detail::handle).add();
        CHANNEL.messageBuilder(BugPackets.Submit.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BugPackets.Submit::encode).decoder(BugPackets.Submit::decode)
                .consumerMainThread(BugPackets.Submit::handle).add();
        CHANNEL.messageBuilder(BugPackets.Review.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BugPackets.Review::encode).decoder(BugPackets.Review::decode)
                .consumerMainThread(BugPackets.Review::handle).add();
        // AdminPackets is split across three separate runs, 61 to 63, 66 to 67 and 72. Gathering
        // them together would renumber every message in between.
        CHANNEL.messageBuilder(AdminPackets.SettingsRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminPackets.SettingsRequest::encode).decoder(AdminPackets.SettingsRequest::decode)
                .consumerMainThread(AdminPackets.SettingsRequest::handle).add();
        CHANNEL.messageBuilder(AdminPackets.SettingsData.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdminPackets.SettingsData::encode).decoder(AdminPackets.SettingsData::decode)
                .consumerMainThread(AdminPackets.SettingsData::handle).add();
        CHANNEL.messageBuilder(AdminPackets.Set.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminPackets.Set::encode).decoder(AdminPackets.Set::decode)
                .consumerMainThread(AdminPackets.Set::handle).add();
        // RankingPackets takes ids 64 and 65 and sits between the two AdminPackets runs.
        CHANNEL.messageBuilder(RankingPackets.Request.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RankingPackets.Request::encode).decoder(RankingPackets.Request::decode)
                .consumerMainThread(RankingPackets.Request::handle).add();
        CHANNEL.messageBuilder(RankingPackets.Data.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RankingPackets.Data::encode).decoder(RankingPackets.Data::decode)
                .consumerMainThread(RankingPackets.Data::handle).add();
        CHANNEL.messageBuilder(AdminPackets.SummaryRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminPackets.SummaryRequest::encode).decoder(AdminPackets.SummaryRequest::decode)
                .consumerMainThread(AdminPackets.SummaryRequest::handle).add();
        CHANNEL.messageBuilder(AdminPackets.Summary.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdminPackets.Summary::encode).decoder(AdminPackets.Summary::decode)
                .consumerMainThread(AdminPackets.Summary::handle).add();
        // MarketPackets.AdminItem takes id 68, well after the main market block at 28 to 36.
        // Moving it beside its siblings would shift the ids of everything between the two spots.
        CHANNEL.messageBuilder(MarketPackets.AdminItem.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MarketPackets.AdminItem::encode).decoder(MarketPackets.AdminItem::decode)
                .consumerMainThread(MarketPackets.AdminItem::handle).add();
        // PartyHudPacket is a standalone client-bound message with id 69.
        CHANNEL.messageBuilder(PartyHudPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PartyHudPacket::encode).decoder(PartyHudPacket::decode)
                .consumerMainThread(PartyHudPacket::handle).add();
        // AssetPackets takes ids 70 and 71, request to the server and then data to the client.
        CHANNEL.messageBuilder(AssetPackets.Request.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AssetPackets.Request::encode).decoder(AssetPackets.Request::decode)
                .consumerMainThread(AssetPackets.Request::handle).add();
        CHANNEL.messageBuilder(AssetPackets.Data.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AssetPackets.Data::encode).decoder(AssetPackets.Data::decode)
                .consumerMainThread(AssetPackets.Data::handle).add();
        // AdminPackets.Money is server-bound with id 72 and has no client-bound partner registered
        // next to it.
        CHANNEL.messageBuilder(AdminPackets.Money.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(AdminPackets.Money::encode).decoder(AdminPackets.Money::decode)
                .consumerMainThread(AdminPackets.Money::handle).add();
        // FlowPackets takes ids 73 to 76 as two request-and-data pairs: LogRequest with LogData,
        // then TrendRequest with TrendData.
        CHANNEL.messageBuilder(FlowPackets.LogRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(FlowPackets.LogRequest::encode).decoder(FlowPackets.LogRequest::decode)
                .consumerMainThread(FlowPackets.LogRequest::handle).add();
        CHANNEL.messageBuilder(FlowPackets.LogData.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FlowPackets.LogData::encode).decoder(FlowPackets.LogData::decode)
                .consumerMainThread(FlowPackets.LogData::handle).add();
        CHANNEL.messageBuilder(FlowPackets.TrendRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(FlowPackets.TrendRequest::encode).decoder(FlowPackets.TrendRequest::decode)
                .consumerMainThread(FlowPackets.TrendRequest::handle).add();
        CHANNEL.messageBuilder(FlowPackets.TrendData.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FlowPackets.TrendData::encode).decoder(FlowPackets.TrendData::decode)
                .consumerMainThread(FlowPackets.TrendData::handle).add();
        // LandQuotePackets takes ids 77 and 78 here. Its ExtendRequest and ExtendQuote come much
        // later at 106 and 107.
        CHANNEL.messageBuilder(LandQuotePackets.Request.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(LandQuotePackets.Request::encode).decoder(LandQuotePackets.Request::decode)
                .consumerMainThread(LandQuotePackets.Request::handle).add();
        CHANNEL.messageBuilder(LandQuotePackets.Quote.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LandQuotePackets.Quote::encode).decoder(LandQuotePackets.Quote::decode)
                .consumerMainThread(LandQuotePackets.Quote::handle).add();
        // PlayerMarketPackets takes ids 79 and 80 in request-then-data order.
        CHANNEL.messageBuilder(PlayerMarketPackets.Request.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PlayerMarketPackets.Request::encode).decoder(PlayerMarketPackets.Request::decode)
                .consumerMainThread(PlayerMarketPackets.Request::handle).add();
        CHANNEL.messageBuilder(PlayerMarketPackets.Data.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlayerMarketPackets.Data::encode).decoder(PlayerMarketPackets.Data::decode)
                .consumerMainThread(PlayerMarketPackets.Data::handle).add();
        // DonationPackets registers only the server-bound Donate, id 81.
        CHANNEL.messageBuilder(DonationPackets.Donate.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DonationPackets.Donate::encode).decoder(DonationPackets.Donate::decode)
                .consumerMainThread(DonationPackets.Donate::handle).add();
        // NewsPackets takes ids 82 and 83, a server-bound Request followed by a client-bound
        // Issue.
        CHANNEL.messageBuilder(NewsPackets.Request.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(NewsPackets.Request::encode).decoder(NewsPackets.Request::decode)
                .consumerMainThread(NewsPackets.Request::handle).add();
        CHANNEL.messageBuilder(NewsPackets.Issue.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(NewsPackets.Issue::encode).decoder(NewsPackets.Issue::decode)
                .consumerMainThread(NewsPackets.Issue::handle).add();
        // AdminStatusPackets registers only the client-bound Status, id 84.
        CHANNEL.messageBuilder(AdminStatusPackets.Status.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AdminStatusPackets.Status::encode).decoder(AdminStatusPackets.Status::decode)
                .consumerMainThread(AdminStatusPackets.Status::handle).add();
        // TaxOfficePackets registers one server-bound class (85) followed by three client-bound
        // ones, Summary, History and Settlements (86 to 88).
        CHANNEL.messageBuilder(TaxOfficePackets.Request.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TaxOfficePackets.Request::encode).decoder(TaxOfficePackets.Request::decode)
                .consumerMainThread(TaxOfficePackets.Request::handle).add();
        CHANNEL.messageBuilder(TaxOfficePackets.Summary.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TaxOfficePackets.Summary::encode).decoder(TaxOfficePackets.Summary::decode)
                .consumerMainThread(TaxOfficePackets.Summary::handle).add();
        CHANNEL.messageBuilder(TaxOfficePackets.History.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TaxOfficePackets.History::encode).decoder(TaxOfficePackets.History::decode)
                .consumerMainThread(TaxOfficePackets.History::handle).add();
        CHANNEL.messageBuilder(TaxOfficePackets.Settlements.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TaxOfficePackets.Settlements::encode).decoder(TaxOfficePackets.Settlements::decode)
                .consumerMainThread(TaxOfficePackets.Settlements::handle).add();
        // DisplayPackets spans ids 89 to 94: HoloRequest, HoloList, HoloEdit, Announce and
        // Restart, then RestartStatus toward the client.
        CHANNEL.messageBuilder(DisplayPackets.HoloRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DisplayPackets.HoloRequest::encode).decoder(DisplayPackets.HoloRequest::decode)
                .consumerMainThread(DisplayPackets.HoloRequest::handle).add();
        CHANNEL.messageBuilder(DisplayPackets.HoloList.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DisplayPackets.HoloList::encode).decoder(DisplayPackets.HoloList::decode)
                .consumerMainThread(DisplayPackets.HoloList::handle).add();
        CHANNEL.messageBuilder(DisplayPackets.HoloEdit.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DisplayPackets.HoloEdit::encode).decoder(DisplayPackets.HoloEdit::decode)
                .consumerMainThread(DisplayPackets.HoloEdit::handle).add();
        CHANNEL.messageBuilder(DisplayPackets.Announce.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DisplayPackets.Announce::encode).decoder(DisplayPackets.Announce::decode)
                .consumerMainThread(DisplayPackets.Announce::handle).add();
        CHANNEL.messageBuilder(DisplayPackets.Restart.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DisplayPackets.Restart::encode).decoder(DisplayPackets.Restart::decode)
                .consumerMainThread(DisplayPackets.Restart::handle).add();
        CHANNEL.messageBuilder(DisplayPackets.RestartStatus.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DisplayPackets.RestartStatus::encode).decoder(DisplayPackets.RestartStatus::decode)
                .consumerMainThread(DisplayPackets.RestartStatus::handle).add();
        // PartyMapPacket, id 95, is the last message before the jump in numbering.
        CHANNEL.messageBuilder(PartyMapPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PartyMapPacket::encode).decoder(PartyMapPacket::decode)
                .consumerMainThread(PartyMapPacket::handle).add();
        // id is 96 here, and adding 2 makes it 98, so discriminators 96 and 97 are never assigned
        // and TabletPackets.SetOpen gets 98. Removing this jump would pull every following message
        // down by two.
        id += 2; // two ids left unused
        // TabletPackets takes ids 98 to 101 as two server-bound and client-bound pairs: SetOpen
        // with Pose, then Button with ButtonUpdate.
        CHANNEL.messageBuilder(TabletPackets.SetOpen.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TabletPackets.SetOpen::encode).decoder(TabletPackets.SetOpen::decode)
                .consumerMainThread(TabletPackets.SetOpen::handle).add();
        CHANNEL.messageBuilder(TabletPackets.Pose.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TabletPackets.Pose::encode).decoder(TabletPackets.Pose::decode)
                .consumerMainThread(TabletPackets.Pose::handle).add();
        CHANNEL.messageBuilder(TabletPackets.Button.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TabletPackets.Button::encode).decoder(TabletPackets.Button::decode)
                .consumerMainThread(TabletPackets.Button::handle).add();
        CHANNEL.messageBuilder(TabletPackets.ButtonUpdate.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TabletPackets.ButtonUpdate::encode).decoder(TabletPackets.ButtonUpdate::decode)
                .consumerMainThread(TabletPackets.ButtonUpdate::handle).add();
        // MarketPackets.QuoteRequest and QuoteData take ids 102 and 103.
        CHANNEL.messageBuilder(MarketPackets.QuoteRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MarketPackets.QuoteRequest::encode).decoder(MarketPackets.QuoteRequest::decode)
                .consumerMainThread(MarketPackets.QuoteRequest::handle).add();
        CHANNEL.messageBuilder(MarketPackets.QuoteData.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MarketPackets.QuoteData::encode).decoder(MarketPackets.QuoteData::decode)
                .consumerMainThread(MarketPackets.QuoteData::handle).add();
        // LandPackets.MineRequest and MineData take ids 104 and 105.
        CHANNEL.messageBuilder(LandPackets.MineRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(LandPackets.MineRequest::encode).decoder(LandPackets.MineRequest::decode)
                .consumerMainThread(LandPackets.MineRequest::handle).add();
        CHANNEL.messageBuilder(LandPackets.MineData.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LandPackets.MineData::encode).decoder(LandPackets.MineData::decode)
                .consumerMainThread(LandPackets.MineData::handle).add();
        // LandQuotePackets.ExtendRequest and ExtendQuote take ids 106 and 107.
        CHANNEL.messageBuilder(LandQuotePackets.ExtendRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(LandQuotePackets.ExtendRequest::encode).decoder(LandQuotePackets.ExtendRequest::decode)
                .consumerMainThread(LandQuotePackets.ExtendRequest::handle).add();
        CHANNEL.messageBuilder(LandQuotePackets.ExtendQuote.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LandQuotePackets.ExtendQuote::encode).decoder(LandQuotePackets.ExtendQuote::decode)
                .consumerMainThread(LandQuotePackets.ExtendQuote::handle).add();
        // LandPackets.SaleRequest and SalePage take ids 108 and 109.
        CHANNEL.messageBuilder(LandPackets.SaleRequest.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(LandPackets.SaleRequest::encode).decoder(LandPackets.SaleRequest::decode)
                .consumerMainThread(LandPackets.SaleRequest::handle).add();
        CHANNEL.messageBuilder(LandPackets.SalePage.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LandPackets.SalePage::encode).decoder(LandPackets.SalePage::decode)
                .consumerMainThread(LandPackets.SalePage::handle).add();
        // BuyListing is the last entry, id 110, which makes 109 registered messages over ids 0 to
        // 110 minus the two skipped. A message appended after it would take 111.
        CHANNEL.messageBuilder(LandPackets.BuyListing.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(LandPackets.BuyListing::encode).decoder(LandPackets.BuyListing::decode)
                .consumerMainThread(LandPackets.BuyListing::handle).add();
    }

    /**
     * Sends from the client to the server over the client's current connection, so only
     * client-side code can use it. packet must be an instance of a class registered above, because
     * the channel finds the discriminator and encoder through the object's class. The matching
     * entry should be PLAY_TO_SERVER, since a message arriving in the wrong direction is not
     * handled.
     */
    public static void sendToServer(Object packet) {
        CHANNEL.sendToServer(packet);
    }

    /**
     * Sends one message to a single player's connection. PacketDistributor.PLAYER takes a
     * supplier, which here simply returns the given player. The class rule of sendToServer
     * applies, with PLAY_TO_CLIENT entries fitting this direction. Because the server acceptor
     * admits any client, the target may be a player whose client lacks this channel.
     */
    public static void sendTo(ServerPlayer player, Object packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
