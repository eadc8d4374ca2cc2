/*
 * Serves the tax office screen. A client Request names a tab and page, and the server replies with
 * a Summary, History or Settlements record built from database queries, or runs a tax payment and
 * then refreshes the summary. Queries run through u.db().submit on a connection, and their results
 * are sent from the server executor via thenAcceptAsync. Summary combines the current period's
 * ledger totals, land tax arrears and seized count, the TaxOffice estimate and the WealthTax
 * estimate. Each reply record writes its fields in a fixed order that its decode mirrors, and on
 * the client the decoded record is passed to ClientNet.deliver.
 */
package kr.zallenex.mod.net;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kr.zallenex.core.land.OwnerType;
import kr.zallenex.core.market.LandTax;
import kr.zallenex.core.tax.TaxLedger;
import kr.zallenex.core.tax.TaxOffice;
import kr.zallenex.core.tax.TaxPeriod;
import kr.zallenex.core.tax.WealthTax;
import kr.zallenex.mod.economy.Fees;
import kr.zallenex.mod.land.LandActions;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.tax.TaxOfficeJobs;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** 세무창구의 요약 조회 / 기록 열람 / 정산 내역 / 납부 요청. */
public final class TaxOfficePackets {
    /**
     * History asks for PAGE + 1 rows; the extra row only signals that a next page exists.
     */
    public static final int PAGE = 10;

    private TaxOfficePackets() {}

    /**
     * The tax flag separates tax lines from fee lines. Summary sets it from shownTaxes membership,
     * while estimate and settlement lines always set it to true.
     */
    public record Amount(String key, long amount, boolean tax) {
        static void write(FriendlyByteBuf b, Amount a) {
            // Keys are capped at 64 characters on both write and read. The amount uses m_130103_,
            // paired with m_130258_ in read.
            b.m_130072_(a.key, 64);
            b.m_130103_(a.amount);
            b.writeBoolean(a.tax);
        }

        static Amount read(FriendlyByteBuf b) {
            return new Amount(b.m_130136_(64), b.m_130258_(), b.readBoolean());
        }
    }

    // ---- 클라 → 서버: 요약 갱신 / 기록 열람 / 지금 정산 ----
    public record Request(String tab, int page) {
        public void encode(FriendlyByteBuf b) {
            // The tab name is capped at 16 characters, which is the same limit used in decode.
            b.m_130072_(this.tab, 16);
            b.m_130130_(this.page);
        }

        public static Request decode(FriendlyByteBuf b) {
            return new Request(b.m_130136_(16), b.m_130242_());
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer p = ctx.get().getSender();
            // The packet is marked handled before the null check and the async work, so it counts
            // as handled even when no reply is sent.
            ctx.get().setPacketHandled(true);
            if (p == null) return;
            UtopiaServer u = UtopiaServer.get();
            // Any tab string other than the three listed cases falls through to the summary.
            switch (this.tab) {
                // A negative page is clamped to 0. The query runs as a database task, and the
                // reply is sent on the u.server() executor.
                case "history" -> u.db().submit(c -> history(c, p.m_20148_(), Math.max(0, this.page)))
                        .thenAcceptAsync(h -> UtopiaNet.sendTo(p, h), u.server());
                case "settlements" -> u.db().submit(c -> settlements(c, p.m_20148_()))
                        .thenAcceptAsync(s -> UtopiaNet.sendTo(p, s), u.server());
                // After payment, the player gets the result key and then a fresh summary, so
                // arrears and the estimate reflect the payment.
                case "pay" -> LandActions.payTax(p).thenAcceptAsync(r -> {
                    UtopiaNet.sendTo(p, new CashPackets.Result(LandActions.key(r)));
                    sendSummary(p);   // 납부 후 미납 / 예상액 화면 갱신
                }, u.server());
                default -> sendSummary(p);
            }
        }
    }

    public static void sendSummary(ServerPlayer p) {
        UtopiaServer u = UtopiaServer.get();
        // The policies, world day and clock are read on the calling thread before submit, so the
        // database task uses values fixed at request time.
        TaxOffice.Policy policy = TaxOfficeJobs.policy();
        long day = Fees.worldDay();
        long now = System.currentTimeMillis();
        WealthTax.Policy wealth = TaxOfficeJobs.wealthPolicy();
        u.db().submit(c -> summary(c, policy, wealth, p.m_20148_(), now, day))
                .thenAcceptAsync(s -> UtopiaNet.sendTo(p, s), u.server());
    }

    /** 요약에 표시할 세목: 정책의 세금 사유 + 재산세. */
    static Set<String> shownTaxes(TaxOffice.Policy p) {
        // LinkedHashSet keeps the policy's order and drops duplicates. "tax.wealth" is appended
        // last unless the policy already lists it.
        Set<String> s = new LinkedHashSet<>(p.taxReasons());
        s.add("tax.wealth");
        return s;
    }

