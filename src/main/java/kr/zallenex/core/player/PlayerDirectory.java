package kr.zallenex.core.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

/** In-memory directory of players keyed by UUID. Writers swap in a new immutable snapshot; readers never block. */
public final class PlayerDirectory {

    /**
     * Case-insensitive order first, then exact name, so names that differ only in case ("alex",
     * "Alex") still sort in a fixed order.
     */
    private static final Comparator<PlayerInfo> BY_NAME =
            Comparator.comparing((PlayerInfo p) -> p.name().toLowerCase(Locale.ROOT)).thenComparing(PlayerInfo::name);

    /** Immutable view; readers grab the latest volatile reference and never see a partial update. */
    private volatile Map<UUID, PlayerInfo> byUuid = Map.of();

    /** Replaces the whole directory with the given players. */
    public synchronized void replaceAll(Collection<PlayerInfo> players) {
        // A UUID repeated in the input keeps only its last occurrence. Map.copyOf throws
        // NullPointerException on a null key or value, and the old snapshot then stays in place.
        Map<UUID, PlayerInfo> next = new HashMap<>();
        for (PlayerInfo player : players) {
            next.put(player.uuid(), player);
        }
        this.byUuid = Map.copyOf(next);
    }

    /** Inserts or replaces a single entry. */
    public synchronized void put(PlayerInfo player) {
        // Copy-on-write: copy the snapshot, change the copy, publish it. The synchronized keeps
        // two writers from losing each other's entry.
        Map<UUID, PlayerInfo> next = new HashMap<>(byUuid);
        next.put(player.uuid(), player);
        this.byUuid = Map.copyOf(next);
    }

    public int size() {
        return byUuid.size();
    }

    public Optional<PlayerInfo> byUuid(UUID uuid) {
        return Optional.ofNullable(byUuid.get(uuid));
    }

    /**
     * Resolves a player name (case-insensitive). When several entries share a name, the one seen
     * most recently wins.
     */
    public Optional<PlayerInfo> byName(String name) {
        // Scans every entry. Equal lastSeen values resolve in the snapshot map's unspecified
        // iteration order.
        return byUuid.values().stream()
                .filter(p -> p.name().equalsIgnoreCase(name))
                .max(Comparator.comparingLong(PlayerInfo::lastSeen));
    }

    /** Whether the player is known and carries {@link Role#ADMIN}. */
    public boolean isAdmin(UUID uuid) {
        PlayerInfo p = byUuid.get(uuid);
        return p != null && p.role() == Role.ADMIN;
    }

    /**
     * Prefix matches rank above substring matches; within each bucket, alphabetical. An empty query
     * matches everyone, subject to the filter.
     *
     * @param query    partial name (case-insensitive); empty means no name constraint
     * @param filter   entries must pass this to be returned
     * @param limit    cap on returned entries after ranking
     */
    public List<PlayerInfo> search(String query, Predicate<PlayerInfo> filter, int limit) {
        // Lowercasing with Locale.ROOT keeps matching independent of the default locale. An empty
        // query is a prefix of every name, so every entry lands in the prefix bucket.
        String q = query.toLowerCase(Locale.ROOT);
        List<PlayerInfo> prefix = new ArrayList<>();
        List<PlayerInfo> contains = new ArrayList<>();
        for (PlayerInfo p : byUuid.values()) {
            String n = p.name().toLowerCase(Locale.ROOT);
            if (n.startsWith(q)) {
                prefix.add(p);
            } else if (n.contains(q)) {
                contains.add(p);
            }
        }
        prefix.sort(BY_NAME);
        contains.sort(BY_NAME);
        List<PlayerInfo> result = new ArrayList<>(prefix.size() + contains.size());
        result.addAll(prefix);
        result.addAll(contains);
        // The filter runs after ranking and before the cap, so limit counts only passing entries.
        // A negative limit makes Stream.limit throw IllegalArgumentException.
        return result.stream().filter(filter).limit(limit).toList();
    }
}
