/*
 * Sends a server-wide announcement in two stages. On the database executor it writes the audit
 * record and, unless the mode is TITLE, stages inbox notifications. Delivery and titles then run
 * on the server thread. NOTIFY skips titles, TITLE skips the inbox, and any other normalized mode
 * does both.
 */
package kr.zallenex.mod.display;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import kr.zallenex.core.audit.AuditLog;
import kr.zallenex.mod.admin.EconomySettings;
import kr.zallenex.mod.economy.NotificationService;
import kr.zallenex.mod.server.UtopiaServer;

/** 전체 공지 발송 — 모드에 따라 알림함(NOTIFY), 타이틀(TITLE) 또는 둘 다로 보낸다. */
public final class AnnounceService {

    private AnnounceService() {
    }

    /** &·§ 색 코드를 걷어 평문으로 만든다. */
    public static String plain(String s) {
        // Removes a code only when & or § is followed by one valid code character; something like
        // "&z" is left as is.
        return s == null ? "" : s.replaceAll("[&§][0-9a-fk-orA-FK-OR]", "");
    }

    /** 발송 후 접속자 수를 돌려준다. */
    public static CompletableFuture<Integer> send(UUID actor, String actorName, String title, String desc, String modeRaw) {
        UtopiaServer u = UtopiaServer.get();
        String mode = EconomySettings.mode(modeRaw);
        String t = title == null ? "" : title.strip();
        String d = desc == null ? "" : desc.strip();
        // The inbox text is plain. For example, title "&aHi" with desc "Sale" gives "Hi — Sale",
        // and an empty desc leaves just "Hi".
        String text = plain(t) + (d.isEmpty() ? "" : " — " + plain(d));
        long now = System.currentTimeMillis();
        return u.db().submit(c -> {
            AuditLog.record(c, now, actor, actorName, "admin.announce", null, mode + " " + t + " | " + d);
            return "TITLE".equals(mode)
                    ? List.<NotificationService.Delivery>of()
                    : NotificationService.stageAnnouncement(c, now, "admin.announce", List.of(text));
        }).thenApplyAsync(list -> {
            NotificationService.deliver(u, list);
            if (!"NOTIFY".equals(mode)) {
                // Pipes inside the title and desc become spaces, because titleAll splits on the
                // first '|' into title and subtitle.
                TitleService.titleAll(u.server(), t.replace("|", " ") + "|" + d.replace("|", " "));
            }
            return u.server().m_6846_().m_11309_();
        }, u.server());
    }
}
