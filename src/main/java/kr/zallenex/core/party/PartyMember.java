/*
 * One party_members row: the member's UUID and join time.
 */
package kr.zallenex.core.party;

import java.util.UUID;

public record PartyMember(UUID uuid, long joinedAt) {}
