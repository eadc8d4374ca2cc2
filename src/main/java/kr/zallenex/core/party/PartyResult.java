package kr.zallenex.core.party;

/** 파티 조작의 결과 */
public record PartyResult(Code code, long partyId) {
    public enum Code {
        OK, DISBANDED, INVALID_NAME, NAME_TAKEN, ALREADY_IN_PARTY,
        NOT_LEADER, TARGET_IN_PARTY, NO_INVITE, NOT_IN_PARTY, NOT_MEMBER,
        /** 설립비를 낼 잔액 부족 — 파티가 만들어지지 않았다 */
        INSUFFICIENT_FUNDS
    }
    /**
     * DISBANDED counts as success, since leave and disband both end there.
     */
    public boolean ok() { return code == Code.OK || code == Code.DISBANDED; }
    /**
     * partyId -1 marks results with no party.
     */
    public static PartyResult of(Code c) { return new PartyResult(c, -1); }
}
