/*
 * Tests the admin market tools: setting a base price, stopping purchases of an item, proposing a
 * base price from a recipe and editing an item on its screen. It also covers parsing namespaced
 * ids and the web dashboard's item list and sell switch, each checked against the audit log.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 27: admins override base prices, stop buying an item, audit recipe candidates, and edit items on screen. */
class Job27AdminMarketTest {
    @TempDir
    Path dir;

    @Test
    void adminPriceSellStopRecipeAndItemScreen() throws Exception {
        // A cobblestone base of 10 gives sell 8 and buy 13, and stopping purchases makes player1's
        // /판매 of 4 fail. Bread already has a base of 6, so its recipe candidate is refused and the
        // screen edit raises it to 20.
        String out = ConsoleRun.run(dir.resolve("world"), "client boss", "join boss op", "join player1", "tick 5",
                "boss /관리 시세 cobblestone 10", "player1 /시장 minecraft:cobblestone",
                "boss /관리 매입중지 minecraft:cobblestone", "player1 /땅 구매", "hold player1 cobblestone 4", "player1 /판매",
                "boss /관리 제작기준가 minecraft:stick 2", "boss /관리 제작기준가 minecraft:bread 1",
                "boss /상점", "tick 5", "click 0", "type bread", "tick 2", "clickat 120 115", "sleep 100", "tick 3", "click 관리", "tick 3",
                "click 0", "type 20", "click 적용", "sleep 100", "tick 3", "screen", "boss /관리 감사 market");
        assertTrue(out.contains("minecraft:cobblestone 기준가를 10원으로 정했습니다."), out);
        assertTrue(out.contains("minecraft:cobblestone · 팔 때 8원 · 살 때 13원"), "the new base moves both prices");
        assertTrue(out.contains("minecraft:cobblestone 판매를 껐습니다."), out);
        assertTrue(out.contains("지금은 거래할 수 없는 품목입니다."), "selling the stopped item is refused");
        // 2 planks at 2 each over 4 sticks, rounded up, plus 2 processing.
        assertTrue(out.contains("minecraft:stick 기준가 후보: 3원"), out);
        assertTrue(out.contains("이미 기준가가 있는 품목입니다."), "bread has a base price");
        assertTrue(out.contains("기준가 20원 × 물가 100.0%") && out.contains("저장했습니다."), out);
        assertTrue(out.contains("market.recipe_candidate  minecraft:stick") && out.contains("market.admin  minecraft:bread  base 6 -> 20"), out);
    }

    /** The ids that the commands suggest, with their namespace, are taken as typed. */
    @Test
    void suggestedNamespacedIdsParse() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "join boss op", "boss /관리 시세 minecraft:stone 20",
                "boss /관리 의뢰 등록 minecraft:stick 5 10");
        // Both commands take the minecraft: prefix that their suggestions add.
        assertTrue(out.contains("minecraft:stone 기준가를 20원으로 정했습니다."), out);
        assertTrue(out.contains("의뢰 #4 등록: minecraft:stick 5개 · 보상 10원"), out);
    }

    @Test
    void dashboardListsAndAdjustsItems() throws Exception {
        Path world = dir.resolve("world");
        // The dashboard handle is made before the run; the console step sets its login to admin
        // and pw, and the Aside block runs against it between the two console commands.
        Dashboard web = Dashboard.on(world, "");
        String out = ConsoleRun.run(world, "console /관리 설정 대시보드 admin pw", (ConsoleRun.Aside) () -> {
            assertEquals(200, web.login("admin", "pw").statusCode());
            assertTrue(web.get("/api/items").body().contains("\"item_id\":\"minecraft:cobblestone\""));
            String saved = web.post("/api/item", "{\"id\":\"minecraft:cobblestone\",\"action\":\"sell\"}").body();
            assertTrue(saved.contains("sellEnabled -> false"), saved);
            // An id the market does not hold gets 404, and only the cobblestone change reaches the
            // audit.
            assertEquals(404, web.post("/api/item", "{\"id\":\"minecraft:nothing\",\"action\":\"sell\"}").statusCode());
        }, "console /관리 감사 market.admin");
        assertTrue(out.contains("market.admin  minecraft:cobblestone  sellEnabled -> false"), out);
    }
}
