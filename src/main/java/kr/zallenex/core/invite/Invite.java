package kr.zallenex.core.invite;

import java.util.UUID;

/**
 * 인증 코드(invites) 1행.
 *
 * @param id          PK
 * @param name        마크 닉네임 (대소문자 보존)
 * @param uuid        플레이어 UUID
 * @param inviter     초대자 UUID · 없으면 null
 * @param createdAt   발급 시각
 * @param expiresAt   만료 시각
 * @param attempts    오답 시도 횟수
 * @param status      상태
 */
public record Invite(
    long id,
    String name,
    UUID uuid,
    UUID inviter,
    long createdAt,
    long expiresAt,
    int attempts,
    InviteStatus status
) {}
