/*
 * Reads a JSON layout once and maps each settings path to a category, a group title and a running
 * order, which the admin screen uses to group and sort settings. categories and place both run the
 * synchronized load first. Paths missing from the layout, and every path when the file fails to
 * load, land in the trailing OTHER category.
 */
package kr.zallenex.mod.admin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.zallenex.mod.Utopia;

/**
 * 관리자 설정 화면의 분류 사전 ({@code assets/utopia/settings_layout.json}) — 설정 키를 카테고리·그룹으로
 * 모으고, 분류에 없는 키는 '기타'로 받는다.
 */
public final class SettingsLayout {
    public record Category(String id, String title) {}

    /** 그룹 = 카테고리 안의 섹션 소제목, order = 파일에 적힌 순서. */
    public record Place(String category, String group, int order) {}

    public static final Category OTHER = new Category("other", "기타");

    /**
     * Both fields are written once inside load; places is assigned last and serves as the loaded
     * flag, so categories is already set whenever places is non-null.
     */
    private static volatile List<Category> categories;
    private static volatile Map<String, Place> places;

    private SettingsLayout() {}

    /**
     * Synchronized, so only one thread parses the file; later calls return at once because places
     * is never reset.
     */
    private static synchronized void load() {
        if (places != null) {
            return;
        }
        List<Category> cats = new ArrayList<>();
        Map<String, Place> map = new HashMap<>();
        try (InputStream in = SettingsLayout.class.getResourceAsStream("/assets/utopia/settings_layout.json")) {
            if (in != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // One counter runs across all categories and groups, so a path's order also
                // reflects its category's position in the file, e.g. the first path of the second
                // category sorts after every path of the first.
                int order = 0;
                for (JsonElement ce : root.getAsJsonArray("categories")) {
                    JsonObject c = ce.getAsJsonObject();
                    String id = c.get("id").getAsString();
                    cats.add(new Category(id, c.get("title").getAsString()));
                    for (JsonElement ge : c.getAsJsonArray("groups")) {
                        JsonObject g = ge.getAsJsonObject();
                        String group = g.get("title").getAsString();
                        for (JsonElement pe : g.getAsJsonArray("paths")) {
                            // putIfAbsent keeps the first placement when a path is listed twice;
                            // later listings still use up an order number.
                            map.putIfAbsent(pe.getAsString(), new Place(id, group, order++));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // After a failure the categories and places parsed so far are kept, and load never
            // retries.
            Utopia.LOG.warn("[Utopia] 설정 분류 파일을 읽지 못함: {}", e.toString());
        }
        // OTHER is added on every load, even after a failure, so it is always the last category.
        cats.add(OTHER);
        categories = List.copyOf(cats);
        places = map;
    }

    public static List<Category> categories() {
        load();
        return categories;
    }

    /** 분류에 없는 경로는 '기타' 카테고리·그룹, 정렬 맨 뒤. */
    public static Place place(String path) {
        load();
        // An unlisted path gets OTHER's title as its group name too, and the maximum int order
        // puts it after every listed path.
        return places.getOrDefault(path, new Place(OTHER.id(), OTHER.title(), Integer.MAX_VALUE));
    }
}
