package kr.zallenex.core.land;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import kr.zallenex.core.market.PriceIndex;
import kr.zallenex.core.party.Parties;

/**
 * 칸 단위 땅 가격 산정.
 *
 * 가격 한 줄 공식:
 * 가격 = 기본값 × 지수 × 높이배율 × 소유배수 × 밀집배수
 *
 * 소유/밀집은 현재 claims/parties 상태로 계산하고, 최근 거래 평균을 tradeWeightPercent만큼 섞는다.
 */
public final class LandPricing {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** 세로 범위(vertical) 가격 곡선 파라미터 (basis point = 1/10000). */
    public record Vertical(int below, int above, int refY, int slopeBps,
                           int minPercent, int extendPercent, int maxHeight) {

        /** 기본 세로 범위: 기준 높이에서 높이배율 10000. */
        public static final Vertical DEFAULT = new Vertical(10, 10, 63, 50, 50, 130, 128);

        /** 가격 곡선이 없는 평탄 세로 범위. */
        public static final Vertical FLAT = new Vertical(10, 10, 63, 0, 100, 100, 4096);

        public Vertical {
            // maxHeight must fit at least the standard height, below + above + 1.
            if (below < 0 || above < 0 || slopeBps < 0
                    || minPercent < 1 || minPercent > 1000
                    || extendPercent < 1 || maxHeight < below + above + 1) {
                throw new IllegalArgumentException("땅 높이 설정 범위 오류");
            }
        }

        /** 기준 높이(below + above + 1). */
        public int standardHeight() {
            return below + above + 1;
        }
    }

    /**
     * 가격 설정.
     *
     * @param basePrice            기준 높이 개인 구매 기본값
     * @param ownedGrowthPercent   내 플롯 1필지마다 배율 성장률(%) — 100=증가 없음
     * @param ownedMaxMultiplier   내 플롯 증가 배율 상한
     * @param densityRadius        밀집 스캔 반경(칸). 0=밀집 비활성
     * @param densityFactorPercent 밀집 증가율(%) — 주변 타인 칸 수에 선형 가산, 반경이 꽉 차면 +이 값%
     * @param indexLinked          시세 지수 연동 여부
     * @param tradeDays            최근 거래 평균 기간(world day). 0=사용 안 함
     * @param tradeWeightPercent   최근 거래 평균 반영률(%)
     * @param vertical             세로 범위 높이배율 곡선
     */
    public record Policy(long basePrice, int ownedGrowthPercent, int ownedMaxMultiplier,
                         int densityRadius, int densityFactorPercent, boolean indexLinked,
                         int tradeDays, int tradeWeightPercent, Vertical vertical) {
        public Policy {
            // Growth below 100 would shrink the multiplier, and densityRadius is capped at 16.
            if (basePrice < 0 || ownedGrowthPercent < 100 || ownedMaxMultiplier < 1
                    || densityRadius < 0 || densityRadius > 16 || densityFactorPercent < 0
                    || tradeDays < 0 || tradeWeightPercent < 0 || tradeWeightPercent > 100
                    || vertical == null) {
                throw new IllegalArgumentException("땅값 설정 범위 오류");
            }
        }

        /** 기본 세로 범위(DEFAULT)를 쓰는 축약형. */
        public Policy(long basePrice, int ownedGrowthPercent, int ownedMaxMultiplier,
                      int densityRadius, int densityFactorPercent, boolean indexLinked,
                      int tradeDays, int tradeWeightPercent) {
            this(basePrice, ownedGrowthPercent, ownedMaxMultiplier, densityRadius, densityFactorPercent,
                    indexLinked, tradeDays, tradeWeightPercent, Vertical.DEFAULT);
        }

        /** 세로 곡선 없는 평탄 정책. */
        public static Policy flat(long basePrice) {
            // No growth, no density and no trade blending, with every layer weighted 10000.
            return new Policy(basePrice, 100, 1, 0, 0, false, 0, 0, Vertical.FLAT);
        }
    }

