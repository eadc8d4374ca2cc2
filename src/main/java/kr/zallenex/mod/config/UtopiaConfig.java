/*
 * Defines the mod's server settings as one Forge config spec. A static initializer passes a single
 * builder to the Server constructor, which declares every key table by table with push and pop,
 * and only after that builds SERVER_SPEC from those declarations. The value handles are final
 * fields on SERVER, and other code reads a setting with get() on the matching field. Defaults for
 * the market-price and purchase-index tuning keys come from the PublishedMarket and PurchaseIndex
 * default policies, and the pre-generation order string is checked by PregenWorlds. One method
 * copies a retired hour-based interval into its minute-based replacement and then saves the file.
 */
package kr.zallenex.mod.config;

import java.util.List;

import kr.zallenex.core.market.PublishedMarket;
import kr.zallenex.core.market.PurchaseIndex;
import kr.zallenex.core.pregen.PregenWorlds;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds the spec and its values only; there is no instance state, and the private constructor
 * leaves the two static fields as the only way in.
 */
public final class UtopiaConfig {
    /**
     * Both constants are set together in the static block below, and the spec describes exactly
     * the keys that the Server constructor declared on the shared builder.
     */
    public static final ForgeConfigSpec SERVER_SPEC;
    public static final Server SERVER;

    static {
        // The builder is the only link between the two fields: Server must be constructed first so
        // that its define calls are recorded, and build() then turns those calls into the spec.
        // Calling build() before new Server(b) would produce a spec that holds none of these keys.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        SERVER = new Server(b);
        SERVER_SPEC = b.build();
    }

    /**
     * Each field is a handle rather than a value: get() returns the setting as currently loaded,
     * so callers read it at the point of use. The constructor assigns every final field, and the
     * table each field lands in is set by where its define call sits between push and pop, not by
     * the field's group here.
     */
    public static final class Server {
        /**
         * Amounts are in the same integer currency units as balances, while transferCooldownMs is
         * measured in milliseconds; confirmThreshold accepts 0, and since the check is "at or
         * above", a 0 setting would make every transfer reach it.
         */
        public final ForgeConfigSpec.LongValue maxTransfer;
        public final ForgeConfigSpec.LongValue confirmThreshold;
        public final ForgeConfigSpec.LongValue transferCooldownMs;
        /**
         * Invite timings use three different units (minutes for the code, seconds for the verify
         * window, hours of connected play for the reward), so each reader has to convert in its
         * own unit.
         */
        public final ForgeConfigSpec.IntValue codeMinutes;
        public final ForgeConfigSpec.IntValue verifySeconds;
        public final ForgeConfigSpec.IntValue maxAttempts;
        public final ForgeConfigSpec.LongValue inviteRewardAmount;
        public final ForgeConfigSpec.IntValue inviteRewardHours;
        /**
         * treasuryRecycleReasons is one comma-separated string of ledger reason keys rather than a
         * list value, so its readers split it themselves; the reserve and spend settings together
         * limit how much those payouts may take from the treasury.
         */
        public final ForgeConfigSpec.ConfigValue<String> treasuryRecycleReasons;
        public final ForgeConfigSpec.LongValue treasuryReserve;
        public final ForgeConfigSpec.IntValue treasuryReservePercent;
        public final ForgeConfigSpec.IntValue treasurySpendPercent;
        public final ForgeConfigSpec.ConfigValue<String> downloadUrl;

        /**
         * Every *Bps setting in this class is in basis points, where 10000 is 100%, so 500 is 5%
         * and 1500 is 15%.
         */
        public final ForgeConfigSpec.BooleanValue taxOfficeEnabled;
        public final ForgeConfigSpec.ConfigValue<String> taxOfficeMode;
        public final ForgeConfigSpec.IntValue taxOfficeSettleDay;
        public final ForgeConfigSpec.IntValue taxOfficeSettleHour;
        public final ForgeConfigSpec.IntValue taxOfficePeriodDays;
        public final ForgeConfigSpec.ConfigValue<String> taxOfficeTaxReasons;
        public final ForgeConfigSpec.ConfigValue<String> taxOfficeFeeReasons;
        public final ForgeConfigSpec.IntValue taxOfficeBasicBps;
        public final ForgeConfigSpec.IntValue taxOfficeHonestBps;
        public final ForgeConfigSpec.IntValue taxOfficeSavingsBps;
        public final ForgeConfigSpec.IntValue taxOfficeLowIncomeBps;
        public final ForgeConfigSpec.IntValue taxOfficeNewbieBps;
        public final ForgeConfigSpec.IntValue taxOfficeQuestBps;
        public final ForgeConfigSpec.IntValue taxOfficeDonationBps;
        public final ForgeConfigSpec.IntValue taxOfficePersonCapBps;
        public final ForgeConfigSpec.IntValue taxOfficeTreasuryCapBps;
        /**
         * The wealth tax brackets are one string of multiple:rate pairs; the multiple applies to a
         * base that is never smaller than wealthTaxMinBase.
         */
        public final ForgeConfigSpec.BooleanValue wealthTaxEnabled;
        public final ForgeConfigSpec.ConfigValue<String> wealthTaxBrackets;
        public final ForgeConfigSpec.LongValue wealthTaxMinBase;
        public final ForgeConfigSpec.IntValue wealthTaxActiveDays;

        /**
         * The dashboard port and bind address describe a listening socket, so by the description
         * on the port they take effect only after a server restart.
         */
        public final ForgeConfigSpec.BooleanValue dashboardEnabled;
        public final ForgeConfigSpec.IntValue dashboardPort;
        public final ForgeConfigSpec.ConfigValue<String> dashboardBind;
        public final ForgeConfigSpec.IntValue dashboardSessionHours;
        public final ForgeConfigSpec.IntValue dashboardIdleMinutes;
        public final ForgeConfigSpec.IntValue dashboardChatDays;

        /**
         * Pre-generation settings: a starting radius plus one enable flag and one target radius
         * for each of the three dimensions, with the processing order given as a validated string.
         */
        public final ForgeConfigSpec.BooleanValue chunkyAutoEnabled;
        public final ForgeConfigSpec.IntValue chunkyRadiusBlocks;
        public final ForgeConfigSpec.IntValue chunkyMinFreeGiB;
        public final ForgeConfigSpec.ConfigValue<String> chunkyOrder;
        public final ForgeConfigSpec.BooleanValue chunkyOverworldEnabled;
        public final ForgeConfigSpec.BooleanValue chunkyNetherEnabled;
        public final ForgeConfigSpec.BooleanValue chunkyEndEnabled;
        public final ForgeConfigSpec.IntValue chunkyOverworldTargetBlocks;
        public final ForgeConfigSpec.IntValue chunkyNetherTargetBlocks;
        public final ForgeConfigSpec.IntValue chunkyEndTargetBlocks;

        /**
         * Credit adjustments are signed integers from -1000 to 1000 that are added to the base
         * score. gradeCuts and the three *ByGrade strings are comma-separated lists whose lengths
         * are set by their descriptions at nine and ten entries.
         */
        public final ForgeConfigSpec.IntValue creditBase;
        public final ForgeConfigSpec.IntValue creditWindowDays;
        public final ForgeConfigSpec.IntValue creditOnTime;
        public final ForgeConfigSpec.IntValue creditLate;
        public final ForgeConfigSpec.IntValue creditOverdue;
        public final ForgeConfigSpec.IntValue creditForeclosed;
        public final ForgeConfigSpec.IntValue creditArrears;
        public final ForgeConfigSpec.IntValue creditSeized;
        public final ForgeConfigSpec.IntValue creditHonest;
        public final ForgeConfigSpec.IntValue creditSavingsPer1000;
        public final ForgeConfigSpec.IntValue creditSavingsCap;
        public final ForgeConfigSpec.IntValue creditAgePerDay;
        public final ForgeConfigSpec.IntValue creditAgeCap;
        public final ForgeConfigSpec.IntValue creditArrearsNow;
        public final ForgeConfigSpec.IntValue creditOverdueNow;
        public final ForgeConfigSpec.ConfigValue<String> creditGradeCuts;
        public final ForgeConfigSpec.ConfigValue<String> creditLtvByGrade;
        public final ForgeConfigSpec.ConfigValue<String> creditRateByGrade;
        public final ForgeConfigSpec.ConfigValue<String> creditLineByGrade;
        public final ForgeConfigSpec.IntValue creditLineTreasuryCapBps;

        public final ForgeConfigSpec.BooleanValue newsEnabled;

        /**
         * Display and restart texts are plain strings that take & colour codes and curly-brace
         * placeholders, with | splitting lines or title from subtitle as each description states.
         */
        public final ForgeConfigSpec.ConfigValue<String> displayJoinTitle;
        public final ForgeConfigSpec.ConfigValue<String> displayJoinSubtitle;
        public final ForgeConfigSpec.ConfigValue<String> displayTabHeader;
        public final ForgeConfigSpec.ConfigValue<String> displayTabFooter;
        public final ForgeConfigSpec.IntValue displayAnnounceSeconds;
        public final ForgeConfigSpec.ConfigValue<String> displayAnnouncements;

        public final ForgeConfigSpec.IntValue restartDefaultSeconds;
        public final ForgeConfigSpec.ConfigValue<String> restartPresets;
        public final ForgeConfigSpec.ConfigValue<String> restartAnnounceAt;
        public final ForgeConfigSpec.IntValue restartFreezeAt;
        public final ForgeConfigSpec.IntValue restartBlockJoinAt;
        public final ForgeConfigSpec.ConfigValue<String> restartDefaultReason;
        public final ForgeConfigSpec.ConfigValue<String> restartTitle;
        public final ForgeConfigSpec.ConfigValue<String> restartSubtitle;
        public final ForgeConfigSpec.ConfigValue<String> restartCountTitle;
        public final ForgeConfigSpec.ConfigValue<String> restartCountSubtitle;
        public final ForgeConfigSpec.ConfigValue<String> restartCancelTitle;

        /**
         * Player-market fees are in basis points of the item price, with a separate minimum
         * listing fee in currency units.
         */
        public final ForgeConfigSpec.IntValue pmarketListFeeBps;
        public final ForgeConfigSpec.LongValue pmarketListFeeMin;
        public final ForgeConfigSpec.IntValue pmarketBuyFeeBps;
        public final ForgeConfigSpec.IntValue pmarketDays;
        public final ForgeConfigSpec.IntValue pmarketMaxListings;
        public final ForgeConfigSpec.LongValue pmarketMaxPrice;
        public final ForgeConfigSpec.ConfigValue<String> pmarketServerBlocked;

