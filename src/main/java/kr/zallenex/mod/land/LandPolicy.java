/*
 * Turns the current server config into the land pricing and land tax policy records. Each method
 * reads the config again when called, so config changes reach the next caller. The records nest:
 * the tax policy embeds a pricing policy, which embeds the vertical policy.
 */
package kr.zallenex.mod.land;

import kr.zallenex.core.land.LandPricing;
import kr.zallenex.core.market.LandTax;
import kr.zallenex.mod.config.UtopiaConfig;

/**
 * 설정값을 {@link LandPricing}·{@link LandTax}의 정책 값 객체로 옮긴다.
 */
public final class LandPolicy {

    private LandPolicy() {}

    public static LandPricing.Vertical vertical() {
        UtopiaConfig.Server s = UtopiaConfig.SERVER;
        int below = s.landYBelow.get();
        int above = s.landYAbove.get();
        return new LandPricing.Vertical(below, above,
                s.landAltitudeRefY.get(), s.landAltitudeSlopeBps.get(), s.landAltitudeMinPercent.get(),
                s.landExtendPercent.get(),
                Math.max(s.landMaxHeight.get(), below + above + 1));
    }

    public static LandPricing.Policy pricing() {
        UtopiaConfig.Server s = UtopiaConfig.SERVER;
        return new LandPricing.Policy(s.landBasePrice.get(),
                s.landOwnedGrowthPercent.get(), s.landOwnedMaxMultiplier.get(),
                s.landDensityRadius.get(), s.landDensityFactorPercent.get(),
                s.landIndexLinked.get(), s.landTradeDays.get(), s.landTradeWeightPercent.get(),
                vertical());
    }

    /**
     * Calls pricing(), which in turn calls vertical(), so one tax policy reads the config values
     * several times, once in each method.
     */
    public static LandTax.Policy tax() {
        UtopiaConfig.Server s = UtopiaConfig.SERVER;
        return new LandTax.Policy(s.taxLandRateBps.get(), s.taxLandGrowthPercent.get(),
                s.taxLandMaxMultiplier.get(), s.taxLandFreeChunks.get(), s.taxLandPeriodDays.get(),
                pricing(), s.taxLandLateFeeBps.get(), s.taxLandSeizeAfterDays.get());
    }
}