    /** 가격 산출 내역. */
    public record Quote(long price, BigDecimal ownedMultiplier, BigDecimal densityMultiplier,
                        int indexBps, int owned, int others, int cells,
                        long heightBps, int yMin, int yMax) {
        /** 산정에 쓴 층수. */
        public int layers() {
            // Both ends are inclusive.
            return yMax - yMin + 1;
        }
    }

    private LandPricing() {
    }

    /** 반경의 주변 칸 수. */
    public static int cells(int radius) {
        // The centre cell is excluded: radius 1 gives 8.
        return (2 * radius + 1) * (2 * radius + 1) - 1;
    }

    /** 내 플롯 가격 배율: 성장률^플롯 수 (상한 적용, 소수 8자리 반올림). */
    public static BigDecimal ownedMultiplier(Policy p, int owned) {
        BigDecimal max = BigDecimal.valueOf(p.ownedMaxMultiplier());
        // Dividing by 100 always terminates, so no scale is needed.
        BigDecimal g = BigDecimal.valueOf(p.ownedGrowthPercent()).divide(HUNDRED);
        BigDecimal m = BigDecimal.ONE;
        // The loop stops early once the cap is reached. With growth 150 and owned 2 the result is
        // 2.25; with a cap of 2 it becomes 2.
        for (int i = 0; i < owned && m.compareTo(max) < 0; i++) {
            m = m.multiply(g).setScale(8, RoundingMode.HALF_UP);
        }
        return m.min(max);
    }

    /** 밀집 가격 배율: 1 + 증가율×(주변 타인 칸 수 / 주변 칸 수). */
    public static BigDecimal densityMultiplier(Policy p, int others) {
        if (p.densityRadius() == 0) {
            return BigDecimal.ONE;
        }
        int cells = cells(p.densityRadius());
        // With radius 2 there are 24 cells. With factor 50 and 12 others: 1 + 600/2400 = 1.25.
        // Counts above the cell total are capped.
        return BigDecimal.ONE.add(BigDecimal.valueOf(p.densityFactorPercent())
                .multiply(BigDecimal.valueOf(Math.min(others, cells)))
                .divide(HUNDRED.multiply(BigDecimal.valueOf(cells)), 8, RoundingMode.HALF_UP));
    }

    /**
     * 세로 한 층의 basis point 높이배율. 기준 층=10000, 층당 slopeBps 증감, minPercent 안전하한.
     */
    public static long layerWeightBps(Vertical v, int y) {
        // The weight is 10500 at y=73 under DEFAULT. Layers far below refY clamp to
        // minPercent*100.
        return Math.max(v.minPercent() * 100L,
                10000L + (long) v.slopeBps() * (y - v.refY()));
    }

    /**
     * 층별 높이배율의 합을 반복 없이 구한다. 하한이 적용되는 구간과 등차 구간으로 나눠 더한다.
     */
    public static long layerSumBps(Vertical v, int yMin, int yMax) {
        if (yMax < yMin) {
            return 0L;
        }
        long floor = v.minPercent() * 100L;
        long slope = v.slopeBps();
        if (slope == 0L) {
            // With no slope every layer has the same weight. A floor above 10000 still wins;
            // FLAT's floor is exactly 10000.
            return (yMax - yMin + 1L) * Math.max(floor, 10000L);
        }
        // 최소 경계 위의 첫 정수 층. 10000+s*(y-ref)>=floor 를 올림 부등식으로 푼다.
        long firstFloor = v.refY() + Math.floorDiv(floor - 10000L + slope - 1L, slope);
        long sum = 0L;
        long floorEnd = Math.min(yMax, firstFloor - 1L);
        if (floorEnd >= yMin) {
            sum += (floorEnd - yMin + 1L) * floor;
        }
        long lo = Math.max(yMin, firstFloor);
        if (lo <= yMax) {
            long n = yMax - lo + 1L;
            // Sums an arithmetic series of n terms that starts at the weight of lo and steps by
            // slope. For DEFAULT over y 53..73: 21*9500 + 50*21*20/2 = 210000.
            sum += n * (10000L + slope * (lo - v.refY()))
                    + slope * n * (n - 1L) / 2L;
        }
        return sum;
    }