        public final ForgeConfigSpec.IntValue newsDayOfWeek;
        public final ForgeConfigSpec.IntValue newsHour;

        /**
         * Although they are named anomaly*, these keys are declared inside the dashboard table, so
         * they appear in the file under that section.
         */
        public final ForgeConfigSpec.IntValue anomalyBigTransferBps;
        public final ForgeConfigSpec.LongValue anomalyBigTransferMin;
        public final ForgeConfigSpec.IntValue anomalyRepeatCount;
        public final ForgeConfigSpec.IntValue anomalyRepeatMinutes;
        public final ForgeConfigSpec.IntValue anomalyFlipCount;
        public final ForgeConfigSpec.IntValue anomalyFlipHours;
        public final ForgeConfigSpec.IntValue anomalyJumpMultiplier;
        public final ForgeConfigSpec.LongValue anomalyJumpMin;

        /**
         * Land prices and fees: base price is in currency units, sale fee and buyback are whole
         * percentages from 0 to 100.
         */
        public final ForgeConfigSpec.LongValue landBasePrice;
        public final ForgeConfigSpec.IntValue landSaleFeePercent;
        public final ForgeConfigSpec.IntValue landNationBuybackPercent;
        public final ForgeConfigSpec.LongValue partyCreateCost;

        public final ForgeConfigSpec.IntValue landMaxChunks;
        public final ForgeConfigSpec.IntValue landYBelow;
        public final ForgeConfigSpec.IntValue landYAbove;
        public final ForgeConfigSpec.IntValue landAltitudeRefY;
        public final ForgeConfigSpec.IntValue landAltitudeSlopeBps;
        public final ForgeConfigSpec.IntValue landAltitudeMinPercent;
        public final ForgeConfigSpec.IntValue landExtendPercent;
        public final ForgeConfigSpec.IntValue landMaxHeight;

        public final ForgeConfigSpec.IntValue blockLogDays;
        public final ForgeConfigSpec.IntValue dailySellLimit;
        public final ForgeConfigSpec.IntValue targetStock;
        public final ForgeConfigSpec.IntValue historyDays;

        /**
         * Most keys from here to purchaseMaxBuyers take their defaults from a policy record, so
         * changing that record changes the default written for a key only when the file does not
         * already hold it.
         */
        public final ForgeConfigSpec.BooleanValue publishedEconomyEnabled;
        public final ForgeConfigSpec.IntValue publicationMinutes;
        public final ForgeConfigSpec.IntValue priceStepBps;
        public final ForgeConfigSpec.IntValue movementHours;
        public final ForgeConfigSpec.IntValue movementBps;
        public final ForgeConfigSpec.IntValue pressureHistoryHours;
        public final ForgeConfigSpec.IntValue currentWeightBps;
        public final ForgeConfigSpec.IntValue priceDeadbandBps;
        public final ForgeConfigSpec.IntValue priceResponseBps;
        public final ForgeConfigSpec.IntValue oneWayDays;
        public final ForgeConfigSpec.IntValue oneWayMinDays;
        public final ForgeConfigSpec.IntValue priceReferenceDays;
        public final ForgeConfigSpec.IntValue priceReferenceMinDays;
        public final ForgeConfigSpec.IntValue priceReferenceMinHours;
        public final ForgeConfigSpec.IntValue priceReferenceMinPlayers;
        public final ForgeConfigSpec.IntValue priceReferenceWeightBps;
        public final ForgeConfigSpec.IntValue priceReferenceStepBps;
        public final ForgeConfigSpec.IntValue priceMinMultiplierBps;
        public final ForgeConfigSpec.IntValue priceMaxMultiplierBps;
        public final ForgeConfigSpec.IntValue playerFlowCapBps;
        public final ForgeConfigSpec.IntValue flowDepthBps;
        public final ForgeConfigSpec.IntValue minimumFlowDepth;
        public final ForgeConfigSpec.IntValue playersPerFlowDepth;
        public final ForgeConfigSpec.IntValue purchaseMinSamples;
        public final ForgeConfigSpec.IntValue purchaseCoverageBps;
        public final ForgeConfigSpec.IntValue purchaseTradeCoverageBps;
        public final ForgeConfigSpec.IntValue purchaseSameDirectionBps;
        public final ForgeConfigSpec.IntValue purchaseBuyerShareBps;
        public final ForgeConfigSpec.IntValue purchaseMinBuyers;
        public final ForgeConfigSpec.IntValue purchaseMaxBuyers;
        /**
         * Kept private: only migratePublicationInterval reads or writes it, and 0 means there is
         * nothing left to move.
         */
        private final ForgeConfigSpec.IntValue publicationHours;
        public final ForgeConfigSpec.ConfigValue<String> purchaseBasket;
        public final ForgeConfigSpec.IntValue purchaseWeightCapBps;
        public final ForgeConfigSpec.IntValue observedReviewDays;
        public final ForgeConfigSpec.IntValue observedReviewHourKst;
        public final ForgeConfigSpec.IntValue observedCooldownHours;
        public final ForgeConfigSpec.IntValue observedConfirmations;
        public final ForgeConfigSpec.IntValue observedInflationBps;
        public final ForgeConfigSpec.IntValue observedDemandBps;
        public final ForgeConfigSpec.IntValue observedStepBps;
        public final ForgeConfigSpec.IntValue observedMinRateBps;
        public final ForgeConfigSpec.IntValue observedMaxRateBps;
        public final ForgeConfigSpec.IntValue stockRecoveryPercent;
        public final ForgeConfigSpec.IntValue indexPassthroughPercent;
        public final ForgeConfigSpec.IntValue indexActiveDays;
        public final ForgeConfigSpec.IntValue indexCapMedianX;
        public final ForgeConfigSpec.IntValue indexSellPassthroughPercent;
        public final ForgeConfigSpec.ConfigValue<String> indexExcludeReasons;

        /**
         * Home, warp, tpa, mail, party and transfer fees each share one shape: a mode from FIXED,
         * ASSET or MAX, an asset ratio in basis points, and a minimum and maximum amount.
         */
        public final ForgeConfigSpec.IntValue newbieDays;
        public final ForgeConfigSpec.LongValue newbieDailyDiscount;
        public final ForgeConfigSpec.ConfigValue<String> feeHomeMode;
        public final ForgeConfigSpec.IntValue feeHomeAssetBps;
        public final ForgeConfigSpec.LongValue feeHomeMin;
        public final ForgeConfigSpec.LongValue feeHomeMax;
        public final ForgeConfigSpec.ConfigValue<String> feeWarpMode;
        public final ForgeConfigSpec.IntValue feeWarpAssetBps;
        public final ForgeConfigSpec.LongValue feeWarpMin;
        public final ForgeConfigSpec.LongValue feeWarpMax;
        public final ForgeConfigSpec.ConfigValue<String> feeTpaMode;
        public final ForgeConfigSpec.IntValue feeTpaAssetBps;
        public final ForgeConfigSpec.LongValue feeTpaMin;
        public final ForgeConfigSpec.LongValue feeTpaMax;
        public final ForgeConfigSpec.ConfigValue<String> feeMailMode;
        public final ForgeConfigSpec.IntValue feeMailAssetBps;
        public final ForgeConfigSpec.LongValue feeMailMin;
        public final ForgeConfigSpec.LongValue feeMailMax;
        public final ForgeConfigSpec.ConfigValue<String> feePartyMode;
        public final ForgeConfigSpec.IntValue feePartyAssetBps;
        public final ForgeConfigSpec.LongValue feePartyMin;
        public final ForgeConfigSpec.LongValue feePartyMax;
        public final ForgeConfigSpec.ConfigValue<String> feeTransferMode;
        public final ForgeConfigSpec.IntValue feeTransferAssetBps;
        public final ForgeConfigSpec.LongValue feeTransferMin;
        public final ForgeConfigSpec.LongValue feeTransferMax;
        public final ForgeConfigSpec.IntValue indexMinPercent;
        public final ForgeConfigSpec.IntValue indexMaxPercent;
        public final ForgeConfigSpec.IntValue indexMaxDailyStepBps;

        /**
         * These three rates are doubles written as fractions (0.05 is 5%), unlike the basis-point
         * integers used almost everywhere else in this class.
         */
        public final ForgeConfigSpec.DoubleValue taxMarketSell;
        public final ForgeConfigSpec.DoubleValue taxTransfer;
        public final ForgeConfigSpec.DoubleValue taxShop;
        public final ForgeConfigSpec.IntValue taxLandRateBps;
        public final ForgeConfigSpec.IntValue taxLandGrowthPercent;
        public final ForgeConfigSpec.IntValue taxLandMaxMultiplier;
        public final ForgeConfigSpec.IntValue taxLandFreeChunks;
        public final ForgeConfigSpec.IntValue taxLandPeriodDays;
        public final ForgeConfigSpec.IntValue taxLandLateFeeBps;
        public final ForgeConfigSpec.IntValue taxLandSeizeAfterDays;
        public final ForgeConfigSpec.IntValue landOwnedGrowthPercent;
        public final ForgeConfigSpec.IntValue landOwnedMaxMultiplier;
        public final ForgeConfigSpec.IntValue landDensityRadius;
        public final ForgeConfigSpec.IntValue landDensityFactorPercent;
        public final ForgeConfigSpec.BooleanValue landIndexLinked;
        public final ForgeConfigSpec.IntValue landTradeDays;
        public final ForgeConfigSpec.IntValue landTradeWeightPercent;

        /**
         * Both loan limits are integers; a maxLoansPerPlayer of 0 blocks new loans outright.
         */
        public final ForgeConfigSpec.IntValue bankMaxLoansPerPlayer;
        public final ForgeConfigSpec.IntValue bankMaxChunksPerLoan;

        public final ForgeConfigSpec.IntValue questsPerDay;
        public final ForgeConfigSpec.IntValue questHours;

        public final ForgeConfigSpec.LongValue welcomeMoney;
        public final ForgeConfigSpec.BooleanValue firstLandFree;

        public final ForgeConfigSpec.IntValue maxHomes;
        public final ForgeConfigSpec.LongValue homeCost;
        public final ForgeConfigSpec.LongValue warpCost;
        public final ForgeConfigSpec.LongValue tpaCost;
        public final ForgeConfigSpec.IntValue travelCooldownSec;
        public final ForgeConfigSpec.IntValue travelInvulnerableMs;
        public final ForgeConfigSpec.IntValue travelCombatBlockSec;

