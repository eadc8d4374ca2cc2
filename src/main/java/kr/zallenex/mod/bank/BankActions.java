/*
 * Serves bank screen requests on the server by turning server config into the rule, rate and
 * term-deposit policies of the core bank. request snapshots config and the world tick on the
 * calling thread, settles any new day, and then runs one database transaction. That transaction
 * migrates world time, scores credit, builds the effective rules, performs the requested action
 * through resultKey, and reads the account view after the action into one BankPackets.Data.
 * respond checks eligibility, runs request with the loan quote check on, and sends the result, or
 * a failure packet, back to the player on the executor taken from the player.
 */
package kr.zallenex.mod.bank;

import java.math.BigDecimal;
import java.util.UUID;

import kr.zallenex.core.bank.Bank;
import kr.zallenex.core.bank.BankRates;
import kr.zallenex.core.bank.BankRules;
import kr.zallenex.core.bank.TermDeposits;
import kr.zallenex.core.land.ClaimInfo;
import kr.zallenex.core.money.AccountType;
import kr.zallenex.core.time.WorldTime;
import kr.zallenex.mod.Utopia;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.land.LandPolicy;
import kr.zallenex.mod.net.BankPackets;
import kr.zallenex.mod.net.UtopiaNet;

import net.minecraft.server.level.ServerPlayer;

/** 은행 화면 요청 처리 — 규칙 계산, 거래 실행, 응답 패킷 전송. */
public final class BankActions {
    public static final String ERROR = "utopia.bank.result.error";
    public static final String UNAVAILABLE = "utopia.bank.result.unavailable";

    private BankActions() {}

    /**
     * The third rule value is always 0 here; loan terms and grace periods are read as day counts
     * and go through WorldTime.days.
     */
    public static BankRules baselineRules() {
        var cfg = UtopiaConfig.SERVER;
        return new BankRules(
                cfg.bankLegacySavingsRate.get(),
                cfg.bankDailyInterestCap.get(),
                0,
                cfg.bankLoanToValue.get(),
                LandPolicy.pricing(),
                WorldTime.days(cfg.bankLoanDays.get()),
                WorldTime.days(cfg.bankGraceDays.get()),
                cfg.bankMaxLoansPerPlayer.get(),
                cfg.bankMaxChunksPerLoan.get());
    }

    /**
     * The floor is the smaller of the configured min and max, so a min set above max collapses
     * onto max instead of forming an empty range.
     */
    public static BankRates.Policy ratePolicy() {
        var cfg = UtopiaConfig.SERVER;
        return new BankRates.Policy(
                cfg.bankRateReviewDays.get(),
                cfg.bankLoanUtilizationTarget.get(),
                cfg.bankLoanUtilizationBand.get(),
                cfg.bankReferenceRate.get(),
                cfg.bankReferenceRateStep.get(),
                cfg.bankSavingsRateRatio.get(),
                cfg.bankLoanRateRatio.get(),
                cfg.bankTransferFeeRatio.get(),
                Math.min(cfg.bankReferenceRateMin.get(), cfg.bankReferenceRateMax.get()),
                cfg.bankReferenceRateMax.get(),
                cfg.bankInflationBand.get());
    }

    public static TermDeposits.Policy termPolicy() {
        var cfg = UtopiaConfig.SERVER;
        return new TermDeposits.Policy(
                TermDeposits.Policy.parse(cfg.bankTerms.get()),
                cfg.bankTermDailyRatio.get(),
                cfg.bankTermMaxOpen.get(),
                cfg.bankTermCapPerCapitaX.get());
    }

    /** 예치금 상품의 사용자 고지 기준 일이자율 (예: 9400 bps·비율 10 → {@code "0.094%"}). */
    public static String termDailyPercent(int referenceBps) {
        // Integer division truncates; e.g. 500 bps with ratio 20 gives 100, which BigDecimal scale
        // 4 reads as 0.0100 and strips to "0.01%".
        long ppm = (long) referenceBps * UtopiaConfig.SERVER.bankTermDailyRatio.get() / 100L;
        return BigDecimal.valueOf(ppm, 4).stripTrailingZeros().toPlainString() + "%";
    }

