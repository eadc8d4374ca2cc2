/*
 * One parties row: id, name, leader UUID and creation time.
 */
package kr.zallenex.core.party;

import java.util.UUID;

public record Party(long id, String name, UUID leader, long createdAt) {}