    public static Summary summary(Connection c, TaxOffice.Policy p, UUID me, long now, long worldDay)
            throws Exception {
        // Supplies the current wealth policy from TaxOfficeJobs for callers that don't pass one.
        return summary(c, p, TaxOfficeJobs.wealthPolicy(), me, now, worldDay);
    }

    public static Summary summary(Connection c, TaxOffice.Policy p, WealthTax.Policy wp,
                                  UUID me, long now, long worldDay) throws Exception {
        // The shown period runs from the policy's period start to the next boundary of its rule.
        long start = TaxOffice.periodStart(c, p, now);
        long end = TaxPeriod.nextBoundary(p.rule(), start);
        Set<String> taxes = shownTaxes(p);
        // now + 1 is passed as the end, the same bound later given to TaxOffice.estimate.
        TaxLedger.Totals t = TaxLedger.totals(c, me, start, now + 1, taxes, p.feeReasons());
        List<Amount> by = new ArrayList<>();
        for (Map.Entry<String, Long> e : t.byReason().entrySet())
            by.add(new Amount(e.getKey(), e.getValue(), taxes.contains(e.getKey())));
        // Null when wealth tax is disabled. wealthOn is then false and the three wealth amounts
        // are sent as 0.
        WealthTax.Assessment w = wp.enabled() ? WealthTax.estimate(c, wp, me, now, worldDay) : null;
        // Brackets are flattened to medianX:rateBps pairs joined by commas. Example: brackets (2,
        // 100) and (5, 300) give "2:100,5:300", and the string must fit the 256 limit used in
        // encode.
        String brackets = wp.brackets().stream()
                .map(b -> b.medianX() + ":" + b.rateBps()).collect(Collectors.joining(","));
        // Null when the policy is disabled. The estimate list is then empty, and refund and offset
        // are sent as 0.
        TaxOffice.Result est = p.enabled() ? TaxOffice.estimate(c, p, me, now + 1, worldDay) : null;
        List<Amount> lines = new ArrayList<>();
        if (est != null) est.lines().forEach(l -> lines.add(new Amount(l.kind(), l.amount(), true)));
        return new Summary(p.enabled(), TaxPeriod.label(start), start, end, now, t.tax(), t.fee(), by,
                LandTax.arrears(c, OwnerType.PLAYER, me.toString()),
                LandTax.seized(c, OwnerType.PLAYER, me.toString()).size(), lines,
                est == null ? 0 : est.refund(), est == null ? 0 : est.offsetArrears(),
                w != null, w == null ? 0 : w.tax(), w == null ? 0 : w.assets(),
                w == null ? 0 : w.base(), brackets);
    }

    static History history(Connection c, UUID me, int page) throws Exception {
        TaxOffice.Policy p = TaxOfficeJobs.policy();
        // Fetches at offset page * PAGE. Example: page 2 reads from offset 20 with a limit of 11;
        // if 11 rows return, hasNext is true and only the first 10 are sent.
        List<TaxLedger.Row> rows = TaxLedger.history(c, me, shownTaxes(p), p.feeReasons(), PAGE + 1, page * PAGE);
        boolean next = rows.size() > PAGE;
        List<Row> out = new ArrayList<>();
        for (TaxLedger.Row r : rows.subList(0, Math.min(PAGE, rows.size())))
            out.add(new Row(r.at(), r.reason(), r.amount(), r.memo() == null ? "" : r.memo(), r.tax()));
        return new History(page, next, out);
    }

    public static Settlements settlements(Connection c, UUID me) throws Exception {
        List<Settled> out = new ArrayList<>();
        // Each settled period becomes a Settled row labelled from its period start, with its lines
        // all flagged as tax.
        for (TaxOffice.Result r : TaxOffice.history(c, me, 12)) {
            List<Amount> lines = r.lines().stream()
                    .map(l -> new Amount(l.kind(), l.amount(), true)).toList();
            out.add(new Settled(TaxPeriod.label(r.periodStart()), r.periodStart(), r.periodEnd(),
                    r.taxPaid(), r.feePaid(), r.deduction(), r.refund(), r.offsetArrears(),
                    r.paidCash(), r.scaleBps(), lines));
        }
        List<WealthRow> wealth = new ArrayList<>();
        // Wealth history is keyed by period start, which supplies the label. Its entry order comes
        // from the map WealthTax.history returns.
        for (Map.Entry<Long, WealthTax.Assessment> e : WealthTax.history(c, me, 12).entrySet()) {
            WealthTax.Assessment a = e.getValue();
            wealth.add(new WealthRow(TaxPeriod.label(e.getKey()), a.assets(), a.base(), a.tax(), a.arrears()));
        }
        return new Settlements(out, wealth);
    }

