/*
 * Carries the admin panel's traffic between client and server: empty request records ask the
 * server for data, and the server answers with data records that the client hands to ClientNet.
 * Settings and summary reads are built inside a database task, and the result is passed to the
 * server executor so the network send happens on the server thread. A Set change replies with its
 * result key and then reruns send to push fresh rows. Money actions resolve to a
 * CashPackets.Result that is sent only when its key is not empty. Each record's encode and decode
 * must keep the same field order.
 */
package kr.zallenex.mod.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import kr.zallenex.core.bank.BankRates;
import kr.zallenex.core.market.PriceIndex;
import kr.zallenex.core.market.PublishedMarket;
import kr.zallenex.core.market.PurchaseIndex;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.core.player.PlayerRepository;
import kr.zallenex.mod.admin.AdminMoney;
import kr.zallenex.mod.admin.EconomySettings;
import kr.zallenex.mod.admin.SettingsHelp;
import kr.zallenex.mod.admin.SettingsLayout;
import kr.zallenex.mod.economy.EconomyService;
import kr.zallenex.mod.perm.AdminSync;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Admin panel packets: the economy settings, the economy summary and the money actions. Every server-side handler
 * re-checks OP before doing anything.
 */
public final class AdminPackets {
    /**
     * Holds only static helpers and nested records, so it is never instantiated.
     */
    private AdminPackets() {}

    /** One setting row, fully populated server-side: its {@code section}/{@code group} (the layout buckets, via
     * {@link SettingsLayout}) and the help text ({@link SettingsHelp}: {@code title} + {@code summary}). */
    public record Row(String path, String section, String group, String title, String summary, String label, String type, String value,
                      String min, String max) {
        /** Without a group or summary; the title is the label's first line. */
        public Row(String path, String section, String label, String type, String value, String min, String max) {
            // Takes the text before the first newline as the title, so a label "Rate\nper day"
            // gives the title "Rate", and a label without a newline becomes its own title; group
            // and summary stay empty.
            this(path, section, "", label.split("\n")[0], "", label, type, value, min, max);
        }
    }

    /** A settings category that has at least one row; title resolved server-side. */
    public record Category(String id, String title) {}

    /** Request the settings screen's data. */
    public record SettingsRequest() {
        /**
         * Carries no fields, so nothing is written and decode reads nothing.
         */
        public void encode(FriendlyByteBuf b) {}

        public static SettingsRequest decode(FriendlyByteBuf b) {
            return new SettingsRequest();
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            // The packet is marked handled before the permission check, so a request from a non-OP
            // is consumed and dropped with no reply, unlike Set and Money, which answer with
            // no_permission.
            ctx.get().setPacketHandled(true);
            if (p == null || !AdminSync.isOp(p)) return;
            send(p);
        }
    }

    /** Build the rows off the main thread and send them to the player. */
    static void send(ServerPlayer p) {
        UtopiaServer u = UtopiaServer.get();
        // The rate policy is read on the calling thread before the database task is queued; the
        // task only uses the captured value.
        BankRates.Policy policy = kr.zallenex.mod.bank.BankActions.ratePolicy();
        // The whole read runs as one database task, and its result is handed to the server
        // executor so sendTo runs on the server thread.
        u.db().submit(c -> {
            // The published flag decides which entries EconomySettings lists, and it is also sent
            // back inverted as canRebase.
            boolean published = PublishedMarket.active(c);
            List<Row> rows = new ArrayList<>();
            for (EconomySettings.Entry e : EconomySettings.entries(published)) {
                var range = e.spec().getRange();
                SettingsLayout.Place place = e.place();
                var d = SettingsHelp.describe(e.path());
                // A spec with no range sends empty min and max strings instead of numbers.
                rows.add(new Row(e.path(), place.category(), place.group(),
                        d.title(), d.summary(), e.label(), e.type(), EconomySettings.display(e),
                        range == null ? "" : String.valueOf(range.getMin()),
                        range == null ? "" : String.valueOf(range.getMax())));
            }
            // only categories that have rows, in layout order
            List<Category> cats = new ArrayList<>();
            for (SettingsLayout.Category c0 : SettingsLayout.categories()) {
                // A layout category is kept only if at least one row's section equals its id;
                // every row is scanned for each category.
                if (rows.stream().anyMatch(r -> r.section().equals(c0.id()))) {
                    cats.add(new Category(c0.id(), c0.title()));
                }
            }
            BankRates rates = BankRates.current(c, policy);
            // The daily percent is derived from the same reference rate that is sent alongside it,
            // so both come from one BankRates read.
            return new SettingsData(rows, rates.referenceBps(), kr.zallenex.mod.bank.BankActions.termDailyPercent(rates.referenceBps()),
                    rates.loanBps(), rates.transferFeeBps(), cats, !published);
        }).thenAcceptAsync(data -> UtopiaNet.sendTo(p, data), u.server());
    }