    /** 가입 대기 중이 아닌 등록 플레이어만. */
    public static boolean allowed(ServerPlayer p) {
        // Players still pending from an invite are refused before the registry lookup, even if
        // they are already registered.
        if (kr.zallenex.mod.invite.PendingPlayers.isPending(p.m_20148_())) return false;
        return kr.zallenex.mod.server.UtopiaServer.get().players().byUuid(p.m_20148_()).isPresent();
    }

    /**
     * 담보 토지 한 줄 요약 — `차원@cx,cz Y범위` + 나머지 `외 N개`.
     */
    public static String parcelText(kr.zallenex.core.land.ParcelRef parcel, int count) {
        // A null parcel yields an empty string, so callers can pass an absent collateral directly.
        if (parcel == null) {
            return "";
        }
        String dim = parcel.key().dim();
        // A range covering at least the whole any-height span prints as the full height text
        // instead of y bounds.
        String height = parcel.yMin() <= ClaimInfo.Y_ANY_MIN && parcel.yMax() >= ClaimInfo.Y_ANY_MAX ? "전체 높이" : "y" + parcel.yMin() + "~" + parcel.yMax();
        // The overworld has no prefix, and other dimensions lose their namespace, e.g. a nether
        // parcel at 4,-2, y0~64, with count 3 becomes "the_nether@4,-2 y0~64 외 2개".
        return (dim.equals("minecraft:overworld") ? "" : dim.substring(dim.indexOf(':') + 1) + "@")
                + parcel.key().cx() + "," + parcel.key().cz() + " " + height + (count > 1 ? " 외 " + (count - 1) + "개" : "");
    }

    public static void open(ServerPlayer p) {
        kr.zallenex.mod.net.UtopiaNet.sendTo(p, new kr.zallenex.mod.net.OpenHubPacket("bank"));
    }

    public static java.util.concurrent.CompletableFuture<BankPackets.Data> request(
            ServerPlayer p, BankPackets.Action action) {
        // This overload skips the borrow quote check, so a BORROW request made through it is not
        // refused when the rates have moved.
        return request(p, action, false);
    }

