/*
 * Defines the three fixed dimensions and parses a priority order of them. It derives each
 * dimension's block center and the chunk square a block target covers. From a PregenProgress and a
 * limit it decides whether a world has work left and how far it has progressed. select then picks
 * the next world from per-world Candidates built on those answers. It holds no state; every method
 * works only on its arguments.
 */
package kr.zallenex.core.pregen;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** 고정 예열 월드 집합과 순서·중심을 계산한다. */
public final class PregenWorlds {
    private PregenWorlds() {}

    /**
     * id is the namespaced dimension key and label the display name. Constant order is the default
     * priority that completeOrder appends.
     */
    public enum World {
        OVERWORLD("minecraft:overworld", "오버월드"),
        NETHER("minecraft:the_nether", "네더"),
        END("minecraft:the_end", "엔드");

        private final String id;
        private final String label;

        World(String id, String label) { this.id = id; this.label = label; }

        public String id() { return id; }
        public String label() { return label; }
    }

    /** 블록 단위 x, z 좌표다. */
    public record Point(long x, long z) {}

    /** 우선순위 선택기가 읽는 월드별 상태다. */
    public record Candidate(World world, boolean enabled, boolean loaded,
                            boolean active, boolean exhausted) {}

    /** 쉼표로 구분된 짧은 이름을 중복 없는 순서로 읽는다. */
    public static List<World> parseOrder(String value) {
        List<World> order = new ArrayList<>();
        EnumSet<World> seen = EnumSet.noneOf(World.class);
        // The -1 limit keeps empty tokens, so "" or "overworld," fails as an unknown world instead
        // of being silently dropped.
        for (String token : value.split(",", -1)) {
            World world = switch (token.strip().toLowerCase(Locale.ROOT)) {
                case "overworld", "minecraft:overworld" -> World.OVERWORLD;
                case "nether", "minecraft:nether", "minecraft:the_nether" -> World.NETHER;
                case "end", "minecraft:end", "minecraft:the_end" -> World.END;
                default -> throw new IllegalArgumentException("알 수 없는 월드: " + token);
            };
            // Aliases map to one constant, so "nether,minecraft:the_nether" is rejected as a
            // duplicate.
            if (!seen.add(world)) throw new IllegalArgumentException("월드가 중복되었습니다: " + token);
            order.add(world);
        }
        return List.copyOf(order);
    }

    /** 일부만 적은 우선순위 값을 기본 순서로 보완한다. */
    public static List<World> completeOrder(String value) {
        List<World> order = new ArrayList<>(parseOrder(value));
        // Unlisted worlds are appended in enum order; for example, "end" becomes [END, OVERWORLD,
        // NETHER].
        for (World world : World.values()) if (!order.contains(world)) order.add(world);
        return List.copyOf(order);
    }

    /** 바닐라 1:8 좌표 배율을 적용하고, 엔드는 원점으로 고정한다. */
    public static Point center(World world, Point overworldSpawn) {
        return switch (world) {
            case OVERWORLD -> overworldSpawn;
            // floorDiv rounds toward negative infinity, so spawn x = -1 maps to -1 rather than 0,
            // and x = 100 maps to 12.
            case NETHER -> new Point(Math.floorDiv(overworldSpawn.x(), 8),
                    Math.floorDiv(overworldSpawn.z(), 8));
            case END -> new Point(0, 0);
        };
    }

    public static Optional<ChunkRect> targetSquare(Point center, int targetBlocks) {
        if (targetBlocks < 0) throw new IllegalArgumentException("음수 목표 반지름");
        // A target of 0 means unlimited, so no square exists.
        if (targetBlocks == 0) return Optional.empty();
        long x = Math.floorDiv(center.x(), 16);
        long z = Math.floorDiv(center.z(), 16);
        // Converts blocks to chunks, rounding up. For example, 100 blocks gives (100+15)/16 = 7,
        // so center (0,0) yields (-7,-7,7,7). The 15L literal makes the sum long, so it cannot
        // overflow int.
        long radius = Math.floorDiv(targetBlocks + 15L, 16);
        return Optional.of(new ChunkRect(x - radius, z - radius, x + radius, z + radius));
    }

