package kr.zallenex.core.bug;

import java.util.UUID;

/**
 * 버그 게시물 한 건. 불변 값 객체 — 상태 전이는 {@link BugReports}가 DB에서 직접 갱신한다.
 */
public record BugReport(long id, UUID reporter, String title, String body, long at,
                        BugStatus status, UUID reviewer, long reviewedAt, long reward, String note,
                        BugKind kind, boolean hidden) {

    /** 공개 글은 누구나, 비공개(hidden) 글은 관리자이거나 본인 글일 때만 볼 수 있다. */
    public boolean visibleTo(UUID viewer, boolean admin) {
        // A null viewer sees only public posts unless admin is true.
        return !hidden || admin || reporter.equals(viewer);
    }
}
