/*
 * Inclusive axis-aligned rectangle of chunk coordinates, with overlap and containment tests,
 * clipping, a comma-separated text form that parse reads back, and block-space center and radius
 * that require an odd width and height.
 */
package kr.zallenex.core.pregen;

import java.util.Optional;

/**
 * 청크 좌표 축평행 사각형 (양끝 포함).
 */
public record ChunkRect(long minX, long minZ, long maxX, long maxZ) {

    /**
     * Only inverted bounds are rejected, so a single chunk (min equal to max) is valid and width
     * and height are always at least 1.
     */
    public ChunkRect {
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("빈 사각형: " + minX + ',' + minZ + ".." + maxX + ',' + maxZ);
        }
    }

    /**
     * Both ends count, so minX 3 to maxX 5 gives width 3.
     */
    public long width() { return maxX - minX + 1; }

    public long height() { return maxZ - minZ + 1; }

    public long area() { return width() * height(); }

    public boolean overlaps(ChunkRect o) {
        return minX <= o.maxX && o.minX <= maxX && minZ <= o.maxZ && o.minZ <= maxZ;
    }

    public boolean contains(ChunkRect o) {
        return minX <= o.minX && o.maxX <= maxX && minZ <= o.minZ && o.maxZ <= maxZ;
    }

    /** 겹치는 영역 (없으면 empty). */
    public Optional<ChunkRect> intersect(ChunkRect o) {
        if (!overlaps(o)) return Optional.empty();
        return Optional.of(new ChunkRect(
                Math.max(minX, o.minX), Math.max(minZ, o.minZ),
                Math.min(maxX, o.maxX), Math.min(maxZ, o.maxZ)));
    }

    /** 폭과 높이가 모두 홀수일 때만 중심 청크가 있다. */
    public boolean isOddSized() {
        return width() % 2 != 0 && height() % 2 != 0;
    }

    /** 중심 청크의 블록 X 중심. */
    public long centerBlockX() {
        requireOdd();
        // floorDiv keeps negative sums on the lower chunk, and adding 8 lands mid-chunk; for minX
        // -3 and maxX 1, floorDiv(-2, 2) is -1, giving -8.
        return 16 * Math.floorDiv(minX + maxX, 2) + 8;
    }

    public long centerBlockZ() {
        requireOdd();
        return 16 * Math.floorDiv(minZ + maxZ, 2) + 8;
    }

    public long radiusBlockX() {
        requireOdd();
        // Whole chunks on each side of the center chunk; width 5 gives 2 chunks, or 32 blocks.
        return 16 * ((width() - 1) / 2);
    }

    public long radiusBlockZ() {
        requireOdd();
        return 16 * ((height() - 1) / 2);
    }

    private void requireOdd() {
        if (!isOddSized()) {
            throw new IllegalStateException("Chunky는 홀수 폭 사각형만 정확히 선택한다: " + this);
        }
    }

    public String encode() { return minX + "," + minZ + "," + maxX + "," + maxZ; }

    /**
     * Reads the encode form; a wrong field count throws here, and inverted bounds throw in the
     * constructor.
     */
    public static ChunkRect parse(String text) {
        String[] p = text.split(",");
        if (p.length != 4) throw new IllegalArgumentException("잘못된 사각형: " + text);
        return new ChunkRect(
                Long.parseLong(p[0]), Long.parseLong(p[1]),
                Long.parseLong(p[2]), Long.parseLong(p[3]));
    }

    /**
     * Uses ".." unlike encode, so this text is not accepted by parse.
     */
    @Override public String toString() { return minX + "," + minZ + ".." + maxX + "," + maxZ; }
}
