/*
 * Checks admin settings. In the first test one run changes travel.maxHomes on the settings screen
 * and the market tax by command. A fresh run reads both values back, which proves they were saved.
 * The second test checks that values out of range are refused, and that a reference rate is
 * published along with its derived rates.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 57: an admin changes a setting on the settings screen (saved, announced) and through /관리 설정 · 기준금리. */
class Job57SettingsTest {
    @TempDir
    Path dir;

    @Test
    void settingFromScreenIsSavedAndAnnounced() throws Exception {
        Path world = dir.resolve("world");
        // Clicks open the admin app, then the economy settings, then the travel and mail tab,
        // before the field is edited and applied.
        String out = ConsoleRun.run(world, "client boss", "join boss op", "key key.utopia.open_hub", "tick 8",
                "click 정보", "click 관리", "tick 2", "click 경제 설정", "tick 2", "click 이동·우편",
                "click travel.maxHomes", "type 5", "click 적용", "tick", "screen", "boss /관리 세율 시장 10%");
        assertTrue(out.contains("[Utopia] 경제 설정 변경 travel.maxHomes: 3 -> 5 (boss)"), out);
        assertTrue(out.contains("[client] toast: 경제 설정 변경 / 최대 홈 수: 3 → 5"), out);
        assertTrue(out.substring(out.lastIndexOf("[screen] AdminSettingsScreen")).contains("설정을 저장했습니다."), out);
        // A second run on the same world reads the values back, so both changes must have been
        // stored.
        String again = ConsoleRun.run(world, "join boss op", "boss /관리 설정 travel.maxHomes", "boss /관리 설정 tax.marketSell");
        assertTrue(again.contains("[boss] chat: [유토피아] travel.maxHomes = 5"), again);
        assertTrue(again.contains("[boss] chat: [유토피아] tax.marketSell = 10%"), again);
    }

    @Test
    void commandsCheckOrderAndPublishTheReferenceRate() throws Exception {
        // 11 is refused, and the stored value stays at 2. A rate with three decimals is refused
        // too, while a plain 3% is accepted and published.
        String out = ConsoleRun.run(dir.resolve("world"), "join boss op",
                // The minimum may not pass the maximum (10).
                "boss /관리 설정 market.purchaseMinBuyers 11", "boss /관리 설정 market.purchaseMinBuyers",
                "boss /관리 기준금리 2.505", "boss /관리 기준금리 3%", "boss /관리 기준금리");
        assertTrue(ConsoleRun.reply(out, "boss /관리 설정 market.purchaseMinBuyers 11").contains("값이 올바르지 않거나 범위를 벗어났습니다."), out);
        assertTrue(out.contains("[boss] chat: [유토피아] market.purchaseMinBuyers = 2"), out);
        assertTrue(ConsoleRun.reply(out, "boss /관리 기준금리 2.505").contains("값이 올바르지 않거나 범위를 벗어났습니다."), out);
        assertTrue(out.contains("[boss] chat: [유토피아] 기준금리를 공표했습니다."), out);
        assertTrue(out.contains("[boss] chat: [유토피아] 기준금리 3% · 예금 하루 0.6% · 대출 3% · 송금 수수료 0.6%"), out);
    }
}
