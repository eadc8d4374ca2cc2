package kr.zallenex.mod.economy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;

import kr.zallenex.core.money.Assets;
import kr.zallenex.core.money.FeeRule;
import kr.zallenex.core.time.WorldTime;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.land.LandPolicy;
import kr.zallenex.mod.server.UtopiaServer;
import kr.zallenex.mod.server.WorldClock;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 채널별 수수료 규칙. 채널은 {@link #charge}만 호출하고, 규칙은 여기서 서버 config 로부터 해석한다.
 */
public final class Fees {
    /**
     * A new kind needs a case in both rule and fixed. Those switch expressions have no default and
     * will not compile otherwise.
     */
    public enum Kind { HOME, WARP, TPA, MAIL, PARTY, TRANSFER }

    private Fees() {}

    /** 채널별 수수료 규칙 (모드·자산 비율·최소·최대). */
    public static FeeRule rule(Kind k) {
        var s = UtopiaConfig.SERVER;
        return switch (k) {
            case HOME -> rule(s.feeHomeMode, s.feeHomeAssetBps, s.feeHomeMin, s.feeHomeMax);
            case WARP -> rule(s.feeWarpMode, s.feeWarpAssetBps, s.feeWarpMin, s.feeWarpMax);
            case TPA -> rule(s.feeTpaMode, s.feeTpaAssetBps, s.feeTpaMin, s.feeTpaMax);
            case MAIL -> rule(s.feeMailMode, s.feeMailAssetBps, s.feeMailMin, s.feeMailMax);
            case PARTY -> rule(s.feePartyMode, s.feePartyAssetBps, s.feePartyMin, s.feePartyMax);
            case TRANSFER -> rule(s.feeTransferMode, s.feeTransferAssetBps, s.feeTransferMin, s.feeTransferMax);
        };
    }

    /**
     * Config values are read on every call, so config changes apply to the next charge.
     */
    private static FeeRule rule(
            ForgeConfigSpec.ConfigValue<String> mode, ForgeConfigSpec.IntValue bps,
            ForgeConfigSpec.LongValue min, ForgeConfigSpec.LongValue max) {
        // 모드 문자열을 해석하지 못하면 FIXED
        return new FeeRule(
                FeeRule.Mode.parse(mode.get()).orElse(FeeRule.Mode.FIXED), bps.get(), min.get(), max.get());
    }

    /** 채널 정액 — fixed 모드의 징수액이자 다른 모드의 기준액. */
    public static long fixed(Kind k) {
        var s = UtopiaConfig.SERVER;
        return switch (k) {
            case HOME -> s.homeCost.get();
            case WARP -> s.warpCost.get();
            case TPA -> s.tpaCost.get();
            case MAIL -> s.mailFee.get();
            case PARTY -> s.partyCreateCost.get();
            // 송금은 정액이 없다.
            case TRANSFER -> 0L;
        };
    }

    /** 플레이어 자산 총액 (현재 월드 일 기준). */
    public static long assets(Connection c, UUID player) throws SQLException {
        // Assets are valued on the current world day.
        return assets(c, player, worldDay()).total();
    }

    /**
     * Needs the running server instance from UtopiaServer.
     */
    public static long worldDay() {
        var u = UtopiaServer.get();
        return WorldTime.day(
                WorldClock.now(u.server()));
    }

    /** 플레이어 자산 내역. */
    public static Assets.Summary assets(Connection c, UUID player, long worldDay)
            throws SQLException {
        // 토지 평가는 land 정책의 시세를 따른다.
        return Assets.of(c, player, LandPolicy.pricing(), worldDay);
    }

    /** 채널 수수료 — FIXED 면 정액, 아니면 규칙이 정액과 자산으로 계산한다. */
    public static long charge(Connection c, Kind k, UUID player) throws SQLException {
        // FIXED mode skips the asset lookup entirely, while other modes query assets on every
        // call. For TRANSFER, fixed() is 0, so the rule gets 0 as its base.
        FeeRule r = rule(k);
        return r.mode() == FeeRule.Mode.FIXED ? fixed(k) : r.charge(fixed(k), assets(c, player));
    }
}
