package kr.zallenex.core.land;

/**
 * 청크 식별 키 — (dimension, cx, cz).
 *
 * @param dim dimension 이름 (예: "minecraft:overworld")
 * @param cx  청크 X 좌표
 * @param cz  청크 Z 좌표
 */
public record ChunkKey(String dim, int cx, int cz) {

    @Override
    public String toString() {
        // The format is dim@cx,cz, for example minecraft:overworld@3,-2.
        return dim + "@" + cx + "," + cz;
    }
}
