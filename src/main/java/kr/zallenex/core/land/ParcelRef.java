package kr.zallenex.core.land;

/** 칸 기둥 안의 층 범위 구역 참조. */
public record ParcelRef(long id, ChunkKey key, int yMin, int yMax) {

    @Override
    public String toString() {
        // The y range is inclusive at both ends.
        return key + " y" + yMin + "~" + yMax;
    }
}