    /** 관리 테두리와 목표 사각형의 교집합이다. 목표가 없으면 테두리 전체다. */
    public static Optional<ChunkRect> limit(Point center, ChunkRect border, int targetBlocks) {
        Optional<ChunkRect> target = targetSquare(center, targetBlocks);
        // If a target exists but does not overlap the border, the result is empty, and exhausted
        // then reports no work left.
        return target.isEmpty() ? Optional.of(border) : border.intersect(target.orElseThrow());
    }

    /** 목표가 없거나 관리 테두리가 목표 사각형을 다 덮지 못하면 true다. */
    public static boolean borderReached(Point center, ChunkRect border, int targetBlocks) {
        // With no target this yields true; otherwise it is true only when the border fails to
        // contain the whole target square.
        return targetSquare(center, targetBlocks)
                .map(target -> !border.contains(target))
                .orElse(true);
    }

    /** 목표가 0(무제한)이면 초기 반경을 그대로, 아니면 둘 중 작은 값을 쓴다. */
    public static int initialRadius(int initialBlocks, int targetBlocks) {
        // For example, initial 512 and target 300 give 300, while target 0 gives 512.
        return targetBlocks == 0 ? initialBlocks : Math.min(initialBlocks, targetBlocks);
    }

    /** 실행 중이 아니고 한계 안에서 더 진행할 섹터가 없는지 판정한다. */
    public static boolean exhausted(PregenProgress progress, Optional<ChunkRect> limit) {
        // A running world is never exhausted, and one with no limit always is. Otherwise work
        // remains if a rescan is needed or the plan still has a sector from the cursor inside the
        // limit.
        if (progress.active()) return false;
        if (limit.isEmpty()) return true;
        ChunkRect rect = limit.orElseThrow();
        return !progress.needsRescan(rect)
                && progress.plan().firstFrom(progress.cursor(), rect).isEmpty();
    }

    /** 후보를 우선순위대로 훑어 실행 중 월드, 남은 작업이 있는 월드 순으로 고른다. */
    public static Optional<World> select(List<Candidate> candidates) {
        // An active world wins over an earlier world that merely has work left. Disabled or
        // unloaded worlds are skipped in both passes, and the result is empty when none qualifies.
        for (Candidate candidate : candidates)
            if (candidate.enabled() && candidate.loaded() && candidate.active())
                return Optional.of(candidate.world());
        for (Candidate candidate : candidates)
            if (candidate.enabled() && candidate.loaded() && !candidate.exhausted())
                return Optional.of(candidate.world());
        return Optional.empty();
    }

    /** 계획 중심과 커서에서 계산한 완료 블록 반지름이다. */
    public static long completedRadiusBlocks(PregenProgress progress,
                                             Optional<ChunkRect> limit) {
        if (limit.isEmpty()) return 0;
        PregenPlan plan = progress.plan();
        ChunkRect target = limit.orElseThrow();
        // The smallest chunk distance from the plan center to any edge of the limit. For example,
        // center (0,0) in (-7,-5,7,7) gives 5.
        long covered = Math.min(
                Math.min(plan.centerChunkX() - target.minX(), target.maxX() - plan.centerChunkX()),
                Math.min(plan.centerChunkZ() - target.minZ(), target.maxZ() - plan.centerChunkZ()));
        // When exhausted, the whole inscribed radius counts; a center outside the limit gives a
        // negative distance, which clamps to 0.
        if (exhausted(progress, limit)) return Math.max(0, covered) * 16L;
        int ring = progress.cursor().ring();
        if (ring == 0) return 0;
        // Cursor ring r counts as initial + (r-1) × band chunks. For example, initial 32, band 16
        // and ring 3 give 64 chunks, which is then capped by covered and multiplied by 16 to give
        // blocks.
        long radius = plan.initialRadiusChunks()
                + (long) (ring - 1) * plan.bandChunks();
        return Math.max(0, Math.min(radius, covered)) * 16L;
    }
}
