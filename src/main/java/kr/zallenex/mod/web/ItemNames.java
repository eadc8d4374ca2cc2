package kr.zallenex.mod.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kr.zallenex.mod.Utopia;

/**
 * 아이템 id → 한국어 이름 조회표 — 유저 UI(대시보드 등)용.
 * {@code /assets/utopia/item_names_ko.json}을 읽습니다. 모르는 id는 원문을 그대로 돌려줍니다.
 */
public final class ItemNames {

    private static volatile Map<String, String> map;

    private ItemNames() {
    }

    /** 아이템 id의 한국어 이름(모르면 id 원문). */
    public static String ko(String id) {
        // There is no lock, so concurrent first calls may each load the table. The last assignment
        // wins, with the same content.
        Map<String, String> m = map;
        if (m == null) {
            m = new HashMap<>();
            try (InputStream in = ItemNames.class.getResourceAsStream("/assets/utopia/item_names_ko.json")) {
                if (in != null) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(
                            new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                        if (!e.getKey().startsWith("_")) { // 메타 키(_comment 등)는 매핑 아님
                            // A non-string value throws and ends loading. Entries read before it
                            // stay in the table.
                            m.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (Exception ex) {
                // 표를 못 읽어도 id 원문으로 계속 동작한다.
                Utopia.LOG.warn("[Utopia] 아이템 한국어 이름 표를 읽지 못함: {}", ex.toString());
            }
            // The table is stored even after a failed load, so loading is never retried.
            map = m;
        }
        return m.getOrDefault(id, id); // 모르는 id는 원문
    }
}
