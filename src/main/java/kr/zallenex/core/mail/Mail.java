package kr.zallenex.core.mail;

import java.util.UUID;

/** 우편 한 통 — 메시지와 첨부 돈·아이템(직렬화 문자열)을 담는다. */
public record Mail(long id, UUID from, UUID to, long at, long money, String items,
                   String message, boolean claimed) {}
