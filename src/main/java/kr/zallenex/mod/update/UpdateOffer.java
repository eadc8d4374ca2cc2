package kr.zallenex.mod.update;

import java.util.Optional;

import kr.zallenex.core.update.SelfUpdate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * 모드팩 업데이트 안내 — 서버 거절 메시지에 실린 개정명을 주고받습니다.
 */
public record UpdateOffer(String revision) {

    /** 개정명을 인자로 가진 업데이트 안내의 번역 키. */
    private static final String KEY = "utopia.update.pack_required";

    /** 다운로드 페이지에서 직접 설치하라는 안내의 번역 키. */
    private static final String MANUAL = "utopia.update.bootstrap_required";

    /**
     * 안내 본문. 팩 업데이트를 지원하고 개정명이 유효하면 개정명을, 아니면 다운로드 페이지를 싣습니다.
     */
    public static Component notice(String revision, String page, boolean supportsPack) {
        // If pack updates are unsupported or the revision is not a valid SHA-256 string, the
        // MANUAL key is used. from() then yields empty for this notice.
        if (supportsPack && SelfUpdate.validSha256(revision)) {
            return Component.m_264642_(KEY,
                    "Utopia 모드팩 업데이트가 필요합니다. 시작 화면에서 모드팩 업데이트를 확인해 주세요.",
                    new Object[]{revision});
        }
        return Component.m_264642_(MANUAL,
                "Utopia 모드팩 업데이트가 필요합니다. 다운로드 페이지에서 최신 모드팩을 직접 설치해 주세요.\n%s",
                new Object[]{page});
    }

    /**
     * 서버가 보낸 안내에서 유효한 개정명을 꺼냅니다. 키나 인자가 맞지 않으면 비어 있습니다.
     */
    public static Optional<UpdateOffer> from(Component reason) {
        if (reason != null
                && reason.m_214077_() instanceof TranslatableContents text
                && KEY.equals(text.m_237508_())) {
            Object[] args = text.m_237523_();
            // notice() puts exactly one argument under KEY, so any other count is refused.
            if (args.length != 1) {
                return Optional.empty();
            }
            // The argument may arrive as a Component or as a plain object. Both are reduced to a
            // string before validation.
            String revision = args[0] instanceof Component c ? c.getString() : String.valueOf(args[0]);
            return SelfUpdate.validSha256(revision)
                    ? Optional.of(new UpdateOffer(revision))
                    : Optional.empty();
        }
        return Optional.empty();
    }
}