    /** 층 범위 높이배율의 합을 기준 높이 층수로 나눈 값. */
    public static long heightBps(Vertical v, int yMin, int yMax) {
        // Integer division floors the result. For the example above, 210000 / 21 = 10000. Ranges
        // taller than the standard height give more than 10000.
        return layerSumBps(v, yMin, yMax) / v.standardHeight();
    }

    public static long heightBps(Policy p, ClaimInfo ci) {
        return heightBps(p.vertical(), ci.yMin(), ci.yMax());
    }

    /** 기본값×지수×높이배율×배수들을 내림하고 상한을 둔다. 기본값과 높이배율이 양수면 최소 1. */
    private static long times(long base, int indexBps, long heightBps, BigDecimal... ms) {
        BigDecimal v = BigDecimal.valueOf(base)
                .multiply(BigDecimal.valueOf(indexBps))
                .divide(BigDecimal.valueOf(10000));
        v = v.multiply(BigDecimal.valueOf(heightBps))
                .divide(BigDecimal.valueOf(10000));
        for (BigDecimal m : ms) {
            v = v.multiply(m);
        }
        // The cap keeps longValueExact from throwing and bounds every price at Long.MAX_VALUE/4.
        long r = v.setScale(0, RoundingMode.FLOOR)
                .min(BigDecimal.valueOf(Long.MAX_VALUE / 4))
                .longValueExact();
        // The floor of 1 keeps a positive base from rounding down to free. An empty layer range
        // has heightBps 0 and gives 0.
        return base > 0L && heightBps > 0L ? Math.max(1L, r) : 0L;
    }

    /** 구매 가격 산출. */
    public static Quote quote(Policy p, int owned, int others, int indexBps, int yMin, int yMax) {
        // 10000 bps means an index of 1x.
        int index = p.indexLinked() ? indexBps : 10000;
        BigDecimal om = ownedMultiplier(p, owned);
        BigDecimal dm = densityMultiplier(p, others);
        long hb = heightBps(p.vertical(), yMin, yMax);
        return new Quote(times(p.basePrice(), index, hb, om, dm), om, dm,
                index, owned, others, cells(p.densityRadius()), hb, yMin, yMax);
    }

    /** 기준 높이 범위의 구매 가격. */
    public static Quote quoteStandard(Policy p, int owned, int others, int indexBps) {
        Vertical v = p.vertical();
        return quote(p, owned, others, indexBps, v.refY() - v.below(), v.refY() + v.above());
    }

    /** 층 범위의 가치(소유 배율 없음). */
    public static long value(Policy p, int others, int indexBps, int yMin, int yMax) {
        return times(p.basePrice(), p.indexLinked() ? indexBps : 10000,
                heightBps(p.vertical(), yMin, yMax), densityMultiplier(p, others));
    }

    /** 기준 높이 가치(세로 곡선 미적용). */
    public static long standardValue(Policy p, int others, int indexBps) {
        // There is no owned multiplier and the height is fixed at 1x; market scales the result
        // afterwards.
        return times(p.basePrice(), p.indexLinked() ? indexBps : 10000,
                10_000L, densityMultiplier(p, others));
    }

    /** 추가 층 범위의 증축가. 구매가에 extendPercent를 곱해 올림한다. */
    public static long extensionPrice(Policy p, int owned, int others, int indexBps,
                                      int addMin, int addMax) {
        if (addMax < addMin) {
            return 0L;
        }
        int index = p.indexLinked() ? indexBps : 10000;
        long hb = heightBps(p.vertical(), addMin, addMax);
        long base = times(p.basePrice(), index, hb,
                ownedMultiplier(p, owned), densityMultiplier(p, others));
        if (base == 0L) {
            return 0L;
        }
        // Rounds up, so a base of 1000 with extendPercent 130 gives 1300.
        return Math.max(1L, BigDecimal.valueOf(base)
                .multiply(BigDecimal.valueOf(p.vertical().extendPercent()))
                .divide(HUNDRED, 0, RoundingMode.CEILING)
                .longValueExact());
    }