        public final ForgeConfigSpec.LongValue mailFee;
        public final ForgeConfigSpec.LongValue bugReward;
        public final ForgeConfigSpec.IntValue bugDailyLimit;
        public final ForgeConfigSpec.LongValue ideaReward;

        /**
         * Bank settings are rates in basis points, with loan and grace lengths in game days and
         * term lengths in real minutes, as set by the descriptions below.
         */
        public final ForgeConfigSpec.IntValue bankLegacySavingsRate;
        public final ForgeConfigSpec.LongValue bankDailyInterestCap;
        public final ForgeConfigSpec.IntValue bankReferenceRate;
        public final ForgeConfigSpec.IntValue bankSavingsRateRatio;
        public final ForgeConfigSpec.IntValue bankLoanRateRatio;
        public final ForgeConfigSpec.IntValue bankTransferFeeRatio;
        public final ForgeConfigSpec.IntValue bankLoanToValue;
        public final ForgeConfigSpec.IntValue bankLoanDays;
        public final ForgeConfigSpec.IntValue bankGraceDays;
        public final ForgeConfigSpec.IntValue bankRateReviewDays;
        public final ForgeConfigSpec.IntValue bankLoanUtilizationTarget;
        public final ForgeConfigSpec.IntValue bankLoanUtilizationBand;
        public final ForgeConfigSpec.IntValue bankReferenceRateStep;
        public final ForgeConfigSpec.IntValue bankReferenceRateMin;
        public final ForgeConfigSpec.IntValue bankReferenceRateMax;
        public final ForgeConfigSpec.IntValue bankInflationBand;
        public final ForgeConfigSpec.ConfigValue<String> bankTerms;
        public final ForgeConfigSpec.IntValue bankTermDailyRatio;
        public final ForgeConfigSpec.IntValue bankTermMaxOpen;
        public final ForgeConfigSpec.IntValue bankTermCapPerCapitaX;

