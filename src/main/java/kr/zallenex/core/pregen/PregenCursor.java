package kr.zallenex.core.pregen;

/**
 * 순회 커서. ring 링, strip 스트립, (col,row) 타일 그리드 위치.
 *
 * <p>part: 0=이 타일 전체. 그 외에는 1 + (mask &lt;&lt; 2) + index 이다 —
 * mask 비트0=x 분할, 비트1=z 분할, index=나뉜 조각 번호.
 */
public record PregenCursor(int ring, int strip, int col, int row, int part)
        implements Comparable<PregenCursor> {

    public static final PregenCursor START = new PregenCursor(0, 0, 0, 0);

    public PregenCursor(int ring, int strip, int col, int row) { this(ring, strip, col, row, 0); }

    public PregenCursor {
        if (part != 0) {
            // Worked decode: part 9 gives mask 2 (z split) and index 0. Mask 3 allows index 0..3,
            // and mask 1 or 2 allows index 0..1.
            int mask = (part - 1) >>> 2;
            int index = (part - 1) & 3;
            if (part < 0 || mask < 1 || mask > 3 || index >= (1 << Integer.bitCount(mask))) {
                throw new IllegalArgumentException("잘못된 구역 조각: " + part);
            }
        }
    }

    public String encode() {
        String base = ring + ":" + strip + ":" + col + ":" + row;
        return part == 0 ? base : base + ":" + part;
    }

    /** 4개 필드(part 0) 또는 5개 필드. */
    public static PregenCursor parse(String text) {
        String[] p = text.split(":");
        if (p.length != 4 && p.length != 5) throw new IllegalArgumentException("잘못된 커서: " + text);
        return new PregenCursor(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                Integer.parseInt(p[2]), Integer.parseInt(p[3]),
                p.length == 5 ? Integer.parseInt(p[4]) : 0);
    }

    @Override
    public int compareTo(PregenCursor o) {
        if (ring != o.ring) return Integer.compare(ring, o.ring);
        if (strip != o.strip) return Integer.compare(strip, o.strip);
        // Row is compared before col, so tiles run row by row within a strip. Part comes last, so
        // the pieces of one tile stay adjacent.
        if (row != o.row) return Integer.compare(row, o.row);
        int by = Integer.compare(col, o.col);
        return by != 0 ? by : Integer.compare(part, o.part);
    }
}