    /**
     * 기준 높이 가치를 층 범위 높이배율로 환산한다(내림, 최소 1).
     */
    static long scale(long standardValue, long heightBps) {
        if (standardValue <= 0L || heightBps <= 0L) {
            return 0L;
        }
        return Math.max(1L, BigDecimal.valueOf(standardValue)
                .multiply(BigDecimal.valueOf(heightBps))
                .divide(BigDecimal.valueOf(10000), 0, RoundingMode.FLOOR)
                .longValueExact());
    }

    private static String ownerKey(OwnerType type, String id) {
        return type + ":" + id;
    }

    /** 실시간 밀집 비교에 쓸 소속 키(개인 + 파티)를 만든다. */
    public static Set<String> mine(OwnerType type, String id, Long party) {
        return party == null ? Set.of(ownerKey(type, id))
                : Set.of(ownerKey(type, id), ownerKey(OwnerType.PARTY, String.valueOf(party)));
    }

    /**
     * 인메모리 밀집 카운트 스캔.
     *
     * 같은 cx/cz 기둥의 여러 구역은 한 칸으로 센다.
     *
     * @param mine 밀집에서 제외할 내 소속 키(개인 + 파티)
     */
    public static int others(Collection<ClaimInfo> claims, ChunkKey k, int radius, Set<String> mine) {
        if (radius == 0) {
            return 0;
        }
        // Counting distinct columns means several layer parcels stacked in one column add only 1.
        Set<Long> columns = new HashSet<>();
        for (ClaimInfo ci : claims) {
            ChunkKey o = ci.key();
            if (o.dim().equals(k.dim())
                    && Math.abs(o.cx() - k.cx()) <= radius
                    && Math.abs(o.cz() - k.cz()) <= radius
                    && !(o.cx() == k.cx() && o.cz() == k.cz())
                    && !mine.contains(ownerKey(ci.ownerType(), ci.ownerId()))) {
                columns.add(column(o.cx(), o.cz()));
            }
        }
        return columns.size();
    }

    private static long column(int cx, int cz) {
        // The high 32 bits hold cx. cz is masked to its low 32 bits so that a negative cz does not
        // sign-extend over cx.
        return ((long) cx << 32) ^ (cz & 0xffffffffL);
    }

