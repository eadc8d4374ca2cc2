package kr.zallenex.core.notify;

import java.util.List;

/** 알림 한 건 */
public record Notification(long id, long at, String kind, List<String> args, boolean read) {}