    /**
     * Server-to-client reply for the settings screen; rows and categories arrive already resolved,
     * so the client needs no layout or help lookup of its own.
     */
    public record SettingsData(List<Row> rows, int referenceBps, String termDailyPercent, int loanBps, int transferFeeBps,
                               List<Category> categories, boolean canRebase) {
        /** Formats basis points as a percent. */
        public String percent(int bps) {
            return BankRates.percent(bps);
        }

        public void encode(FriendlyByteBuf b) {
            // Rows are written first, each as ten strings in component order; decode reads them
            // back in the same order with the same limit numbers, so a field added here must be
            // added there at the same position.
            b.m_236828_(rows, (bb, r) -> {
                bb.m_130072_(r.path(), 128);
                bb.m_130072_(r.section(), 64);
                bb.m_130072_(r.group(), 128);
                bb.m_130072_(r.title(), 256);
                bb.m_130072_(r.summary(), 512);
                bb.m_130072_(r.label(), 8192);
                bb.m_130072_(r.type(), 4);
                bb.m_130072_(r.value(), 8192);
                bb.m_130072_(r.min(), 64);
                bb.m_130072_(r.max(), 64);
            });
            // The three bank rates and the daily percent come after the rows, then the categories,
            // then the rebase flag.
            b.m_130130_(referenceBps);
            b.m_130072_(termDailyPercent, 32);
            b.m_130130_(loanBps);
            b.m_130130_(transferFeeBps);
            b.m_236828_(categories, (bb, c) -> {
                bb.m_130072_(c.id(), 64);
                bb.m_130072_(c.title(), 128);
            });
            b.writeBoolean(canRebase);
        }

        public static SettingsData decode(FriendlyByteBuf b) {
            // The argument order mirrors encode exactly, with the bank fields read between the two
            // lists.
            return new SettingsData(
                    b.m_236845_(bb -> new Row(bb.m_130136_(128), bb.m_130136_(64), bb.m_130136_(128), bb.m_130136_(256),
                            bb.m_130136_(512), bb.m_130136_(8192), bb.m_130136_(4), bb.m_130136_(8192),
                            bb.m_130136_(64), bb.m_130136_(64))),
                    b.m_130242_(), b.m_130136_(32), b.m_130242_(), b.m_130242_(),
                    b.m_236845_(bb -> new Category(bb.m_130136_(64), bb.m_130136_(128))),
                    b.readBoolean());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // Delivery runs only on the client distribution, but the packet is marked handled on
            // either side.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Apply one setting change (server re-checks OP); {@code mode} says how the change is applied. */
    public record Set(String path, String value, String mode) {
        public void encode(FriendlyByteBuf b) {
            // The three limit numbers must match the ones in decode below.
            b.m_130072_(path, 128);
            b.m_130072_(value, 2000);
            b.m_130072_(mode, 8);
        }

        public static Set decode(FriendlyByteBuf b) {
            return new Set(b.m_130136_(128), b.m_130136_(2000), b.m_130136_(8));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (p == null) return;
            if (!AdminSync.isOp(p)) {
                UtopiaNet.sendTo(p, new CashPackets.Result("utopia.bug.result.no_permission"));
                return;
            }
            // Passes the sender's id and profile name with the raw path, value and mode;
            // validation and the result key come from EconomySettings.
            EconomySettings.set(p.m_20148_(), p.m_36316_().getName(), path, value, mode)
                    .thenAcceptAsync(k -> {
                        // This runs on the server thread once the change completes: the result key
                        // is sent first, then send rebuilds and resends every row so the screen
                        // shows the stored values.
                        UtopiaNet.sendTo(p, new CashPackets.Result(k));
                        send(p);   // refresh the rows
                    }, UtopiaServer.get().server());
        }
    }

    /** Request the economy summary. */
    public record SummaryRequest() {
        public void encode(FriendlyByteBuf b) {}

        public static SummaryRequest decode(FriendlyByteBuf b) {
            return new SummaryRequest();
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            // Non-OP senders get no reply.
            if (p == null || !AdminSync.isOp(p)) return;
            UtopiaServer u = UtopiaServer.get();
            // All four policies and the basket are captured on the calling thread before the
            // database task.
            PublishedMarket.Policy publicationPolicy = kr.zallenex.mod.market.MarketJobs.publicationPolicy();
            PurchaseIndex.Policy purchasePolicy = kr.zallenex.mod.market.MarketJobs.purchasePolicy();
            PurchaseIndex.Basket basket = kr.zallenex.mod.market.MarketJobs.purchaseBasket();
            kr.zallenex.core.bank.BankRates.Policy bankPolicy = kr.zallenex.mod.bank.BankActions.ratePolicy();
            u.db().submit(c -> {
                PriceIndex.Stats ix = PriceIndex.stats(c);
                // One timestamp is shared by the purchase status and the next-publication lookup,
                // so both are measured from the same instant.
                long now = System.currentTimeMillis();
                PurchaseIndex.Status purchase = PurchaseIndex.status(c, now, purchasePolicy, basket);
                // Arguments follow the Summary component order: treasury balance, circulating
                // money, price index, player count and open bug reports, then the index details,
                // purchase figures, reference rate and the two next-event times.
                return new Summary(
                        kr.zallenex.core.money.Accounts.balance(c, kr.zallenex.core.money.Accounts.system(c, kr.zallenex.core.money.AccountType.TREASURY)),
                        PriceIndex.circulating(c), ix.index(), PlayerRepository.findAll(c).size(),
                        kr.zallenex.core.bug.BugReports.countOpen(c), ix.target(), ix.sellIndex(), ix.active(),
                        ix.perCapita(), purchase.active(), purchase.indexBps(), purchase.coverageBps(),
                        BankRates.current(c, bankPolicy).referenceBps(),
                        PublishedMarket.nextPublicationAt(c, now, publicationPolicy), purchase.nextReviewAt(),
                        purchase.basketPending());
            }).thenAcceptAsync(sm -> UtopiaNet.sendTo(p, sm), u.server());
        }
    }

    /**
     * Snapshot built once per SummaryRequest and sent to the client as is.
     */
    public record Summary(long treasury, long circulating, int indexBps, int players, int openBugs, int targetBps,
                          int sellBps, int active, long perCapita,
                          boolean published, int purchaseIndexBps, int coverageBps, int referenceBps,
                          long nextPublicationAt, long nextReviewAt, boolean basketPending) {
        public void encode(FriendlyByteBuf b) {
            // The field order, including the separate write used for perCapita, must match decode.
            b.writeLong(treasury); b.writeLong(circulating); b.m_130130_(indexBps); b.m_130130_(players); b.m_130130_(openBugs);
            b.m_130130_(targetBps); b.m_130130_(sellBps); b.m_130130_(active); b.m_130103_(perCapita); b.writeBoolean(published);
            b.m_130130_(purchaseIndexBps); b.m_130130_(coverageBps); b.m_130130_(referenceBps);
            b.writeLong(nextPublicationAt); b.writeLong(nextReviewAt); b.writeBoolean(basketPending);
        }

        public static Summary decode(FriendlyByteBuf b) {
            return new Summary(b.readLong(), b.readLong(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(),
                    b.m_130242_(), b.m_130242_(), b.m_130258_(), b.readBoolean(),
                    b.m_130242_(), b.m_130242_(), b.m_130242_(), b.readLong(), b.readLong(), b.readBoolean());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /** A money panel action. {@code action} ∈ give | take | reset | giveOnline | giveAll. */
    public record Money(String action, UUID target, long amount, String memo) {
        public void encode(FriendlyByteBuf b) {
            b.m_130072_(action, 16);
            // The target is written through a helper that takes a per-value writer; handle checks
            // target for null before any lookup.
            b.m_236821_(target, (bb, u) -> bb.m_130077_(u));
            b.writeLong(amount);
            b.m_130072_(memo, 64);
        }

        public static Money decode(FriendlyByteBuf b) {
            return new Money(b.m_130136_(16), b.m_236868_(bb -> bb.m_130259_()), b.readLong(), b.m_130136_(64));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            ctx.get().setPacketHandled(true);
            if (p == null) return;
            if (!AdminSync.isOp(p)) {
                UtopiaNet.sendTo(p, new CashPackets.Result("utopia.bug.result.no_permission"));
                return;
            }
            UtopiaServer u = UtopiaServer.get();
            // The admin's command source is passed to every economy call as the acting source.
            CommandSourceStack src = p.m_20203_();
            // A blank memo falls back to a fixed default reason; otherwise surrounding whitespace
            // is stripped.
            String reason = memo.isBlank() ? "관리자" : memo.strip();
            CompletableFuture<CashPackets.Result> f;
            // The amount check applies only to actions starting with "give" and to take: an amount
            // of 0 or less yields the invalid result without touching the economy, while reset
            // ignores amount.
            if ((action.startsWith("give") || action.equals("take")) && amount < 1) {
                f = CompletableFuture.completedFuture(new CashPackets.Result("utopia.settings.result.invalid"));
            } else switch (action) {
                case "give", "take" -> {
                    // A null target and a UUID unknown to the player registry both end in
                    // unknown_player; no lookup is made for a null target.
                    var t = target == null ? Optional.<PlayerInfo>empty() : u.players().byUuid(target);
                    // The outcome's ok flag picks the done key; otherwise its own error key and
                    // arguments are passed through to the client.
                    f = t.isEmpty() ? CompletableFuture.completedFuture(new CashPackets.Result("utopia.error.unknown_player"))
                            : (action.equals("give")
                            ? EconomyService.adminGive(t.get(), amount, reason, src)
                            : EconomyService.adminTake(t.get(), amount, reason, src))
                            .thenApply(o -> o.ok() ? new CashPackets.Result("utopia.admin.money.done")
                                    : new CashPackets.Result(o.errorKey(), o.errorArgs()));
                }
                // Passes true only for giveOnline and false for giveAll.
                case "giveOnline", "giveAll" -> f = AdminMoney.giveMany(src, amount, action.equals("giveOnline"), reason)
                        .handle((n, err) -> {
                            if (err == null) return new CashPackets.Result("utopia.admin.money.done");
                            // A failure that AdminMoney recognizes as a treasury shortfall reports
                            // the needed and available amounts as grouped text, and any other
                            // failure becomes the internal error key.
                            AdminMoney.TreasuryShort sh = AdminMoney.treasuryShort(err);
                            return sh == null
                                    ? new CashPackets.Result("utopia.money.error.internal")
                                    : new CashPackets.Result("utopia.admin.money.treasury_short_many",
                                    List.of(kr.zallenex.core.money.MoneyText.grouped(sh.need), kr.zallenex.core.money.MoneyText.grouped(sh.have)));
                        });
                // The reset result value is discarded, so success always maps to reset_ok.
                case "reset" -> f = AdminMoney.resetAll(src)
                        .thenApply(r -> new CashPackets.Result("utopia.admin.money.reset_ok"));
                // An unrecognized action completes with an empty key, which the send step below
                // suppresses, so the client gets no reply.
                default -> f = CompletableFuture.completedFuture(new CashPackets.Result(""));
            }
            // The reply is sent on the server thread, and only when the result key is not empty.
            f.thenAcceptAsync(k -> { if (!k.key().isEmpty()) UtopiaNet.sendTo(p, k); }, u.server());
        }
    }
}
