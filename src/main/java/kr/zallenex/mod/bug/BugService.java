/*
 * Takes bug and idea reports and admin reviews of them. Each method runs its database work through
 * u.db().submit, returning an Object array of a message key and a payload. It then switches to the
 * server executor to send notifications and returns the key. Submission enforces a daily
 * per-player limit and alerts admins. Review stores a reward by kind, then refreshes the
 * reporter's balance and notifies them.
 */
package kr.zallenex.mod.bug;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.core.bug.BugKind;
import kr.zallenex.core.bug.BugReport;
import kr.zallenex.core.bug.BugReports;
import kr.zallenex.core.player.PlayerInfo;
import kr.zallenex.core.player.Role;
import kr.zallenex.mod.config.UtopiaConfig;
import kr.zallenex.mod.economy.EconomyEvents;
import kr.zallenex.mod.economy.NotificationService;
import kr.zallenex.mod.server.UtopiaServer;

import net.minecraft.server.level.ServerPlayer;

/** 버그 제보/아이디어 접수·심사. */
public final class BugService {
    private BugService() {}

    /** 승인 보상(돈). 서버설정에서 종류별로 따로 정한다. */
    public static long reward(BugKind kind) {
        // Read from server config on every call, so a config change applies to the next review.
        return kind == BugKind.IDEA ? UtopiaConfig.SERVER.ideaReward.get()
                : UtopiaConfig.SERVER.bugReward.get();
    }

    private static String tag(BugKind kind) {
        return kind == BugKind.IDEA ? "idea" : "bug";
    }

    /** 제보 제출. 결과 메시지 키를 돌려주고, 새 제보는 관리자 전원에게 알린다. */
    public static CompletableFuture<String> submit(ServerPlayer p, BugKind kind,
            String title, String body, boolean hidden) {
        UtopiaServer u = UtopiaServer.get();
        long now = System.currentTimeMillis();
        int limit = UtopiaConfig.SERVER.bugDailyLimit.get();
        String name = p.m_36316_().getName();
        return u.db().submit(c -> {
            // Rolling 24-hour window (86,400,000 ms). A count at or above the limit rejects, so a
            // limit of 0 blocks every submission.
            if (BugReports.countSince(c, p.m_20148_(), now - 24L * 3_600_000L) >= limit)
                return new Object[] {"utopia.bug.result.limit", null};
            Optional<Long> id = BugReports.create(c, kind, p.m_20148_(), title, body, hidden, now);
            // An empty id leaves no audit entry and a null payload, so no admin is alerted.
            if (id.isEmpty()) return new Object[] {"utopia.bug.result.invalid", null};
            AuditLog.record(c, now, p.m_20148_(), name, tag(kind) + ".submit", "#" + id.get(),
                    (hidden ? "[비공개] " : "") + title.strip());
            return new Object[] {"utopia.bug.result.submitted", id.get()};
        }).thenApplyAsync(r -> {
            // A non-null payload means a report was created. Admins are found by an empty-query
            // search capped at 1000 results.
            if (r[1] != null) for (PlayerInfo admin :
                    u.players().search("", i -> i.role() == Role.ADMIN, 1000))
                NotificationService.notify(admin.uuid(), tag(kind) + ".new",
                        List.of(name, title.strip(), String.valueOf(r[1])));
            return (String) r[0];
        }, u.server());
    }

    /** 심사. 승인하면 종류별 보상을 함께 기록하고 제보자에게 결과를 알린다. */
    public static CompletableFuture<String> review(UUID reviewer, String reviewerName,
            long id, boolean confirm, String note) {
        UtopiaServer u = UtopiaServer.get();
        long now = System.currentTimeMillis();
        return u.db().submit(c -> {
            Optional<BugReport> found = BugReports.get(c, id);
            // A missing report falls back to BUG, so the reward and tag can still be computed
            // before review decides the outcome.
            BugKind kind = found.map(BugReport::kind).orElse(BugKind.BUG);
            // A rejection records a reward of 0.
            long reward = confirm ? reward(kind) : 0L;
            BugReports.Review r = BugReports.review(c, id, reviewer, confirm, reward, note, now);
            // Every non-OK result other than NOT_FOUND maps to the already-reviewed key.
            if (r != BugReports.Review.OK) return new Object[] {
                    r == BugReports.Review.NOT_FOUND ? "utopia.bug.result.not_found"
                            : "utopia.bug.result.already", null};
            AuditLog.record(c, now, reviewer, reviewerName,
                    tag(kind) + (confirm ? ".confirm" : ".reject"),
                    "#" + id, "reward=" + reward + " note=" + (note == null ? "" : note.strip()));
            // The report is read again after review, so the payload carries the stored reward and
            // note.
            return new Object[] {confirm ? "utopia.bug.result.confirmed" : "utopia.bug.result.rejected",
                    BugReports.get(c, id).orElse(null)};
        }).thenApplyAsync(r -> {
            Object report = r[1];
            // A null payload fails this check, so failed reviews send no notification.
            if (report instanceof BugReport b) {
                // 제보자의 잔액 표시를 갱신한다.
                EconomyEvents.refresh(b.reporter());
                NotificationService.notify(b.reporter(), tag(b.kind()) + (confirm ? ".confirmed" : ".rejected"),
                        List.of(String.valueOf(b.id()), b.title(), String.valueOf(b.reward()), b.note()));
            }
            return (String) r[0];
        }, u.server());
    }
}