    private static java.util.concurrent.CompletableFuture<BankPackets.Data> request(
            ServerPlayer p, BankPackets.Action action, boolean requireQuote) {
        var u = kr.zallenex.mod.server.UtopiaServer.get();
        var baseline = baselineRules();
        var policy = ratePolicy();
        var player = p.m_20148_();
        int[] lineByGrade = kr.zallenex.mod.credit.CreditPolicy.lineByGrade();
        int lineCapBps = kr.zallenex.mod.config.UtopiaConfig.SERVER.creditLineTreasuryCapBps.get();
        var terms = termPolicy();
        // Config and the world tick are read before the database job is submitted, so the whole
        // transaction uses one consistent tick.
        long worldTick = kr.zallenex.mod.server.WorldClock.now(u.server());
        // 새 날이 되었으면 전날 정산을 먼저 처리한다.
        BankJobs.settleNewDay(worldTick);
        return u.db().submit(c -> kr.zallenex.core.db.Tx.run(c, () -> {
            long nowMs = System.currentTimeMillis();
            // Runs before the credit score and the bank view inside the same transaction, so both
            // read data already migrated to world time.
            kr.zallenex.core.bank.Bank.migrateWorldTime(c, baseline, worldTick, nowMs);
            var creditPolicy = kr.zallenex.mod.credit.CreditPolicy.get();
            var credit = kr.zallenex.core.credit.Credit.score(c, player, creditPolicy, nowMs, worldTick);
            var rules = BankRates.current(c, policy)
                    .applyTo(baseline)
                    .withCredit(credit.ltvPercent(), credit.ratePercent())
                    .withCreditLine(creditLine(c, credit.grade(), lineByGrade, lineCapBps));
            // The reference rate is read again from the same transaction; the term offers, the
            // deposit opening and the reported reference all use this value.
            int reference = BankRates.current(c, policy).referenceBps();
            long perCapita = kr.zallenex.core.market.PriceIndex.stats(c).perCapitaTotal();
            // The action runs before Bank.view, so the returned wallet, savings and loans already
            // include its effect.
            String key = resultKey(
                    c, player, rules, worldTick, nowMs, action, requireQuote, terms, reference, perCapita);
            var view = kr.zallenex.core.bank.Bank.view(c, player, rules, worldTick, nowMs);
            var names = kr.zallenex.core.land.ChunkNames.current(c);
            return new BankPackets.Data(
                    view.wallet(),
                    view.savings(),
                    view.maxLoan(),
                    rules.savingsRateBps(),
                    rules.savingsDailyCap(),
                    rules.loanRateBps(),
                    rules.termTicks(),
                    rules.graceTicks(),
                    worldTick,
                    view.available().stream()
                            .map(pl -> new BankPackets.PledgeView(
                                    pl.parcel(), pl.value(), names.getOrDefault(pl.parcel().id(), "")))
                            .toList(),
                    view.loans().stream()
                            .map(l -> new BankPackets.LoanView(
                                    l.id(), l.collateral(), l.balance(), l.dueTick(), l.foreclosureTick()))
                            .toList(),
                    rules.loanToValueBps(),
                    view.treasury(),
                    view.maxLoans(),
                    view.maxChunksPerLoan(),
                    action.op(),
                    key,
                    credit.grade(),
                    credit.score(),
                    credit.ltvPercent(),
                    credit.ratePercent(),
                    rules.creditLine(),
                    java.util.Arrays.stream(lineByGrade).boxed().toList(),
                    creditPolicy.base(),
                    credit.lines().stream()
                            .map(l -> new BankPackets.CreditLine(l.kind(), l.points()))
                            .toList(),
                    java.util.Arrays.stream(creditPolicy.gradeCuts()).boxed().toList(),
                    java.util.Arrays.stream(creditPolicy.ltvPercent()).boxed().toList(),
                    java.util.Arrays.stream(creditPolicy.ratePercent()).boxed().toList(),
                    BankRates.current(c, policy).referenceBps(),
                    BankRates.history(c, Math.max(0L, WorldTime.day(worldTick) - BankGraph.DAYS), policy).stream()
                            .map(pt -> new BankPackets.RatePoint(pt.worldDay(), pt.referenceBps()))
                            .toList(),
                    nowMs,
                    terms.terms().stream()
                            .map(t -> new BankPackets.TermOffer(
                                    t.minutes(),
                                    t.bonusBps(),
                                    TermDeposits.ratePpm(reference, terms, t)))
                            .toList(),
                    TermDeposits.active(c, player).stream()
                            .map(d -> new BankPackets.DepositView(
                                    d.id(), d.principal(), d.interest(), d.termMinutes(), d.openedAt(), d.maturesAt()))
                            .toList(),
                    terms.maxOpen(),
                    TermDeposits.cap(terms, perCapita));
        }));
    }

    /**
     * 신용한도 — 등급별 % 를 1인당 총액에 곱하고, 국고의 capBps 만큼을 상한으로 둔다.
     */
    static long creditLine(java.sql.Connection c, int grade, int[] lineByGrade, int capBps) throws java.sql.SQLException {
        // Grades are 1-based; a grade of zero, a negative grade or one past the table gets 0%, and
        // so no line.
        int pct = (grade >= 1 && grade <= lineByGrade.length)
                ? lineByGrade[grade - 1]
                : 0;
        if (pct <= 0) {
            return 0L; // 0% = 한도 없음
        }
        long perCapita = kr.zallenex.core.market.PriceIndex.stats(c).perCapitaTotal();
        // Splitting into quotient and remainder keeps the product from overflowing: 12345 at 30%
        // gives 123*30 + 45*30/100 = 3690 + 13 = 3703.
        long line = perCapita / 100 * pct + perCapita % 100 * pct / 100; // 넘치지 않게 나눠 곱함
        // 상한: 국고의 capBps (음수 국고는 0 으로 본다).
        long treasury = Math.max(
                0L,
                kr.zallenex.core.money.Accounts.balance(c, kr.zallenex.core.money.Accounts.system(c, AccountType.TREASURY)));
        // The same split for basis points: a treasury of 1,000,000 with capBps 500 gives 100*500 +
        // 0 = 50,000.
        long cap = treasury / 10_000 * capBps + treasury % 10_000 * capBps / 10_000;
        // The outer max clamps a negative result, such as one from a negative capBps, to zero.
        return Math.max(0L, Math.min(line, cap));
    }

