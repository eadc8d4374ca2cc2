/*
 * Builds a semicolon-separated key=value detail string from scope, online and free_gib, then from
 * extra arguments read as key and value pairs.
 */
package kr.zallenex.core.pregen;

/** 기록용 detail 문자열을 만든다. */
public final class PregenAudit {
    private PregenAudit() {}

    /** 공통 detail: "scope=&lt;s&gt;;online=&lt;n&gt;;free_gib=&lt;g&gt;;k=v;…" */
    public static String detail(String scope, int online, long freeGiB, String... extra) {
        StringBuilder b = new StringBuilder()
                .append("scope=").append(scope)
                .append(";online=").append(online)
                .append(";free_gib=").append(freeGiB);
        // A trailing unpaired argument is dropped; extra ("a", "1", "b") appends only ";a=1".
        for (int i = 0; i + 1 < extra.length; i += 2) {
            b.append(';').append(extra[i]).append('=').append(extra[i + 1]);
        }
        return b.toString();
    }
}
