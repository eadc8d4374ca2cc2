/*
 * Stores each world's pregeneration progress as separate key-value entries named
 * pregen.<world>.<field> through Kv. load builds a PregenProgress from those entries. begin writes
 * a fresh record unless the existing progress should be kept. markActive records the sector about
 * to run, complete folds a finished sector into the cursor, coverage limit and counters, and
 * rescan rewinds the cursor. Empty strings stand for absent rectangles and held is stored as 0 or
 * 1; the caller supplies and controls the Connection.
 */
package kr.zallenex.core.pregen;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

import kr.zallenex.core.db.Kv;

/**
 * 월드 단위 예열 진행 저장소다.
 *
 * <p>계획, 커서, 실행 중 섹터, 정지 여부, 커버리지 한계, 완료 섹터 수와 청크 수를
 * {@code pregen.<월드>.<필드>} 키로 저장한다.</p>
 */
public final class PregenStore {
    private PregenStore() {}

    /**
     * Builds keys such as key("world_nether", "done") giving "pregen.world_nether.done".
     */
    private static String key(String world, String field) {
        return "pregen." + world + "." + field;
    }

    public static Optional<PregenProgress> load(Connection c, String world) throws SQLException {
        String plan = Kv.getString(c, key(world, "plan"), null);
        // Progress exists only when the plan key exists. Every other field falls back to a
        // default: the start cursor, no sector or limit, not held and zero counters.
        if (plan == null) return Optional.empty();
        String sector = Kv.getString(c, key(world, "sector"), "");
        String limit = Kv.getString(c, key(world, "limit"), "");
        // Empty sector and limit strings become null, and any nonzero held value counts as held.
        return Optional.of(new PregenProgress(
                PregenPlan.parse(plan),
                PregenCursor.parse(Kv.getString(c, key(world, "cursor"), PregenCursor.START.encode())),
                sector.isEmpty() ? null : ChunkRect.parse(sector),
                Kv.getLong(c, key(world, "held"), 0L) != 0L,
                limit.isEmpty() ? null : ChunkRect.parse(limit),
                Kv.getLong(c, key(world, "done"), 0L),
                Kv.getLong(c, key(world, "chunks"), 0L)));
    }

    /** 저장된 활성 Chunky 한계다. 없으면 비어 있다. */
    public static Optional<ChunkRect> loadActiveLimit(Connection c, String world) throws SQLException {
        // begin and complete store an empty string here, which reads back as no active limit.
        String value = Kv.getString(c, key(world, "active_limit"), "");
        return value.isEmpty() ? Optional.empty() : Optional.of(ChunkRect.parse(value));
    }

    public static PregenProgress begin(Connection c, String world,
                                       PregenPlan plan) throws SQLException {
        PregenProgress existing = load(c, world).orElse(null);
        // 이미 진행했거나 실행 중이거나 같은 계획이면 기존 진행을 그대로 쓴다.
        if (existing != null && (existing.doneSectors() > 0 || existing.active() || existing.plan().equals(plan))) {
            return existing;
        }
        // 정지 유지만 보존하고 나머지 진행 상태는 초기화한다.
        boolean held = (existing != null && existing.held());
        // The plan is rewritten along with all other fields, so nothing from an older plan's
        // cursor, sector or counters survives the reset.
        Kv.setString(c, key(world, "plan"), plan.encode());
        Kv.setString(c, key(world, "cursor"), PregenCursor.START.encode());
        Kv.setString(c, key(world, "sector"), "");
        Kv.setString(c, key(world, "active_limit"), "");
        Kv.setString(c, key(world, "limit"), "");
        Kv.setLong(c, key(world, "held"), held ? 1 : 0);
        Kv.setLong(c, key(world, "done"), 0);
        Kv.setLong(c, key(world, "chunks"), 0);
        // Reloading returns exactly what was stored; orElseThrow cannot fail because the plan key
        // was just written.
        return load(c, world).orElseThrow();
    }

    /** 새 Chunky 실행 직전에 커서, 활성 한계, 실행 섹터를 저장한다. */
    public static void markActive(Connection c, String world, ChunkRect chunkySector, PregenCursor cursor,
                                  ChunkRect activeLimit) throws SQLException {
        // Leaves done, chunks and limit untouched; complete later clears sector and active_limit.
        // Null rectangles are stored as empty strings so load reads them back as null.
        Kv.setString(c, key(world, "cursor"), cursor.encode());
        Kv.setString(c, key(world, "active_limit"), activeLimit == null ? "" : activeLimit.encode());
        Kv.setString(c, key(world, "sector"), chunkySector == null ? "" : chunkySector.encode());
    }

    public static void setHeld(Connection c, String world, boolean held) throws SQLException {
        // Only the flag changes; begin carries this flag across a plan reset.
        Kv.setLong(c, key(world, "held"), held ? 1 : 0);
    }

    public static void complete(Connection c, String world, PregenCursor next,
                                long chunks, ChunkRect borderUsed) throws SQLException {
        // 기존 커버리지 한계와 이번에 쓴 한계의 교집합을 새 커버리지로 삼는다.
        // 교집합이 없으면 이번 한계를 쓴다.
        String old = Kv.getString(c, key(world, "limit"), "");
        // Rectangles are (minX, minZ, maxX, maxZ) in chunks. For example, an old limit
        // (-10,-10,10,10) and borderUsed (-8,-12,8,12) give coverage (-8,-10,8,10).
        ChunkRect covered = old.isEmpty() ? borderUsed
                : ChunkRect.parse(old).intersect(borderUsed).orElse(borderUsed);
        Kv.setString(c, key(world, "cursor"), next.encode());
        Kv.setString(c, key(world, "sector"), "");
        Kv.setString(c, key(world, "active_limit"), "");
        Kv.setString(c, key(world, "limit"), covered.encode());
        // Read-modify-write: done grows by one per call and chunks by the count passed in.
        Kv.setLong(c, key(world, "done"), Kv.getLong(c, key(world, "done"), 0)
                + 1);
        Kv.setLong(c, key(world, "chunks"), Kv.getLong(c, key(world, "chunks"), 0)
                + chunks);
    }

    /** 커서를 처음으로 되돌리고 커버리지 한계를 주어진 테두리로 바꾼다. */
    public static void rescan(Connection c, String world, ChunkRect border) throws SQLException {
        // done, chunks and sector keep their values; only the cursor and coverage limit change.
        Kv.setString(c, key(world, "cursor"), PregenCursor.START.encode());
        Kv.setString(c, key(world, "limit"), border.encode());
    }
}