    /** DB 스캔 밀집 카운트. cx/cz 가로 칸 기준 중복 제거로 인메모리 판정과 일치시킨다. */
    public static int others(Connection c, ChunkKey k, int radius, Set<String> mine) throws SQLException {
        if (radius == 0) {
            return 0;
        }
        Set<Long> columns = new HashSet<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT owner_type, owner_id, cx, cz FROM claims WHERE dim=? AND cx BETWEEN ? AND ? AND cz BETWEEN ? AND ?")) {
            ps.setString(1, k.dim());
            ps.setInt(2, k.cx() - radius);
            ps.setInt(3, k.cx() + radius);
            ps.setInt(4, k.cz() - radius);
            ps.setInt(5, k.cz() + radius);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Because && binds tighter than ||, a row is skipped if it is the centre
                    // column or if its owner is mine. The key must match the ownerKey format.
                    if (rs.getInt(3) == k.cx() && rs.getInt(4) == k.cz()
                            || mine.contains(rs.getString(1) + ":" + rs.getString(2))) {
                        continue;
                    }
                    columns.add(column(rs.getInt(3), rs.getInt(4)));
                }
            }
        }
        return columns.size();
    }

    /** 공식가와 최근 거래 평균(공식가의 1/4~4배로 클램프)을 tradeWeightPercent만큼 섞는다. */
    public static long blend(Policy p, long formula, Long tradeAverage) {
        if (tradeAverage == null || p.tradeWeightPercent() == 0 || formula <= 0L) {
            return formula;
        }
        // This guards formula*4 against long overflow.
        long hi = formula > Long.MAX_VALUE / 4 ? Long.MAX_VALUE : formula * 4;
        // The average is clamped to formula/4..formula*4. With formula 1000, average 10000 and
        // weight 25: comp is 4000, and the result is (75000 + 100000) / 100 = 1750.
        long comp = Math.max(formula / 4, Math.min(hi, tradeAverage));
        return BigDecimal.valueOf(formula)
                .multiply(BigDecimal.valueOf(100 - p.tradeWeightPercent()))
                .add(BigDecimal.valueOf(comp)
                        .multiply(BigDecimal.valueOf(p.tradeWeightPercent())))
                .divide(HUNDRED, 0, RoundingMode.FLOOR)
                .longValueExact();
    }

    /**
     * 최근 tradeDays일 내 반경 안 거래가를 높이배율로 나눠 기준 높이 가격으로 평균한다.
     * 거래가 없으면 null.
     */
    public static Long tradeAverage(Connection c, ChunkKey k, Policy p, long worldDay)
            throws SQLException {
        if (p.tradeDays() == 0 || p.tradeWeightPercent() == 0) {
            return null;
        }
        // Trades are read over the same square as density. A radius of 0 reads only this column.
        int r = p.densityRadius();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT AVG(price * 10000.0 / factor_bps), COUNT(*) FROM land_sales "
                        + "WHERE dim=? AND cx BETWEEN ? AND ? AND cz BETWEEN ? AND ? AND world_day >= ?")) {
            ps.setString(1, k.dim());
            ps.setInt(2, k.cx() - r);
            ps.setInt(3, k.cx() + r);
            ps.setInt(4, k.cz() - r);
            ps.setInt(5, k.cz() + r);
            // The window is inclusive, covering days from worldDay - tradeDays up to the present.
            ps.setLong(6, worldDay - p.tradeDays());
            try (ResultSet rs = ps.executeQuery()) {
                // AVG is NULL when there are no rows and would read as 0, so COUNT separates "no
                // trades" from a zero average.
                return rs.next() && rs.getLong(2) > 0L
                        ? Math.round(rs.getDouble(1)) : null;
            }
        }
    }

    /** 성사 거래를 높이배율(factor_bps)과 함께 기록한다. */
    public static void recordSale(Connection c, ChunkKey k, long price, long heightBps,
                                  long worldDay, long now) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO land_sales(dim, cx, cz, price, world_day, at, factor_bps) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, k.dim());
            ps.setInt(2, k.cx());
            ps.setInt(3, k.cz());
            ps.setLong(4, price);
            ps.setLong(5, worldDay);
            ps.setLong(6, now);
            // A floor of 1 keeps the division in tradeAverage defined.
            ps.setLong(7, Math.max(1L, heightBps));
            ps.executeUpdate();
        }
    }

    /**
     * 현재 시세: 기준 높이 가치에 최근 거래 평균을 섞고 층 범위 높이배율로 환산한다.
     */
    public static long market(Connection c, ClaimInfo ci, Policy p, long worldDay) throws SQLException {
        Long party = null;
        if (ci.ownerType() == OwnerType.PLAYER) {
            // Only player owners get a party key. UUID.fromString throws if ownerId is not a UUID.
            party = Parties.partyOf(c, UUID.fromString(ci.ownerId()))
                    .map(x -> x.id()).orElse(null);
        }
        // Density and the trade blend are both worked out at standard height. Only then is the
        // result scaled to this claim's layer range, so the trade averages and the formula stay in
        // the same units.
        long formula = standardValue(p, others(c, ci.key(), p.densityRadius(),
                mine(ci.ownerType(), ci.ownerId(), party)), PriceIndex.current(c));
        return scale(blend(p, formula, tradeAverage(c, ci.key(), p, worldDay)),
                heightBps(p, ci));
    }
}
