package kr.zallenex.core.player;

import java.util.UUID;

/**
 * One known player: their UUID, name, role, and when they were first and last seen.
 */
public record PlayerInfo(UUID uuid, String name, Role role, long firstSeen, long lastSeen) {
}