        /**
         * Declares the keys in file order. Each push opens a named table and the matching pop
         * closes it, so a key's full path is its table plus its name; this is why several tables
         * can reuse the name enabled. Moving a define into a different push/pop pair changes its
         * path, and a value already stored under the old path would no longer be read.
         */
        Server(ForgeConfigSpec.Builder b) {
            // The connection table holds a single string key with no validation beyond being a
            // string.
            b.push("connection");
            downloadUrl = b.comment("모드 버전이 다른 사람을 추방할 때 안내하는 Utopia 다운로드 주소")
                .define("downloadUrl", "http://utopia-download.example:11121");
            b.pop();

            b.push("dashboard");
            // The same key name enabled is also used in the taxOffice and news tables; the open
            // table keeps them apart.
            dashboardEnabled = b.comment("웹 관리자 대시보드 켜기 (전용 서버에서만 켜진다)").define("enabled", true);
            // The range 1 to 65535 is the full TCP port range, so 0 (an ephemeral port) is
            // rejected.
            dashboardPort = b.comment("관리자 API 포트 (서버 재시작 후 반영). 화면은 admin-dashboard 서비스(8081)가 이 포트로 전달한다")
                .defineInRange("port", 8083, 1, 65535);
            dashboardBind = b.comment("관리자 API가 받는 주소 (127.0.0.1 = 이 컴퓨터만 — 외부 접속은 admin-dashboard 서비스가 받는다)")
                .define("bind", "127.0.0.1");
            // The session cap runs from 1 hour to 168 hours (one week); with the defaults, 12
            // hours of total session is longer than the 120-minute idle timeout, so an idle user
            // is logged out before the session cap is reached.
            dashboardSessionHours = b.comment("로그인 유지 최대 시간")
                .defineInRange("sessionHours", 12, 1, 168);
            dashboardIdleMinutes = b.comment("아무것도 안 하면 로그아웃되는 시간(분)")
                .defineInRange("idleMinutes", 120, 5, 1440);
            // Chat retention counts real calendar days, from 1 up to 3650, roughly ten years.
            dashboardChatDays = b.comment("채팅 기록 보관 일수 (실제 날짜)")
                .defineInRange("chatDays", 30, 1, 3650);
            // Example: with 50,000 in circulation, 2000 bps gives 10,000, so a single movement of
            // 10,000 or more meets the ratio; bigTransferMin is a separate floor in currency
            // units.
            anomalyBigTransferBps = b.comment("이상 거래: 한 번 이동이 시중 통화의 이 비율 이상 (2000 = 20%)")
                .defineInRange("bigTransferBps", 2000, 1, 10000);
            anomalyBigTransferMin = b.comment("이상 거래: 큰 이동으로 볼 최소 금액")
                .defineInRange("bigTransferMin", 1000L, 0L, Long.MAX_VALUE);
            // With the defaults, five transfers between the same two players within ten minutes
            // meet the repeat rule; the count must be at least 2 because a single transfer cannot
            // repeat.
            anomalyRepeatCount = b.comment("이상 거래: 같은 두 사람 사이 송금 횟수")
                .defineInRange("repeatCount", 5, 2, 1000);
            anomalyRepeatMinutes = b.comment("이상 거래: 반복 송금을 보는 시간(분)")
                .defineInRange("repeatMinutes", 10, 1, 1440);
            // The flip rule counts buys and sells of the same item separately, so the default of 3
            // means three of each within two hours.
            anomalyFlipCount = b.comment("이상 거래: 같은 품목 사고팔기 각각 횟수")
                .defineInRange("flipCount", 3, 1, 1000);
            anomalyFlipHours = b.comment("이상 거래: 되팔기를 보는 시간(시간)")
                .defineInRange("flipHours", 2, 1, 168);
            // Example: a total-asset rise from 2,000 to 10,000 within an hour is a 5× multiple and
            // an 8,000 increase, so it meets both the default multiplier and the default jumpMin
            // of 5,000.
            anomalyJumpMultiplier = b.comment("이상 거래: 한 시간 사이 총자산이 이 배수 이상")
                .defineInRange("jumpMultiplier", 5, 2, 1000);
            anomalyJumpMin = b.comment("이상 거래: 급증으로 볼 최소 증가액")
                .defineInRange("jumpMin", 5000L, 0L, Long.MAX_VALUE);
            b.pop();

            b.push("economy");
            // Payouts whose reasons are listed here are funded from the treasury first, and only
            // the shortfall is newly issued, as the description states.
            treasuryRecycleReasons = b.comment("국고에서 먼저 내는 서버 지급 (쉼표로 구분: quest.reward 납품 의뢰 보상, bank.interest 예금 이자, welcome 시작 자금). 모자란 몫은 새로 찍는다")
                .define("treasuryRecycleReasons", "quest.reward,bank.interest,welcome");
            // Example from the descriptions: with 100,000 in circulation at 20%, the reserve is
            // max(10,000, 20,000) = 20,000; a treasury of 50,000 then has 30,000 of surplus, and
            // at 50% a single payout may take at most 15,000 from it.
            treasuryReserve = b.comment("위 지급에 쓰지 않고 국고에 남겨 둘 비상금의 최소 금액 (월말정산 환급·초대·버그 보상 몫)")
                .defineInRange("treasuryReserve", 10000L, 0L, Long.MAX_VALUE);
            treasuryReservePercent = b.comment("비상금 = max(위 금액, 시중 통화 × 이 비율(%)). 서버가 커지면 비상금도 커진다")
                .defineInRange("treasuryReservePercent", 20, 0, 1000);
            treasurySpendPercent = b.comment("한 번 지급에 국고에서 쓸 수 있는 몫 = 비상금을 넘는 여윳돈 × 이 비율(%)")
                .defineInRange("treasurySpendPercent", 50, 0, 100);
            // The lower bound of 1 keeps a transfer cap of zero from being configured; the default
            // of one billion fits comfortably in a long.
            maxTransfer = b.comment("한 번에 보낼 수 있는 최대 금액").defineInRange("maxTransfer", 1_000_000_000L, 1L, Long.MAX_VALUE);
            // The threshold only decides whether the client shows a confirmation; the description
            // says the server validates every transfer either way.
            confirmThreshold = b.comment("이 금액 이상을 보낼 때 확인창을 띄운다 (클라이언트 표시용, 서버는 항상 검증)")
                .defineInRange("confirmThreshold", 10_000L, 0L, Long.MAX_VALUE);
            // The range stops at 60000 ms (one minute), and 0 means no minimum gap between two
            // transfers.
            transferCooldownMs = b.comment("같은 플레이어의 송금 사이 최소 간격(밀리초). 도배·매크로 방지")
                .defineInRange("transferCooldownMs", 1000L, 0L, 60000L);
            b.pop();

            b.push("invite");
            // The code lifetime may run from 1 minute up to one day (1440); the verify window
            // after joining must stay between 10 and 600 seconds.
            codeMinutes = b.comment("초대 코드 유효 시간(분)").defineInRange("codeMinutes", 10, 1, 1440);
            verifySeconds = b.comment("접속 후 코드를 입력해야 하는 시간(초)").defineInRange("verifySeconds", 60, 10, 600);
            // Failing the attempts removes the player from the whitelist rather than banning them,
            // so they can be invited again.
            maxAttempts = b.comment("이 횟수만큼 틀리면 화이트리스트에서 뺀다 (밴하지 않음)").defineInRange("maxAttempts", 3, 1, 10);
            // A reward of 0 turns the invite reward off; the hours threshold cannot go below 1.
            inviteRewardAmount = b.comment("초대 보상: 초대한 사람이 정한 시간 이상 플레이하면 초대한 사람에게 한 번 주는 돈 (0 = 끔)")
                .defineInRange("rewardAmount", 3000L, 0L, Long.MAX_VALUE);
            inviteRewardHours = b.comment("초대 보상 기준 플레이 시간 (접속해 있던 시간, 현실 시간)")
                .defineInRange("rewardHours", 5, 1, 1000);
            b.pop();

            b.push("land");
            // In FIXED mode the party fee is this amount; the three partyFee* keys below matter
            // only for ASSET and MAX.
            partyCreateCost = b.comment("파티 생성비 (리더가 국고에 냄)").defineInRange("partyCreateCost", 3000L, 0L, Long.MAX_VALUE);
            // defineInList accepts only the three listed strings, case included; any other text
            // fails validation.
            feePartyMode = b.comment("파티 생성비 방식: FIXED(고정) / ASSET(총자산의 %) / MAX(둘 중 큰 값). 고정 = 위의 금액")
                .defineInList("partyFeeMode", "FIXED", List.of("FIXED", "ASSET", "MAX"));
            feePartyAssetBps = b.comment("파티 생성비: 총자산 대비 비율 (10 = 0.1%)").defineInRange("partyFeeAssetBps", 10, 0, 10000);
            feePartyMin = b.comment("파티 생성비: 자산 비례 최소 금액").defineInRange("partyFeeMin", 0L, 0L, Long.MAX_VALUE);
            feePartyMax = b.comment("파티 생성비: 자산 비례 최대 금액 (0 = 제한 없음)").defineInRange("partyFeeMax", 0L, 0L, Long.MAX_VALUE);
            // The base price is the price of one standard parcel (default height range at the
            // reference altitude), and other land multipliers scale from it.
            landBasePrice = b.comment("땅 기본가: 표준 부동산(기준 고도의 위아래 층 수가 기본값인 한 개) 가격의 기준 (국고로 들어감)")
                .defineInRange("basePrice", 1000L, 0L, Long.MAX_VALUE);
            landSaleFeePercent = b.comment("개인 간 땅 거래 수수료 (%, 판매 대금에서 국고로)")
                .defineInRange("saleFeePercent", 10, 0, 100);
            landNationBuybackPercent = b.comment("국가의 땅 매입가 (부동산 자체 가치 대비 %, 추가 공제 없음)")
                .defineInRange("nationBuybackPercent", 80, 0, 100);
            // Example: with 115% per parcel already owned, a buyer holding three parcels pays
            // 1.15³ ≈ 1.52× the price; the default cap of 100× is first reached at 33 owned
            // parcels, since 1.15³³ ≈ 100.7.
            landOwnedGrowthPercent = b.comment("땅값 누진: 이미 가진 부동산 1개마다 곱하는 배율(%) (115 = ×1.15)")
                .defineInRange("ownedGrowthPercent", 115, 100, 1000);
            landOwnedMaxMultiplier = b.comment("보유량 배율 상한(배)").defineInRange("ownedMaxMultiplier", 100, 1, 100000);
            // A radius of 0 switches the density surcharge off; several parcels in one chunk count
            // as a single occupied chunk.
            landDensityRadius = b.comment("주변 밀집을 보는 반경(청크, 0 = 끔) — 한 청크에 부동산이 여럿이어도 한 칸으로 센다")
                .defineInRange("densityRadius", 3, 0, 16);
            landDensityFactorPercent = b.comment("주변이 남의 땅으로 꽉 찼을 때 더하는 배율(%) (200 = 최대 ×3)")
                .defineInRange("densityFactorPercent", 200, 0, 10000);
            landIndexLinked = b.comment("땅값·시세에 물가 지수 반영").define("indexLinked", true);
            // A tradeDays of 0 leaves nearby trades out of the land quote; tradeWeightPercent is
            // the share given to their average, so 50 weighs it equally with the computed value.
            landTradeDays = b.comment("땅 시세에 반영할 주변 거래 기간 (게임 일, 0 = 반영 안 함)")
                .defineInRange("tradeDays", 14, 0, 3650);
            landTradeWeightPercent = b.comment("땅 시세에서 주변 거래 평균의 비중(%)").defineInRange("tradeWeightPercent", 50, 0, 100);
            // The cap counts parcels for one player or one party as a whole.
            landMaxChunks = b.comment("한 사람(또는 파티)이 가질 수 있는 최대 부동산 수").defineInRange("maxChunks", 64, 1, 100000);
            landYBelow = b.comment("처음 살 때 서 있는 높이(y)에서 아래로 포함하는 층 수").defineInRange("yBelow", 10, 0, 128);
            landYAbove = b.comment("처음 살 때 서 있는 높이(y)에서 위로 포함하는 층 수").defineInRange("yAbove", 10, 0, 128);
            // Example: the reference y of 63 is valued at 100%; at 50 bps per block, y = 163 is
            // 150% and y = -37 is 50%. Anything lower, such as y = -64 at 36.5%, is raised to the
            // 50% floor by altitudeMinPercent.
            landAltitudeRefY = b.comment("고도 기준 높이(y): 이 높이의 층 값이 100%")
                .defineInRange("altitudeRefY", 63, -2048, 2047);
            landAltitudeSlopeBps = b.comment("고도 기울기: 블록 한 칸 올라갈 때마다 층 값이 늘어나는 비율 (0.01%p 단위, 50 = 0.5%p, 100블록에 +50%p)")
                .defineInRange("altitudeSlopeBps", 50, 0, 1000);
            landAltitudeMinPercent = b.comment("고도에 따른 층 값의 하한(%) — 깊은 곳이 이보다 싸지 않다")
                .defineInRange("altitudeMinPercent", 50, 1, 100);
            // Example: extra layers worth 1,000 at the altitude-adjusted rate cost 1,300 at the
            // default 130%.
            landExtendPercent = b.comment("높이 늘리기 값: 더한 층의 값에 곱하는 비율(%) (130 = 1.3배)")
                .defineInRange("extendPercent", 130, 1, 1000);
            // maxHeight limits later extensions only; a parcel's first range is allowed even when
            // it is taller than this.
            landMaxHeight = b.comment("부동산 하나의 최대 높이(층). 처음 범위보다 작게 두어도 처음 범위까지는 허용")
                .defineInRange("maxHeight", 128, 1, 4096);
            // Block-log entries older than this many days are removed; the bound is 1 to 3650.
            blockLogDays = b.comment("블록 기록 보관 일수").defineInRange("blockLogDays", 30, 1, 3650);
            b.pop();

            b.push("market");
            // The default 36 * 64 = 2304 is 36 stacks of 64, the size of a player's main
            // inventory; the limit is per player and per item and resets at midnight Korean time.
            dailySellLimit = b.comment("현실 하루(한국 시간 자정에 초기화)마다 적용되는 1인당 품목별 판매 한도")
                .defineInRange("dailySellLimit", 36 * 64, 1, 1_000_000);
            // targetStock sets both the target stock for new items and the scale of price
            // observation, with a floor of 10.
            targetStock = b.comment("새 품목의 목표 재고와 가격 관측 규모를 정하는 기준 수량")
                .defineInRange("targetStock", 1000, 10, 1_000_000);
            historyDays = b.comment("시세 가격 기록을 보관하는 기간 (현실 일, 지나면 지움)")
                .defineInRange("historyDays", 30, 1, 3650);
            // Defaults to false, so a fresh world only runs comparison observation until this is
            // turned on.
            publishedEconomyEnabled = b.comment("서버 시작 후 시장 가격·구매비용 지수·금리를 함께 전환. false인 새 월드는 비교 관측만 수행")
                .define("publishedEconomyEnabled", false);
            // The policy record is read once, here, and only for defaults; the live values come
            // from the keys below.
            var p = PublishedMarket.DEFAULT_POLICY;
            // The range 0 to 24 means the migration below produces at most 24 × 60 = 1440 minutes,
            // which is exactly the upper bound of publicationMinutes, so the copied value always
            // fits.
            publicationHours = b.comment("이전 시간 단위 설정의 일회성 이전용 (0 = 이전 완료)")
                .defineInRange("publicationHours", 0, 0, 24);
            publicationMinutes = b.comment("게시 가격 검토 간격 (현실 분)")
                .defineInRange("publicationMinutes", p.minutes(), 1, 1440);
            // These keys are declared without a comment, so they appear in the file without
            // explanation; each default comes from the policy accessor named beside it, while the
            // bounds are fixed here.
            priceStepBps = b.defineInRange("priceStepBps", p.stepBps(), 0, 3000);
            movementHours = b.defineInRange("movementHours", p.movementHours(), 1, 720);
            movementBps = b.defineInRange("movementBps", p.movementBps(), 0, 1_000_000);
            // Pressure history may be set to 0 hours, which leaves only the current window; the
            // default is the policy's priorHours.
            pressureHistoryHours = b.defineInRange("pressureHistoryHours", p.priorHours(), 0, 72);
            currentWeightBps = b.defineInRange("currentWeightBps", p.currentWeightBps(), 0, 10000);
            priceDeadbandBps = b.defineInRange("priceDeadbandBps", p.deadbandBps(), 0, 10000);
            priceResponseBps = b.defineInRange("priceResponseBps", p.responseBps(), 0, 10000);
            // The one-way and reference day counts and their minimums are each bounded to 1 to 90,
            // but independently of one another.
            oneWayDays = b.defineInRange("oneWayDays", p.oneWayDays(), 1, 90);
            oneWayMinDays = b.defineInRange("oneWayMinDays", p.oneWayMinDays(), 1, 90);
            priceReferenceDays = b.defineInRange("priceReferenceDays", p.referenceDays(), 1, 90);
            priceReferenceMinDays = b.defineInRange("priceReferenceMinDays", p.referenceMinDays(), 1, 90);
            priceReferenceMinHours = b.defineInRange("priceReferenceMinHours", p.referenceMinHours(), 1, 24);
            priceReferenceMinPlayers = b.defineInRange("priceReferenceMinPlayers", p.referenceMinPlayers(), 1, 1000);
            priceReferenceWeightBps = b.defineInRange("priceReferenceWeightBps", p.referenceWeightBps(), 0, 10000);
            priceReferenceStepBps = b.defineInRange("priceReferenceStepBps", p.referenceStepBps(), 0, 10000);
            // The minimum multiplier is limited to at most 10000 bps (1×) and the maximum to at
            // least 10000 bps, so the allowed band always contains the unscaled price; for
            // example, 20000 allows up to 2×.
            priceMinMultiplierBps = b.defineInRange("priceMinMultiplierBps", p.minMultiplierBps(), 1, 10000);
            priceMaxMultiplierBps = b.defineInRange("priceMaxMultiplierBps", p.maxMultiplierBps(), 10000, 1_000_000);
            playerFlowCapBps = b.defineInRange("playerFlowCapBps", p.playerCapBps(), 0, 10000);
            flowDepthBps = b.defineInRange("flowDepthBps", p.depthBps(), 0, 10000);
            // Flow depth has a floor of 1, so a depth computed from player count can never be
            // zero.
            minimumFlowDepth = b.defineInRange("minimumFlowDepth", p.minimumDepth(), 1, 1_000_000);
            playersPerFlowDepth = b.defineInRange("playersPerFlowDepth", p.playersPerDepth(), 1, 1000);
            // pi is declared here, in the market table, and reused in the bank table for the
            // observed* keys, so this declaration has to stay before that later use.
            var pi = PurchaseIndex.DEFAULT_POLICY;
            purchaseMinSamples = b.defineInRange("purchaseMinSamples", pi.minSamples(), 1, 24);
            purchaseCoverageBps = b.defineInRange("purchaseCoverageBps", pi.coverageBps(), 1, 10000);
            purchaseTradeCoverageBps = b.defineInRange("purchaseTradeCoverageBps", pi.purchaseCoverageBps(), 0, 10000);
            purchaseSameDirectionBps = b.defineInRange("purchaseSameDirectionBps", pi.sameDirectionBps(), 0, 10000);
            purchaseBuyerShareBps = b.defineInRange("purchaseBuyerShareBps", pi.buyerShareBps(), 0, 10000);
            purchaseMinBuyers = b.defineInRange("purchaseMinBuyers", pi.minBuyers(), 1, 1000);
            purchaseMaxBuyers = b.defineInRange("purchaseMaxBuyers", pi.maxBuyers(), 1, 1000);
            // One string of item=count pairs joined by commas, sixteen entries by default; only
            // the keys are typed, so any ids or counts are parsed by the reader.
            purchaseBasket = b.define("purchaseBasket", String.join(",",
                "minecraft:coal=16", "minecraft:iron_ingot=8", "minecraft:copper_ingot=16",
                "minecraft:redstone=16", "minecraft:cobblestone=64", "minecraft:stone=64",
                "minecraft:glass=32", "minecraft:sand=64",
                "minecraft:oak_log=32", "minecraft:oak_planks=64",
                "minecraft:wheat=32", "minecraft:carrot=32", "minecraft:potato=32",
                "minecraft:bread=16", "minecraft:cooked_beef=16", "minecraft:torch=32"
            ));
            // 1500 bps is 15%; the bound is 1 to 10000.
            purchaseWeightCapBps = b.defineInRange("purchaseWeightCapBps", 1500, 1, 10000);
            // Example: with a target of 1000 and a stock of 200, the gap of 800 is halved in one
            // real hour to 600 stock, then the remaining gap of 400 is halved to 800 stock the
            // next hour, approaching the target without overshooting.
            stockRecoveryPercent = b.comment("재고 회복: 현실 1시간에 목표 재고와의 차이를 몇 % 메울지 (50 = 1시간에 절반)")
                .defineInRange("stockRecoveryPercent", 50, 1, 100);
            // Passthrough can exceed 100 (up to 1000), which makes the price index move faster
            // than per-capita money.
            indexPassthroughPercent = b.comment("활동 유저 1인당 돈이 늘어난 비율을 물가에 반영하는 정도(%). 100이면 1% 늘 때 물가도 1%")
                .defineInRange("indexPassthroughPercent", 100, 0, 1000);
            indexActiveDays = b.comment("물가 계산에 넣는 활동 유저 = 최근 이 현실 일수 안에 접속한 사람")
                .defineInRange("indexActiveDays", 7, 1, 365);
            // Example: with an active-player median of 2,000 and the default of 10, no one's money
            // counts above 20,000; 0 disables the cut.
            indexCapMedianX = b.comment("물가 계산에서 한 사람의 돈은 활동 유저 중간값의 이 배수까지만 센다 (0 = 자르지 않음)")
                .defineInRange("indexCapMedianX", 10, 0, 1000);
            // Example: with the index at 120%, the 20 points above 100% times 50% raise server
            // sell prices and quest rewards by 10%.
            indexSellPassthroughPercent = b.comment("물가가 100%보다 오른 만큼을 서버 상점 파는 값·의뢰 보상에 반영하는 정도(%)")
                .defineInRange("indexSellPassthroughPercent", 50, 0, 100);
            // Reasons listed here are left out of the index because they are not economic
            // activity; the string is comma-separated ledger reasons.
            indexExcludeReasons = b.comment("물가 계산에서 빼는 돈 이동 사유 (쉼표로 구분). 경제 활동이 아닌 돈")
                .define("indexExcludeReasons", "admin.reset,welcome");
            // The default floor is 50% and the ceiling 300%, but each is bounded independently, so
            // the file itself does not stop the floor from exceeding the ceiling.
            indexMinPercent = b.comment("물가 지수 하한(%)").defineInRange("indexMinPercent", 50, 1, 1000);
            indexMaxPercent = b.comment("물가 지수 상한(%)").defineInRange("indexMaxPercent", 300, 1, 10000);
            // Example: at 300 bps an index at 100% can reach at most 103% by the next game day; 0
            // freezes the index.
            indexMaxDailyStepBps = b.comment("물가 지수가 게임 하루에 움직일 수 있는 최대 폭 (300 = 3%)")
                .defineInRange("indexMaxDailyStepBps", 300, 0, 10000);
            b.pop();

            b.push("tax");
            // marketSell may go up to 0.9, while transfer and shop stop at 0.5; the transfer rate
            // is charged on top of the amount sent.
            taxMarketSell = b.comment("서버 상점에 팔 때 국고로 가는 세율 (0.05 = 5%)").defineInRange("marketSell", 0.05d, 0d, 0.9d);
            taxTransfer = b.comment("플레이어 간 송금 세율 (보내는 사람이 추가로 냄)").defineInRange("transfer", 0.0d, 0d, 0.5d);
            taxShop = b.comment("유저 상점 판매세 (판매자가 냄, 0.03 = 3%)").defineInRange("shop", 0.03d, 0d, 0.5d);
            // Example: a parcel valued at 20,000 at 50 bps owes 100 per collection, before
            // progression and exemptions.
            taxLandRateBps = b.comment("토지 보유세율: 걷을 때마다 부동산 시세(높이·고도 반영)의 몇 % (50 = 0.5%, 0 = 보유세 없음)")
                .defineInRange("landRateBps", 50, 0, 10000);
            // Example: at 110% per parcel the multiplier passes the default cap of 20× from the
            // 32nd parcel on, since 1.1³² ≈ 21.1.
            taxLandGrowthPercent = b.comment("보유세 누진: 부동산 하나마다 곱하는 배율(%) (110 = ×1.1, 100 = 누진 없음)")
                .defineInRange("landGrowthPercent", 110, 100, 1000);
            taxLandMaxMultiplier = b.comment("보유세 누진 배율 상한(배)").defineInRange("landMaxMultiplier", 20, 1, 1000);
            // Exemptions go to the cheapest parcels first, so with the default of 1 a
            // single-parcel owner pays no land tax.
            taxLandFreeChunks = b.comment("보유세 면세 부동산 수 (시세가 낮은 것부터)").defineInRange("landFreeChunks", 1, 0, 1000);
            taxLandPeriodDays = b.comment("보유세를 걷는 주기 (게임 일)").defineInRange("landPeriodDays", 1, 1, 3650);
            // Example: arrears of 1,000 at 200 bps add 20 at each collection.
            taxLandLateFeeBps = b.comment("보유세 체납 가산금: 걷을 때마다 체납액에 붙는 비율 (200 = 2%)")
                .defineInRange("landLateFeeBps", 200, 0, 10000);
            // After the arrears run this many game days, the most expensive parcel is seized; 0
            // turns seizure off.
            taxLandSeizeAfterDays = b.comment("보유세 체납이 이만큼(게임 일) 이어지면 가장 비싼 부동산을 압류 (0 = 압류 안 함)")
                .defineInRange("landSeizeAfterDays", 7, 0, 3650);
            b.pop();

            b.push("quests");
            // Quests are topped up to this count at the start of a game day rather than added on
            // top; 0 posts none.
            questsPerDay = b.comment("게임 하루가 시작되면 이 개수까지 서버 납품 의뢰를 보충").defineInRange("perDay", 3, 0, 50);
            questHours = b.comment("의뢰 유효 시간(게임 시간)").defineInRange("hours", 48, 1, 720);
            b.pop();

            b.push("welcome");
            // Example: at an index of 120%, the default 500 is paid as 600.
            welcomeMoney = b.comment("처음 들어온 사람에게 주는 시작 자금 (물가 100% 기준, 실제로는 지금 물가 지수를 곱해 준다)").defineInRange("money", 500L, 0L, Long.MAX_VALUE);
            // During the newbie days server-shop prices are held at the 100% index level, with the
            // saving capped per day by newbieDailyDiscount; 0 days disables it.
            newbieDays = b.comment("신규 유저 기간 (게임 일). 이 동안 서버 상점에서 물가 100% 가격으로 산다 (0 = 끔)").defineInRange("newbieDays", 7, 0, 3650);
            newbieDailyDiscount = b.comment("신규 유저 가격으로 깎아 주는 하루 최대 금액").defineInRange("newbieDailyDiscount", 500L, 0L, Long.MAX_VALUE);
            firstLandFree = b.comment("첫 땅 1개 무료").define("firstLandFree", true);
            b.pop();

            b.push("travel");
            // maxHomes may be 0, allowing no homes; costs below apply in FIXED mode.
            maxHomes = b.comment("1인 최대 홈 개수").defineInRange("maxHomes", 3, 0, 50);
            homeCost = b.comment("/홈 이동 비용 (국고로)").defineInRange("homeCost", 50L, 0L, Long.MAX_VALUE);
            warpCost = b.comment("/워프 이동 비용").defineInRange("warpCost", 100L, 0L, Long.MAX_VALUE);
            tpaCost = b.comment("이동 요청 비용 (요청한 사람이 냄)").defineInRange("tpaCost", 100L, 0L, Long.MAX_VALUE);
            // The cooldown, arrival invulnerability and combat block each treat 0 as off.
            travelCooldownSec = b.comment("연속 이동 쿨다운(초)").defineInRange("cooldownSec", 10, 0, 3600);
            travelInvulnerableMs = b.comment("홈·워프·스폰·이동 요청으로 도착한 뒤 무적 시간(밀리초, 1000 = 1초, 0 = 끔)")
                .defineInRange("invulnerableMs", 1000, 0, 10000);
            travelCombatBlockSec = b.comment("피해를 받은 뒤 홈·워프·스폰·이동 요청을 막는 시간(초, 0 = 끔)")
                .defineInRange("combatBlockSec", 10, 0, 300);
            // Example from the descriptions: with total assets of 200,000 at 10 bps the asset fee
            // is 200; in MAX mode against the fixed 50 the charge is 200, then bounded by
            // homeFeeMin and, when nonzero, homeFeeMax.
            feeHomeMode = b.comment("홈 이동비 방식: FIXED(고정) / ASSET(총자산의 %) / MAX(둘 중 큰 값). 고정 = 위의 금액")
                .defineInList("homeFeeMode", "FIXED", List.of("FIXED", "ASSET", "MAX"));
            feeHomeAssetBps = b.comment("홈 이동비: 총자산 대비 비율 (10 = 0.1%)").defineInRange("homeFeeAssetBps", 10, 0, 10000);
            feeHomeMin = b.comment("홈 이동비: 자산 비례 최소 금액").defineInRange("homeFeeMin", 0L, 0L, Long.MAX_VALUE);
            feeHomeMax = b.comment("홈 이동비: 자산 비례 최대 금액 (0 = 제한 없음)").defineInRange("homeFeeMax", 0L, 0L, Long.MAX_VALUE);
            feeWarpMode = b.comment("워프 이동비 방식: FIXED(고정) / ASSET(총자산의 %) / MAX(둘 중 큰 값). 고정 = 위의 금액")
                .defineInList("warpFeeMode", "FIXED", List.of("FIXED", "ASSET", "MAX"));
            feeWarpAssetBps = b.comment("워프 이동비: 총자산 대비 비율 (10 = 0.1%)").defineInRange("warpFeeAssetBps", 10, 0, 10000);
            feeWarpMin = b.comment("워프 이동비: 자산 비례 최소 금액").defineInRange("warpFeeMin", 0L, 0L, Long.MAX_VALUE);
            feeWarpMax = b.comment("워프 이동비: 자산 비례 최대 금액 (0 = 제한 없음)").defineInRange("warpFeeMax", 0L, 0L, Long.MAX_VALUE);
            feeTpaMode = b.comment("이동 요청비 방식: FIXED(고정) / ASSET(총자산의 %) / MAX(둘 중 큰 값). 고정 = 위의 금액")
                .defineInList("tpaFeeMode", "FIXED", List.of("FIXED", "ASSET", "MAX"));
            feeTpaAssetBps = b.comment("이동 요청비: 총자산 대비 비율 (10 = 0.1%)").defineInRange("tpaFeeAssetBps", 10, 0, 10000);
            feeTpaMin = b.comment("이동 요청비: 자산 비례 최소 금액").defineInRange("tpaFeeMin", 0L, 0L, Long.MAX_VALUE);
            feeTpaMax = b.comment("이동 요청비: 자산 비례 최대 금액 (0 = 제한 없음)").defineInRange("tpaFeeMax", 0L, 0L, Long.MAX_VALUE);
            b.pop();

            b.push("mail");
            // The fixed mail fee is 10 per letter by default; the mailFee* keys below follow the
            // same mode rules as the travel fees.
            mailFee = b.comment("우편 한 통 수수료 (국고로)").defineInRange("fee", 10L, 0L, Long.MAX_VALUE);
            feeMailMode = b.comment("우편 수수료 방식: FIXED(고정) / ASSET(총자산의 %) / MAX(둘 중 큰 값). 고정 = 위의 금액")
                .defineInList("mailFeeMode", "FIXED", List.of("FIXED", "ASSET", "MAX"));
            feeMailAssetBps = b.comment("우편 수수료: 총자산 대비 비율 (10 = 0.1%)").defineInRange("mailFeeAssetBps", 10, 0, 10000);
            feeMailMin = b.comment("우편 수수료: 자산 비례 최소 금액").defineInRange("mailFeeMin", 0L, 0L, Long.MAX_VALUE);
            feeMailMax = b.comment("우편 수수료: 자산 비례 최대 금액 (0 = 제한 없음)").defineInRange("mailFeeMax", 0L, 0L, Long.MAX_VALUE);
            b.pop();

            b.push("taxOffice");
            // Settlement refunds part of the taxes paid from the treasury; fee reasons are only
            // shown, not refunded.
            taxOfficeEnabled = b.comment("월말정산 켜기 (낸 세금에 공제를 적용해 국고에서 돌려준다)").define("enabled", true);
            // Only MONTHLY and DAYS pass validation; settleDay and settleHour apply to MONTHLY,
            // periodDays to DAYS.
            taxOfficeMode = b.comment("정산 주기: MONTHLY = 매월 정한 날·시각(한국 시간), DAYS = 정한 현실 일수마다")
                .defineInList("mode", "MONTHLY", List.of("MONTHLY", "DAYS"));
            // The day is capped at 28 so that the chosen day exists in every month, February
            // included.
            taxOfficeSettleDay = b.comment("매월 정산하는 날 (1~28일)").defineInRange("settleDay", 1, 1, 28);
            taxOfficeSettleHour = b.comment("정산하는 시각 (한국 시간 0~23시)").defineInRange("settleHour", 0, 0, 23);
            taxOfficePeriodDays = b.comment("DAYS 방식일 때 정산 간격 (현실 일)").defineInRange("periodDays", 30, 1, 365);
            // Both reason lists are comma-separated ledger reason keys; a reason present in
            // neither list is neither refunded nor shown.
            taxOfficeTaxReasons = b.comment("정산 대상 세금 (원장 사유, 쉼표로)")
                .define("taxReasons", "tax.land,tax.market,tax.shop,tax.trade,tax.transfer");
            taxOfficeFeeReasons = b.comment("국세청 내역에만 보이는 수수료 (원장 사유, 쉼표로, 환급 안 함)")
                .define("feeReasons", "travel.home,travel.warp,travel.tpa,travel.spawn,mail.fee,bank.transfer_fee,party.create_fee,pmarket.list_fee,pmarket.buy_fee");
            // Example: a player who paid 2,000 in tax, had no arrears and is below the median
            // earns 5% + 5% + 10% = 400, well under the 50% personal cap of 1,000.
            taxOfficeBasicBps = b.comment("기본공제: 낸 세금의 비율 (500 = 5%)").defineInRange("basicBps", 500, 0, 10000);
            taxOfficeHonestBps = b.comment("성실납세 공제: 그 기간 체납이 없으면 낸 세금의 비율 (500 = 5%)").defineInRange("honestBps", 500, 0, 10000);
            taxOfficeSavingsBps = b.comment("저축공제: 그 기간 은행 예금 평균잔액의 비율 (100 = 1%)").defineInRange("savingsBps", 100, 0, 10000);
            taxOfficeLowIncomeBps = b.comment("서민공제: 총자산이 그 기간 납세자 중간값 이하면 낸 세금의 비율 (1000 = 10%)").defineInRange("lowIncomeBps", 1000, 0, 10000);
            taxOfficeNewbieBps = b.comment("신규공제: 그 기간에 처음 들어온 사람은 낸 세금의 비율 (1000 = 10%)").defineInRange("newbieBps", 1000, 0, 10000);
            taxOfficeQuestBps = b.comment("납품기여 공제: 그 기간 납품 의뢰 보상의 비율 (200 = 2%)").defineInRange("questBps", 200, 0, 10000);
            taxOfficeDonationBps = b.comment("기부금 공제: 그 기간 국고·신규 유저에게 기부한 금액의 비율 (1500 = 15%)").defineInRange("donationBps", 1500, 0, 10000);
            taxOfficePersonCapBps = b.comment("1인 환급 한도: 낸 세금의 비율 (5000 = 50%)").defineInRange("personCapBps", 5000, 0, 10000);
            // Example: with 100,000 in the treasury the refund total is capped at 30,000; if
            // requests total 40,000, each refund is scaled by 0.75.
            taxOfficeTreasuryCapBps = b.comment("전체 환급 한도: 국고 잔액의 비율, 넘으면 모두 같은 비율로 줄임 (3000 = 30%)").defineInRange("treasuryCapBps", 3000, 0, 10000);
            wealthTaxEnabled = b.comment("재산세(누진): 정산 때 총자산이 기준을 넘는 부분에 구간별로 매긴다").define("wealthEnabled", true);
            // Example: with a base of max(median 8,000, 10,000) = 10,000, the default brackets
            // begin at 30,000, 100,000 and 300,000 in total assets.
            wealthTaxBrackets = b.comment("재산세 구간 '기준의 배수:세율(bps)', 쉼표로. 예) 3:100 = 기준의 3배 초과분에 1%")
                .define("wealthBrackets", "3:100,10:200,30:300");
            wealthTaxMinBase = b.comment("재산세 기준 금액의 최소 (기준 = max(활동 유저 총자산 중간값, 이 값))")
                .defineInRange("wealthMinBase", 10_000L, 0L, Long.MAX_VALUE);
            // The same active-day window chooses both the players whose median sets the base and
            // the players who are taxed.
            wealthTaxActiveDays = b.comment("재산세 기준을 낼 활동 유저 = 최근 이 현실 일수 안에 접속한 사람 (과세 대상도 같다)")
                .defineInRange("wealthActiveDays", 7, 1, 365);
            b.pop();

            b.push("credit");
            // Scores are bounded to 0–1000, and the default base of 700 puts a new player at the
            // seventh cut in gradeCuts.
            creditBase = b.comment("신용 기본 점수 (새 사람은 여기서 시작)").defineInRange("base", 700, 0, 1000);
            creditWindowDays = b.comment("신용 기록을 세는 기간 (현실 일, 지난 기록은 빠짐)").defineInRange("windowDays", 90, 1, 3650);
            creditOnTime = b.comment("대출을 만기 안에 다 갚을 때 점수").defineInRange("onTime", 30, -1000, 1000);
            creditLate = b.comment("대출을 만기 뒤에 다 갚을 때 점수").defineInRange("late", -20, -1000, 1000);
            creditOverdue = b.comment("대출 연체(만기 지남) 때 점수").defineInRange("overdue", -60, -1000, 1000);
            creditForeclosed = b.comment("대출 담보 압류 때 점수").defineInRange("foreclosed", -200, -1000, 1000);
            creditArrears = b.comment("토지세 체납이 시작될 때 점수").defineInRange("arrears", -40, -1000, 1000);
            creditSeized = b.comment("토지세 체납으로 땅이 압류될 때 점수").defineInRange("seized", -150, -1000, 1000);
            creditHonest = b.comment("월말정산 성실납세 때 점수").defineInRange("honest", 15, -1000, 1000);
            // Example: savings of 12,000 add 12 × 5 = 60 points; savings of 30,000 would add 150
            // but stop at the cap of 100.
            creditSavingsPer1000 = b.comment("예금 1,000원마다 더하는 점수").defineInRange("savingsPer1000", 5, 0, 1000);
            creditSavingsCap = b.comment("저축 가점 최대").defineInRange("savingsCap", 100, 0, 1000);
            // At 2 points per real day the default cap of 60 is reached after 30 days.
            creditAgePerDay = b.comment("가입 후 현실 하루마다 더하는 점수").defineInRange("agePerDay", 2, 0, 1000);
            creditAgeCap = b.comment("가입 기간 가점 최대").defineInRange("ageCap", 60, 0, 1000);
            creditArrearsNow = b.comment("지금 토지세 체납 중이면 더하는 점수 (음수 = 감점)").defineInRange("arrearsNow", -80, -1000, 1000);
            creditOverdueNow = b.comment("지금 연체 중인 대출 1건마다 더하는 점수").defineInRange("overdueNow", -80, -1000, 1000);
            // Example: a score of 720 clears 700 but not 750, so it is grade 5; the fifth entries
            // give an LTV multiplier of 100%, a rate multiplier of 100% and a credit line of 10%.
            // Below 400 is grade 10, whose LTV multiplier of 0 allows no loan.
            creditGradeCuts = b.comment("1~9등급 최저 점수 (쉼표로 9개, 그 아래는 10등급)").define("gradeCuts", "900,850,800,750,700,650,600,500,400");
            creditLtvByGrade = b.comment("1~10등급 대출 한도 배율(%) (쉼표로 10개, 담보 비율에 곱함)").define("ltvByGrade", "130,120,110,105,100,90,80,60,40,0");
            creditRateByGrade = b.comment("1~10등급 대출 이자 배율(%) (쉼표로 10개)").define("rateByGrade", "70,80,90,95,100,110,125,150,200,300");
            creditLineByGrade = b.comment("1~10등급 신용한도: 활동 유저 1인당 돈의 몇 %를 담보 한도에 더해 줄지 (쉼표로 10개)")
                .define("lineByGrade", "50,40,30,20,10,5,0,0,0,0");
            // The credit line added across borrowers is bounded by this share of the treasury
            // balance; 5000 is half.
            creditLineTreasuryCapBps = b.comment("신용한도 상한: 국고 잔액의 비율 (5000 = 50%)").defineInRange("lineTreasuryCapBps", 5000, 0, 10000);
            b.pop();

            b.push("pmarket");
            // Example: listing at 300 gives a 2% fee of 6, so the minimum of 10 applies; buying at
            // 1,000 adds 30 for the buyer at 300 bps.
            pmarketListFeeBps = b.comment("장터 등록 수수료: 올린 값의 비율 (200 = 2%)").defineInRange("listFeeBps", 200, 0, 10000);
            pmarketListFeeMin = b.comment("장터 등록 수수료 최소 금액").defineInRange("listFeeMin", 10L, 0L, Long.MAX_VALUE);
            pmarketBuyFeeBps = b.comment("장터 구매 수수료: 값의 비율, 산 사람이 더 냄 (300 = 3%)").defineInRange("buyFeeBps", 300, 0, 10000);
            // Expired listings return to the seller by mail after this many real days.
            pmarketDays = b.comment("올려 두는 기간 (현실 일). 지나면 판 사람에게 우편으로 돌아감").defineInRange("days", 7, 1, 365);
            pmarketMaxListings = b.comment("한 사람이 동시에 올릴 수 있는 매물 수").defineInRange("maxListings", 20, 1, 1000);
            pmarketMaxPrice = b.comment("매물 하나의 최고 가격").defineInRange("maxPrice", 1_000_000_000L, 1L, Long.MAX_VALUE);
            // The block applies to buying from the server shop only; selling these items to the
            // server is left as is.
            pmarketServerBlocked = b.comment("서버 상점에서 사지 못하게 막는 품목 (쉼표로). 플레이어 시장에서만 사고판다. 팔기는 그대로")
                .define("serverBlocked", "minecraft:diamond,minecraft:diamond_block,minecraft:netherite_scrap,minecraft:netherite_ingot,minecraft:netherite_block,minecraft:ancient_debris,minecraft:elytra,minecraft:totem_of_undying,minecraft:nether_star,minecraft:beacon,minecraft:enchanted_golden_apple,minecraft:shulker_shell,minecraft:trident,minecraft:heart_of_the_sea,minecraft:emerald,minecraft:emerald_block,minecraft:experience_bottle,minecraft:diamond_ore,minecraft:deepslate_diamond_ore,minecraft:emerald_ore,minecraft:deepslate_emerald_ore");
            b.pop();

            b.push("display");
            // An empty joinTitle shows no title; tab header and footer split lines at |.
            displayJoinTitle = b.comment("접속할 때 화면 가운데 큰 제목 (비우면 안 띄움). & 색 코드, {player}·{online}·{max}·{day}")
                .define("joinTitle", "&6&lUTOPIA");
            displayJoinSubtitle = b.comment("접속 제목 아래 작은 글").define("joinSubtitle", "&f{player}님, 어서 오세요");
            displayTabHeader = b.comment("Tab 목록 위 글 (| = 줄바꿈)").define("tabHeader", "&6&lUTOPIA|&7접속 {online}/{max}명");
            displayTabFooter = b.comment("Tab 목록 아래 글 (| = 줄바꿈)").define("tabFooter", "&7허브 H · 도움말 ?");
            // 0 disables rotation; the upper bound of 86400 seconds is one day.
            displayAnnounceSeconds = b.comment("액션바 안내를 돌리는 간격(초, 0 = 끔)").defineInRange("announceSeconds", 300, 0, 86400);
            // Messages are split at | and shown one at a time in order.
            displayAnnouncements = b.comment("액션바 안내 문장들 (| 로 구분, 차례로 하나씩)")
                .define("announcements", "&e허브(H)에서 모든 기능을 쓸 수 있습니다|&e국세청(N)에서 월말정산 예상 환급을 확인하세요|&e장터(A)에서 귀한 물건을 사고팔 수 있습니다|&e앱 아이콘을 우클릭하면 즐겨찾기에 모입니다");
            b.pop();

            b.push("restart");
            // Defaults make a 60-second countdown; presets and announceAt are comma-separated
            // seconds.
            restartDefaultSeconds = b.comment("재시작 카운트다운 기본 길이(초)").defineInRange("defaultSeconds", 60, 5, 3600);
            restartPresets = b.comment("관리자 화면의 빠른 선택 버튼(초, 쉼표로)").define("presets", "30,60,180,300,600");
            restartAnnounceAt = b.comment("남은 시간이 이 값(초)일 때 제목으로 다시 알림 (쉼표로)").define("announceAt", "600,300,180,120,60,30,15,10");
            // With the defaults, new joins are blocked from 30 seconds remaining and players are
            // frozen from 5 seconds, while the world is saved.
            restartFreezeAt = b.comment("남은 시간이 이 값(초) 이하면 모두 멈춤·무적 + 월드 저장, 큰 숫자 카운트다운")
                .defineInRange("freezeAt", 5, 1, 30);
            restartBlockJoinAt = b.comment("남은 시간이 이 값(초) 이하면 새 접속을 막고 안내 (0 = 막지 않음)")
                .defineInRange("blockJoinAt", 30, 0, 600);
            restartDefaultReason = b.comment("사유를 비웠을 때").define("defaultReason", "업데이트");
            restartTitle = b.comment("알림 제목 ({seconds} 남은 초, {reason} 사유)").define("title", "&c&l서버 재시작");
            restartSubtitle = b.comment("알림 부제목")
                .define("subtitle", "&f{reason} · &e{seconds}초 &f뒤 재시작합니다");
            restartCountTitle = b.comment("마지막 카운트다운 숫자").define("countTitle", "&c&l{seconds}");
            restartCountSubtitle = b.comment("카운트다운 부제목").define("countSubtitle", "&7월드 저장 중 · 잠시 뒤 다시 접속하세요");
            // The text before | is used as the title and the text after it as the subtitle.
            restartCancelTitle = b.comment("취소했을 때 (제목|부제목)").define("cancelTitle", "&a재시작 취소|&f계속 플레이하세요");
            b.pop();

            b.push("chunky");
            // Pre-generation runs only while no players are online and only on a dedicated server.
            chunkyAutoEnabled = b.comment("접속자가 0명일 때 월드 스폰 둘레의 청크를 자동으로 미리 만든다 (전용 서버만)").define("autoEnabled", true);
            // The radius bound of 30,000,000 blocks matches the extent of Minecraft world
            // coordinates; the floor is 64 blocks.
            chunkyRadiusBlocks = b.comment("처음 자동으로 미리 만들 스폰 중심 반지름(블록). 그 바깥은 바깥쪽 띠로 계속 넓힌다")
                .defineInRange("radiusBlocks", 1024, 64, 30_000_000);
            // Generation stops once free disk space falls below this many GiB; 0 skips the check.
            chunkyMinFreeGiB = b.comment("월드 디스크의 남은 공간이 이 값(GiB) 아래면 자동 생성을 멈춘다 (0 = 확인 안 함)")
                .defineInRange("minFreeGiB", 10, 0, 100000);
            // The validator accepts a value only when PregenWorlds.parseOrder parses it, and the
            // default order itself passes. Worlds left out of the string are processed after the
            // listed ones.
            chunkyOrder = b.comment("월드 생성 순서 (overworld, nether, end; 생략한 월드는 뒤에 처리)")
                .define("order", "overworld,nether,end", value -> {
                    // The pattern rejects null and any non-string value before parsing is
                    // attempted.
                    if (!(value instanceof String text)) return false;
                    try {
                        // Only IllegalArgumentException is treated as a rejection; any other
                        // exception from the parser leaves the predicate.
                        PregenWorlds.parseOrder(text);
                        return true;
                    } catch (IllegalArgumentException invalid) {
                        return false;
                    }
                });

            chunkyOverworldEnabled = b.comment("오버월드 자동 생성").define("overworldEnabled", true);
            chunkyNetherEnabled = b.comment("네더 자동 생성").define("netherEnabled", true);
            chunkyEndEnabled = b.comment("엔드 자동 생성").define("endEnabled", true);
            // A target of 0 extends generation to the world border; the defaults differ per
            // dimension.
            chunkyOverworldTargetBlocks = b.comment("오버월드 목표 반지름(블록, 0 = 월드 경계까지)")
                .defineInRange("overworldTargetBlocks", 6000, 0, 30_000_000);
            chunkyNetherTargetBlocks = b.comment("네더 목표 반지름(블록, 0 = 월드 경계까지)")
                .defineInRange("netherTargetBlocks", 1000, 0, 30_000_000);
            chunkyEndTargetBlocks = b.comment("엔드 목표 반지름(블록, 0 = 월드 경계까지)")
                .defineInRange("endTargetBlocks", 3000, 0, 30_000_000);
            b.pop();

            b.push("news");
            newsEnabled = b.comment("주간 경제 신문 발행").define("enabled", true);
            // 1 = Monday through 7 = Sunday matches the ISO numbering used by java.time.DayOfWeek.
            newsDayOfWeek = b.comment("발행 요일 (1 = 월요일 … 7 = 일요일, 한국 시간)").defineInRange("dayOfWeek", 1, 1, 7);
            newsHour = b.comment("발행 시각 (한국 시간 0~23시)").defineInRange("hour", 9, 0, 23);
            b.pop();

            b.push("bugReport");
            // Bug rewards come from the treasury first and are newly issued when it falls short.
            bugReward = b.comment("확정된 버그 제보 보상 (국고에서, 모자라면 새로 발행)").defineInRange("reward", 1000L, 0L, Long.MAX_VALUE);
            // The limit counts reports and ideas together within a rolling 24 hours.
            bugDailyLimit = b.comment("한 사람이 24시간에 낼 수 있는 제보·건의 수").defineInRange("dailyLimit", 5, 1, 100);
            // An ideaReward of 0 adopts ideas without payment.
            ideaReward = b.comment("채택된 기능 건의 보상 (0이면 보상 없이 채택만)").defineInRange("ideaReward", 0L, 0L, Long.MAX_VALUE);
            b.pop();

            b.push("bank");
            // The observed* keys sit in the bank table but take their defaults from the
            // PurchaseIndex policy declared in the market table.
            observedReviewDays = b.defineInRange("observedReviewDays", pi.reviewDays(), 1, 90);
            observedReviewHourKst = b.defineInRange("observedReviewHourKst", pi.reviewHourKst(), 0, 23);
            observedCooldownHours = b.defineInRange("observedCooldownHours", pi.cooldownHours(), 0, 2160);
            observedConfirmations = b.defineInRange("observedConfirmations", pi.confirmations(), 1, 30);
            observedInflationBps = b.defineInRange("observedInflationBps", pi.inflationBps(), 0, 10000);
            observedDemandBps = b.defineInRange("observedDemandBps", pi.demandBps(), 0, 10000);
            observedStepBps = b.defineInRange("observedStepBps", pi.stepBps(), 0, 10000);
            observedMinRateBps = b.defineInRange("observedMinRateBps", pi.minRateBps(), 0, 10000);
            observedMaxRateBps = b.defineInRange("observedMaxRateBps", pi.maxRateBps(), 0, 10000);
            bankLegacySavingsRate = b.comment("기존 UTC 기간에 쌓인 이자를 변환할 때 쓰는 예금 일 이율 (25 = 0.25%)").defineInRange("savingsRateBps", 25, 0, 10000);
            bankDailyInterestCap = b.comment("1인당 하루 예금 이자 한도").defineInRange("dailyInterestCap", 1000L, 0L, Long.MAX_VALUE);
            // The default of 500 bps lies inside the default floor of 100 and ceiling of 1500.
            bankReferenceRate = b.comment("은행 기준금리 (500 = 5%)").defineInRange("referenceRateBps", 500, 0, 10000);
            bankSavingsRateRatio = b.comment("(1.4.4 전 옛 예금 정리용) 게임 하루 예금 이율에 적용하던 기준금리 비중").defineInRange("savingsRateRatioBps", 50, 0, 10000);
            // Example: at 10000 the full reference rate is charged once, so a 10,000 principal at
            // 5% owes 500.
            bankLoanRateRatio = b.comment("신규 대출 원금에 한 번 적용하는 기준금리 비중 (10000 = 100%)").defineInRange("loanRateRatioBps", 10000, 0, 10000);
            // Example: a 5% reference rate at 2000 gives a 1% fee, so sending 1,000 costs 10 in
            // FIXED mode.
            bankTransferFeeRatio = b.comment("송금 수수료율에 적용하는 기준금리 비중 (2000 = 20%)").defineInRange("transferFeeRatioBps", 2000, 0, 10000);
            feeTransferMode = b.comment("송금 수수료 방식: FIXED(고정) / ASSET(총자산의 %) / MAX(둘 중 큰 값). 고정 = 송금액 × 수수료율(기준금리 연동)")
                .defineInList("transferFeeMode", "FIXED", List.of("FIXED", "ASSET", "MAX"));
            feeTransferAssetBps = b.comment("송금 수수료: 총자산 대비 비율 (10 = 0.1%)").defineInRange("transferFeeAssetBps", 10, 0, 10000);
            feeTransferMin = b.comment("송금 수수료: 자산 비례 최소 금액").defineInRange("transferFeeMin", 0L, 0L, Long.MAX_VALUE);
            feeTransferMax = b.comment("송금 수수료: 자산 비례 최대 금액 (0 = 제한 없음)").defineInRange("transferFeeMax", 0L, 0L, Long.MAX_VALUE);
            // The default of 8000 is 80%: a parcel worth 10,000 backs a loan of up to 8,000; a
            // grade-1 multiplier of 130% raises the ratio to 104%.
            bankLoanToValue = b.comment("담보 부동산 시세 대비 대출 한도 (5000 = 50%)").defineInRange("loanToValueBps", 8000, 0, 10000);
            bankLoanDays = b.comment("대출 기간 (게임 일)").defineInRange("loanDays", 7, 1, 3650);
            // 0 loans per player blocks borrowing; one loan may bind up to 8 parcels by default.
            bankMaxLoansPerPlayer = b.comment("한 사람이 동시에 가질 수 있는 대출 수 (0 = 대출 막기)").defineInRange("maxLoansPerPlayer", 1, 0, 100);
            bankMaxChunksPerLoan = b.comment("대출 1건에 묶을 수 있는 담보 부동산 수 (1 = 땅 하나에 대출 하나)").defineInRange("maxChunksPerLoan", 8, 1, 256);
            // The grace period counts game days after maturity before foreclosure; 0 forecloses on
            // maturity.
            bankGraceDays = b.comment("만기 후 압류까지 상환 유예 (게임 일)").defineInRange("graceDays", 2, 0, 3650);
            bankRateReviewDays = b.comment("이율을 재검토하고 공표하는 간격 (게임 일)").defineInRange("rateReviewDays", 20, 1, 3650);
            // Example: outstanding loans of 30,000 against a treasury of 70,000 give 30%, inside
            // the default band of 20%–60% around the 40% target, so the rate is not moved.
            bankLoanUtilizationTarget = b.comment("미상환액 / (미상환액 + 국고) 목표 (4000 = 40%)").defineInRange("loanUtilizationTargetBps", 4000, 0, 10000);
            bankLoanUtilizationBand = b.comment("이율 조정 없이 유지하는 목표 주변 범위 (2000 = ±20%p)").defineInRange("loanUtilizationBandBps", 2000, 0, 10000);
            // Each review moves the reference rate by at most this step, then clamps it to the min
            // and max below.
            bankReferenceRateStep = b.comment("재검토 때 기준금리를 지금 값에서 한 번에 움직이는 폭 (50 = 0.5%p)").defineInRange("referenceRateStepBps", 50, 0, 10000);
            bankReferenceRateMin = b.comment("기준금리 하한 (100 = 1%)").defineInRange("referenceRateMinBps", 100, 0, 10000);
            bankReferenceRateMax = b.comment("기준금리 상한 (1500 = 15%)").defineInRange("referenceRateMaxBps", 1500, 0, 10000);
            // Example: with the default of 100, an index change of more than 1% between reviews
            // lets inflation set the rate; 0 ignores inflation.
            bankInflationBand = b.comment("재검토 사이 물가 변화가 이 폭(±)을 넘으면 물가로 금리를 정한다 (100 = 1%, 0 = 물가를 보지 않음)").defineInRange("inflationBandBps", 100, 0, 10000);
            // Default terms are 6 hours, 12 hours, 1 day, 5 days and 10 days (360, 720, 1440, 7200
            // and 14400 minutes).
            bankTerms = b.comment("만기 예금 기간 (현실 분:우대%, 쉼표로). 예: 360:100 = 6시간 우대 없음, 14400:150 = 10일 1.5배")
                .define("termDeposits", "360:100,720:105,1440:110,7200:130,14400:150");
            // Example: a 5% reference rate at 2000 gives 1% per real day; a 150 premium on a
            // 10-day term makes it 1.5% per day.
            bankTermDailyRatio = b.comment("만기 예금 현실 하루 이율 = 기준금리 × 이 비중 (2000 = 20% → 기준금리 4.5%면 하루 0.9%)")
                .defineInRange("termDailyRatioBps", 2000, 0, 10000);
            // 0 blocks opening term deposits.
            bankTermMaxOpen = b.comment("한 사람이 동시에 가질 수 있는 만기 예금 수 (0 = 예금 막기)").defineInRange("termMaxOpen", 5, 0, 100);
            // Example: with per-capita money of 5,000 and the default of 10, one player's total
            // term principal is capped at 50,000.
            bankTermCapPerCapitaX = b.comment("한 사람 예금 원금 합 상한 = 활동 유저 1인당 돈(지갑+예금) × 이 배수 (0 = 상한 없음)").defineInRange("termCapPerCapitaX", 10, 0, 1000);
            b.pop();
        }

        /**
         * 시간 단위 설정을 쓰던 서버의 일회성 값 이전.
         */
        public void migratePublicationInterval() {
            // Reads the retired hour setting; this has to run after the config file is loaded,
            // since before that get() has no file value to return.
            int hours = publicationHours.get();
            // Returning on 0 makes the method safe to call on every start; after one migration the
            // old key stays 0.
            if (hours == 0) return;
            // Example: 2 hours becomes 120 minutes.
            publicationMinutes.set(hours * 60);
            // Clearing the old key is what stops a later start from copying it again over a minute
            // value changed since.
            publicationHours.set(0);
            // save() writes the config file that both values belong to, so one call stores the new
            // minutes and the cleared hours together.
            publicationMinutes.save();
        }
    }

    /**
     * No instances: everything is reached through the static SERVER and SERVER_SPEC fields.
     */
    private UtopiaConfig() {}
}
