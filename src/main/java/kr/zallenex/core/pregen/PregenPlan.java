package kr.zallenex.core.pregen;

import java.util.Optional;

/**
 * 순환 생성 계획 — 중심의 초기 정사각형(링 0)에서 출발해 bandChunks 폭의 띠(링)로
 * 넓혀 간다. 각 링은 네 장의 스트립으로 나뉘고, 스트립은 다시 tileChunks 안팎의
 * 타일로 쪼개진다.
 *
 * 타일은 항상 홀수×홀수 청크다 — Chunky는 중심 청크가 있는 홀수 사각형만 정확히 선택한다.
 */
public record PregenPlan(
        long centerChunkX,
        long centerChunkZ,
        int initialRadiusChunks,
        int bandChunks,
        int tileChunks) {

    /**
     * Odd band and tile sizes keep every strip side and every tile odd. An initial radius of 0
     * makes ring 0 a single chunk.
     */
    public PregenPlan {
        if (initialRadiusChunks < 0 || bandChunks < 1 || tileChunks < 1) {
            throw new IllegalArgumentException("잘못된 계획 값");
        }
        if (bandChunks % 2 == 0 || tileChunks % 2 == 0) {
            throw new IllegalArgumentException("띠 폭과 타일 크기는 홀수여야 한다 (Chunky는 홀수 폭만 정확히 선택한다)");
        }
    }

    public static PregenPlan of(
            long spawnBlockX,
            long spawnBlockZ,
            int radiusBlocks,
            int bandChunks,
            int tileChunks) {
        return new PregenPlan(
                Math.floorDiv(spawnBlockX, 16),
                Math.floorDiv(spawnBlockZ, 16),
                // 블록 반지름을 청크 단위로 올림
                Math.toIntExact(Math.floorDiv(radiusBlocks + 15L, 16L)),
                bandChunks,
                tileChunks);
    }

    public String encode() {
        return centerChunkX + "," + centerChunkZ + "," + initialRadiusChunks
                + "," + bandChunks + "," + tileChunks;
    }

    public static PregenPlan parse(String text) {
        String[] p = text.split(",");
        if (p.length != 5) throw new IllegalArgumentException("잘못된 계획: " + text);
        return new PregenPlan(
                Long.parseLong(p[0]), Long.parseLong(p[1]),
                Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]));
    }

    /** 링 ring의 정사각형 반지름 (청크). */
    private long radius(int ring) {
        // The product is widened to long so large ring numbers cannot overflow int.
        return initialRadiusChunks + (long) ring * bandChunks;
    }

    public ChunkRect square(int ring) {
        long r = radius(ring);
        return new ChunkRect(centerChunkX - r, centerChunkZ - r, centerChunkX + r, centerChunkZ + r);
    }

    /** 링 ring의 스트립 개수 — 0은 중심 정사각형(1장), 이후 전부 4장. */
    private int strips(int ring) { return ring == 0 ? 1 : 4; }

    /**
     * 스트립 strip의 사각형: 0=z 최소 쪽(전체 폭), 1=z 최대 쪽(전체 폭),
     * 2=x 최소 쪽(안쪽 높이), 3=x 최대 쪽(안쪽 높이).
     * 네 장을 합치면 링 ring-1 정사각형을 뺀 테두리 띠다.
     */
    private ChunkRect strip(int ring, int strip) {
        if (ring == 0) return square(0);
        long outer = radius(ring);
        long inner = outer - bandChunks;
        long cx = centerChunkX;
        long cz = centerChunkZ;
        return switch (strip) {
            // Example: radius 2 and band 3 give ring 1 an outer radius of 5 and an inner radius of
            // 2. Strip 0 spans z cz-5..cz-3 across the full 11 columns. Strips 2 and 3 cover only
            // z cz-2..cz+2, so the corners are not counted twice.
            case 0 -> new ChunkRect(cx - outer, cz - outer, cx + outer, cz - inner - 1);
            case 1 -> new ChunkRect(cx - outer, cz + inner + 1, cx + outer, cz + outer);
            case 2 -> new ChunkRect(cx - outer, cz - inner, cx - inner - 1, cz + inner);
            default -> new ChunkRect(cx + inner + 1, cz - inner, cx + outer, cz + inner);
        };
    }

    /** len을 홀수 길이 조각으로 나눌 때의 조각 개수. */
    private long pieces(long len) {
        long n = Math.floorDiv(len + tileChunks - 1, tileChunks); // 올림 개수
        // Example: len 11 with tile 3 gives n = 4, which is bumped to 5 because len is odd.
        return n % 2 == len % 2 ? n : n + 1; // 홀수 n개의 합은 n과 홀짝이 같다 → len과 맞춘다
    }

    private long baseOdd(long len, long n) {
        long lo = Math.floorDiv(len, n);
        // Since n never exceeds len, lo is at least 1 here. For len 11 and n 5, floor 2 is lowered
        // to 1.
        return lo % 2 == 0 ? lo - 1 : lo; // 홀수로 내린다
    }

    /** 조각 i의 {시작 오프셋, 길이} — 앞의 k개는 lo+2, 나머지는 lo 길이다. */
    private long[] piece(long len, int i) {
        long n = pieces(len);
        long lo = baseOdd(len, n);
        // n and lo are odd and n has len's parity, so the remainder is even. For len 11: k =
        // (11-5)/2 = 3, giving pieces 3,3,3,1,1.
        long k = (len - n * lo) / 2;
        long offset = i * lo + 2 * Math.min(i, k);
        return new long[]{offset, lo + (i < k ? 2 : 0)};
    }

    /** 스트립 안의 타일(col,row). */
    private ChunkRect tile(ChunkRect strip, int col, int row) {
        long[] c = piece(strip.width(), col);
        long[] r = piece(strip.height(), row);
        long x0 = strip.minX() + c[0];
        long z0 = strip.minZ() + r[0];
        return new ChunkRect(x0, z0, x0 + c[1] - 1, z0 + r[1] - 1);
    }

    /** 다음 커서 (같은 타일의 다음 조각, 링/스트립 넘김 포함). */
    public PregenCursor after(PregenCursor c) {
        // Remaining pieces of a split tile come before moving on to the next column, row, strip or
        // ring.
        if (c.part() != 0) {
            int mask = (c.part() - 1) >>> 2;
            int index = (c.part() - 1) & 3;
            if (index + 1 < (1 << Integer.bitCount(mask))) {
                return new PregenCursor(c.ring(), c.strip(), c.col(), c.row(), 1 + (mask << 2) + index + 1);
            }
        }
        ChunkRect strip = strip(c.ring(), c.strip());
        if (c.col() + 1 < pieces(strip.width())) return new PregenCursor(c.ring(), c.strip(), c.col() + 1, c.row());
        if (c.row() + 1 < pieces(strip.height())) return new PregenCursor(c.ring(), c.strip(), 0, c.row() + 1);
        if (c.strip() + 1 < strips(c.ring())) return new PregenCursor(c.ring(), c.strip() + 1, 0, 0);
        return new PregenCursor(c.ring() + 1, 0, 0, 0);
    }

    /**
     * from부터 limit 안의 첫 구역을 고른다 (없으면 empty = limit 소진).
     *
     * <p>limit 양끝에 걸려 짝수 폭이 된 축은 둘로 나누고, 그 조각을 part로 구분한다.
     */
    public Optional<PregenSector> firstFrom(PregenCursor from, ChunkRect limit) {
        PregenCursor c = from;
        // Once the previous ring's square already covers the limit, every later ring lies outside
        // it. That means the limit is used up.
        while (c.ring() <= 0 || !square(c.ring() - 1).contains(limit)) {
            ChunkRect strip = strip(c.ring(), c.strip());
            // A strip that misses the limit is skipped whole, without visiting its tiles.
            if (!strip.overlaps(limit)) {
                if (c.strip() + 1 < strips(c.ring())) {
                    c = new PregenCursor(c.ring(), c.strip() + 1, 0, 0);
                } else {
                    c = new PregenCursor(c.ring() + 1, 0, 0, 0);
                }
                continue;
            }
            // A tile may still miss the limit even when its strip overlaps it. In that case the
            // loop steps on.
            Optional<ChunkRect> clipped = tile(strip, c.col(), c.row()).intersect(limit);
            if (clipped.isPresent()) {
                ChunkRect rect = clipped.orElseThrow();
                int mask = 0;
                // 짝수 폭인데 limit 양끝을 모두 차지하면 한 칸 넓힐 수 없으므로 나눈다
                if (rect.width() % 2 == 0 && rect.minX() == limit.minX()
                        && rect.maxX() == limit.maxX()) {
                    mask |= 1;
                }
                if (rect.height() % 2 == 0 && rect.minZ() == limit.minZ()
                        && rect.maxZ() == limit.maxZ()) {
                    mask |= 2;
                }
                // A stored part whose mask no longer matches the current split is dropped, and the
                // tile restarts at piece 0.
                if (c.part() != 0 && ((c.part() - 1) >>> 2) != mask) {
                    c = new PregenCursor(c.ring(), c.strip(), c.col(), c.row());
                }
                int index = c.part() == 0 ? 0 : (c.part() - 1) & 3;
                PregenCursor selected = mask == 0
                        ? c
                        : new PregenCursor(c.ring(), c.strip(), c.col(), c.row(), 1 + (mask << 2) + index);
                // Splitting x: index 0 takes all but the last column, index 1 takes the last
                // column alone. Width 4 becomes 3 + 1, both odd.
                if ((mask & 1) != 0) {
                    rect = index % 2 == 0
                            ? new ChunkRect(rect.minX(), rect.minZ(), rect.maxX() - 1, rect.maxZ())
                            : new ChunkRect(rect.maxX(), rect.minZ(), rect.maxX(), rect.maxZ());
                }
                if ((mask & 2) != 0) {
                    // With both axes split, bit 0 of index picks the x piece and bit 1 picks the z
                    // piece.
                    int zIndex = (mask & 1) != 0 ? index / 2 : index;
                    rect = zIndex == 0
                            ? new ChunkRect(rect.minX(), rect.minZ(), rect.maxX(), rect.maxZ() - 1)
                            : new ChunkRect(rect.minX(), rect.maxZ(), rect.maxX(), rect.maxZ());
                }
                return Optional.of(new PregenSector(selected, rect, oddSelection(rect, limit)));
            }
            c = after(c);
        }
        return Optional.empty();
    }

    /** Chunky가 선택할 홀수 크기 구역 — 짝수 축은 limit 안쪽으로 한 칸 넓힌다. */
    private static ChunkRect oddSelection(ChunkRect rect, ChunkRect limit) {
        long[] x = oddAxis(rect.minX(), rect.maxX(), limit.minX(), limit.maxX());
        long[] z = oddAxis(rect.minZ(), rect.maxZ(), limit.minZ(), limit.maxZ());
        return new ChunkRect(x[0], z[0], x[1], z[1]);
    }

    private static long[] oddAxis(long min, long max, long limitMin, long limitMax) {
        // An even axis is widened by one toward the inside of the limit, trying the min side
        // first. Both ends touching the limit cannot happen after the split in firstFrom.
        if (((max - min + 1) % 2) != 0) return new long[]{min, max};
        if (min > limitMin) return new long[]{min - 1, max};
        if (max < limitMax) return new long[]{min, max + 1};
        throw new IllegalStateException("짝수 경계는 선택을 나눠야 합니다");
    }
}