    private static String resultKey(
            java.sql.Connection c,
            UUID player,
            BankRules rules,
            long worldTick,
            long nowMs,
            BankPackets.Action action,
            boolean requireQuote,
            TermDeposits.Policy terms,
            int reference,
            long perCapita)
            throws Exception {
        // REFRESH and POLL change nothing and return an empty key, which the client can read as no
        // result message.
        if (action.op() == BankPackets.Op.REFRESH || action.op() == BankPackets.Op.POLL) return "";
        // Loan rate, term and grace period form the quote the client saw; they are compared as a
        // whole.
        var actual = new BankPackets.LoanQuote(rules.loanRateBps(), rules.termTicks(), rules.graceTicks());
        // 요청 때 본 대출 조건과 지금 조건이 다르면 약정하지 않는다.
        if (requireQuote && action.op() == BankPackets.Op.BORROW && !actual.equals(action.quote())) {
            return "utopia.bank.result.terms_changed";
        }
        // DEPOSIT 은 정기예금 개설, WITHDRAW 는 항상 잠김 응답.
        if (action.op() == BankPackets.Op.DEPOSIT) {
            var r = TermDeposits.open(
                    c, player, action.amount(), action.term(), reference, terms, perCapita, worldTick, nowMs);
            // A failed opening becomes "term_" plus the lowercased result name, e.g. a result
            // named LIMIT would give utopia.bank.result.term_limit.
            return "utopia.bank.result." + (r == TermDeposits.Result.OK
                    ? "deposit_ok"
                    : "term_" + r.name().toLowerCase(java.util.Locale.ROOT));
        }
        if (action.op() == BankPackets.Op.WITHDRAW) return "utopia.bank.result.term_locked";
        Bank.Result result =
                switch (action.op()) {
                    // These constants already returned above; they are listed only so the switch
                    // covers every Op.
                    case REFRESH, POLL, DEPOSIT, WITHDRAW -> Bank.Result.OK;
                    // An empty collateral list fails as no_collateral without calling Bank.borrow
                    // at all.
                    case BORROW -> action.collateralIds().isEmpty()
                            ? Bank.Result.NO_COLLATERAL
                            : Bank.borrow(
                                    c,
                                    player,
                                    action.collateralIds(),
                                    action.amount(),
                                    rules,
                                    worldTick,
                                    nowMs);
                    case REPAY -> Bank.repay(
                            c,
                            player,
                            action.loanId() > 0 ? action.loanId() : null,
                            action.amount(),
                            worldTick,
                            nowMs);
                };
        // Success is named after the action, so REPAY gives utopia.bank.result.repay_ok; a failure
        // uses the lowercased Bank.Result name instead.
        String code = result == Bank.Result.OK
                ? action.op().name().toLowerCase(java.util.Locale.ROOT) + "_ok"
                : result.name().toLowerCase(java.util.Locale.ROOT);
        return "utopia.bank.result." + code;
    }

    public static void respond(ServerPlayer p, BankPackets.Action action) {
        if (!allowed(p)) { // 이용 자격이 없는 플레이어의 요청 차단
            // The refusal goes out as a failure packet carrying the op, so the client can tell
            // which request was refused.
            UtopiaNet.sendTo(p, new BankPackets.Failure(action.op(), UNAVAILABLE));
            return;
        }
        // The completion runs on the executor returned by p.m_20194_(), so the packets are sent
        // from that executor rather than from the database thread.
        request(p, action, true).whenCompleteAsync((data, error) -> {
            if (error != null) {
                // Any exception from the transaction, including one from a failed action, is
                // logged and becomes the generic ERROR key instead of a result code.
                Utopia.LOG.error("[Utopia] 은행 요청 실패", error);
                if (!p.m_9232_()) {
                    UtopiaNet.sendTo(p, new BankPackets.Failure(action.op(), ERROR));
                }
                return;
            }
            if (p.m_9232_()) return; // 처리 중 접속이 끊겼으면 보내지 않음
            // POLL responses skip the balance packet, so only requests that can move money resend
            // the wallet.
            if (action.op() != BankPackets.Op.POLL) syncWallet(p, data);
            UtopiaNet.sendTo(p, data);
        }, p.m_20194_());
    }

    public static void syncWallet(ServerPlayer p, BankPackets.Data data) {
        // Sends only the wallet amount taken from the response data, not a fresh database read.
        UtopiaNet.sendTo(p, new kr.zallenex.mod.net.SyncBalancePacket(data.wallet()));
    }
}