    // ---- 서버 → 클라 ----
    public record Summary(boolean enabled, String label, long start, long end, long now,
                          long tax, long fee, List<Amount> byReason, long arrears, int seized,
                          List<Amount> estimate, long estimateRefund, long estimateOffset,
                          boolean wealthOn, long wealthTax, long wealthAssets, long wealthBase,
                          String wealthBrackets) {
        public void encode(FriendlyByteBuf b) {
            b.writeBoolean(this.enabled);
            // decode must read in exactly this order with the paired methods. start, end, now and
            // wealthAssets use writeLong/readLong, while the other amounts use
            // m_130103_/m_130258_.
            b.m_130072_(this.label, 32);
            b.writeLong(this.start);
            b.writeLong(this.end);
            b.writeLong(this.now);
            b.m_130103_(this.tax);
            b.m_130103_(this.fee);
            b.m_236828_(this.byReason, Amount::write);
            b.m_130103_(this.arrears);
            b.m_130130_(this.seized);
            b.m_236828_(this.estimate, Amount::write);
            b.m_130103_(this.estimateRefund);
            b.m_130103_(this.estimateOffset);
            b.writeBoolean(this.wealthOn);
            b.m_130103_(this.wealthTax);
            b.writeLong(this.wealthAssets);
            b.m_130103_(this.wealthBase);
            // The brackets string is capped at 256 characters, matching decode.
            b.m_130072_(this.wealthBrackets, 256);
        }

        public static Summary decode(FriendlyByteBuf b) {
            // Arguments follow the Summary component order, which is also the order encode writes.
            return new Summary(b.readBoolean(), b.m_130136_(32), b.readLong(), b.readLong(), b.readLong(),
                    b.m_130258_(), b.m_130258_(), b.m_236845_(Amount::read), b.m_130258_(), b.m_130242_(),
                    b.m_236845_(Amount::read), b.m_130258_(), b.m_130258_(),
                    b.readBoolean(), b.m_130258_(), b.readLong(), b.m_130258_(), b.m_130136_(256));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    public record Row(long at, String reason, long amount, String memo, boolean tax) {}

    public record History(int page, boolean hasNext, List<Row> rows) {
        public void encode(FriendlyByteBuf b) {
            b.m_130130_(this.page);
            b.writeBoolean(this.hasNext);
            // Each row is written field by field, and the lambda in decode reads them back in the
            // same order.
            b.m_236828_(this.rows, (bb, r) -> {
                bb.writeLong(r.at);
                bb.m_130072_(r.reason, 64);
                bb.m_130103_(r.amount);
                // The memo is cut to 60 characters before writing, so a 75-character memo arrives
                // as its first 60. The 256 cap matches decode.
                bb.m_130072_(r.memo.length() > 60 ? r.memo.substring(0, 60) : r.memo, 256);
                bb.writeBoolean(r.tax);
            });
        }

        public static History decode(FriendlyByteBuf b) {
            return new History(b.m_130242_(), b.readBoolean(),
                    b.m_236845_(bb -> new Row(bb.readLong(), bb.m_130136_(64), bb.m_130258_(),
                            bb.m_130136_(256), bb.readBoolean())));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }

    public record Settled(String label, long start, long end, long tax, long fee, long deduction,
                          long refund, long offset, long cash, int scaleBps, List<Amount> lines) {}

    public record WealthRow(String label, long assets, long base, long tax, long arrears) {}

    public record Settlements(List<Settled> list, List<WealthRow> wealth) {
        public void encode(FriendlyByteBuf b) {
            // Settled rows are written first, then wealth rows; decode reads the two lists in that
            // order.
            b.m_236828_(this.list, (bb, s) -> {
                bb.m_130072_(s.label, 32);
                bb.writeLong(s.start);
                bb.writeLong(s.end);
                bb.m_130103_(s.tax);
                bb.m_130103_(s.fee);
                bb.m_130103_(s.deduction);
                bb.m_130103_(s.refund);
                bb.m_130103_(s.offset);
                bb.m_130103_(s.cash);
                bb.m_130130_(s.scaleBps);
                // Nested lines reuse Amount.write, so they follow the same 64-character key limit.
                bb.m_236828_(s.lines, Amount::write);
            });
            b.m_236828_(this.wealth, (bb, w) -> {
                bb.m_130072_(w.label, 32);
                bb.writeLong(w.assets);
                bb.m_130103_(w.base);
                bb.m_130103_(w.tax);
                // The wealth assets value uses writeLong, while the other amounts use m_130103_,
                // mirroring decode.
                bb.m_130103_(w.arrears);
            });
        }

        public static Settlements decode(FriendlyByteBuf b) {
            return new Settlements(
                    b.m_236845_(bb -> new Settled(bb.m_130136_(32), bb.readLong(), bb.readLong(),
                            bb.m_130258_(), bb.m_130258_(), bb.m_130258_(), bb.m_130258_(), bb.m_130258_(),
                            bb.m_130258_(), bb.m_130242_(), bb.m_236845_(Amount::read))),
                    b.m_236845_(bb -> new WealthRow(bb.m_130136_(32), bb.readLong(),
                            bb.m_130258_(), bb.m_130258_(), bb.m_130258_())));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientNet.deliver(this));
            ctx.get().setPacketHandled(true);
        }
    }
}
