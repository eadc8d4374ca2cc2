package kr.zallenex.core.pregen;

/**
 * 진행 기록 — 계획, 커서, 진행 중인 구역, 보류 여부, 구역을 고를 때 쓴 경계와 완료 수.
 */
public record PregenProgress(
        PregenPlan plan,
        PregenCursor cursor,
        ChunkRect sector,
        boolean held,
        // 구역을 고를 때 쓴 경계
        ChunkRect limit,
        long doneSectors,
        long completedChunks) {

    /**
     * A null sector means nothing is in progress.
     */
    public boolean active() { return sector != null; }

    /** 완료한 구역도 진행 중인 구역도 없다 — 새 plan을 고를 수 있다. */
    public boolean canReplan() { return doneSectors == 0 && sector == null; }

    /** 완료한 구역이 있고 경계가 기록된 limit 밖으로 넓어졌으면 다시 훑어야 한다. */
    public boolean needsRescan(ChunkRect border) {
        // A null limit never triggers a rescan.
        return doneSectors > 0 && limit != null && !limit.contains(border);
    }
}
