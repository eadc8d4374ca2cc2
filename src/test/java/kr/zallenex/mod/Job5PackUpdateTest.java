/*
 * Builds a release folder and a signed pack manifest through PackFixture, then launches or runs
 * the game through ConsoleRun and checks the pack-update flow. The first test installs the
 * matching mod jar in mods and offers a release with one extra jar and a changelog. It walks
 * through the update screens, waits for the helper to write its receipt after the game stops, and
 * relaunches to show the update is no longer demanded. The second test corrupts first the jar and
 * then the signed manifest, and expects a refusal for each. The third runs with no release key.
 * The second test changes the global FMLEnvironment.production and a system property, and restores
 * both in finally.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 5: the client fetches the signed release from the release server (host.ReleaseServer on 127.0.0.1), shows its
 * notes and plan, downloads with size and hash checked, and the helper swaps the files into mods once the game has
 * stopped.
 */
class Job5PackUpdateTest {
    /**
     * Changelog JSON with one release holding one added-feature section; the review screen must
     * show its version header and that line.
     */
    private static final String NOTES = "[{\"version\":\"1.0.0\",\"date\":\"2025-03-01\",\"sections\":"
            + "[{\"name\":\"새 기능\",\"kind\":\"add\",\"lines\":[\"- 초대 보상\"]}]}]";

    @TempDir
    Path dir;

    /** The README's lines: a release of the running jar and one more, the mod jar in mods, the server's config first on the class path. */
    @Test
    void offeredReleaseIsDownloadedAndSwappedIn() throws Exception {
        Path release = Files.createDirectories(dir.resolve("release")), mods = Files.createDirectories(dir.resolve("run/mods"));
        byte[] jar = PackFixture.modJar(release.resolve("utopia-1.0.0.jar"));
        Files.write(mods.resolve("utopia-1.0.0.jar"), jar);
        Files.writeString(release.resolve("extra-1.0.jar"), "extra");
        Files.writeString(release.resolve("changelog.json"), NOTES);
        try (PackFixture pack = new PackFixture(release, dir.resolve("release-site"))) {
            // Places the fixture's signed manifest as current.pack in the run folder's pack-update
            // directory; after the install, the receipt must equal it byte for byte.
            Files.write(Files.createDirectories(dir.resolve("run/pack-update")).resolve("current.pack"), pack.manifest());
            // pack.own comes first on the class path, so its resources are found before those in
            // the mod jar.
            List<Path> cp = List.of(pack.own, mods.resolve("utopia-1.0.0.jar"));
            String out = ConsoleRun.launch(dir.resolve("run/world"), cp, "click 나중에", "screen", "client alice", "join alice",
                    "tick 5", "screen", "click 받기", "tick 5", "screen", "click 설치", "tick 5", "stop");
            // The update screen must be logged before the first scripted click, so the offer
            // appears at startup without any input.
            assertTrue(out.indexOf("[client] screen: UpdateScreen") < out.indexOf("> click 나중에"), out); // the first install offered
            assertTrue(ConsoleRun.reply(out, "screen").contains("모드팩 업데이트"), out);
            assertTrue(out.contains("[alice] disconnect: Utopia 모드팩 업데이트가 필요합니다"), out);
            // Using "tick 5\n> screen" as the key selects the second screen dump, the review after
            // alice was turned away, not the first one after the dismiss click.
            String review = ConsoleRun.reply(out, "tick 5\n> screen");
            assertTrue(review.contains("받기 extra-1.0.jar") && review.contains("1.0.0 (2025-03-01)") && review.contains("초대 보상"), out);
            // The last screen dump, taken after clicking install, must report that the update is
            // ready.
            assertTrue(out.substring(out.lastIndexOf("> screen")).contains("준비되었습니다."), out);

            Path receipt = dir.resolve("run/utopia-update/installed.pack");
            // The helper swaps files only after the game has stopped, so this polls up to 300
            // times at 100 ms, about 30 seconds, for the receipt.
            for (int i = 0; i < 300 && !Files.exists(receipt); i++) Thread.sleep(100);
            assertArrayEquals(pack.manifest(), Files.readAllBytes(receipt));
            // The extra jar must land in mods with exactly the release's bytes.
            assertArrayEquals("extra".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(mods.resolve("extra-1.0.jar")));
            out = ConsoleRun.launch(dir.resolve("run/world"), cp, "client alice", "join alice", "stop");
            // The relaunch registers alice as a normal user with no update prompt, which shows the
            // installed receipt is accepted.
            assertTrue(out.contains("플레이어 등록: alice (USER)") && !out.contains("업데이트 필요"), out);
        }
    }

    /** A jar that is not the one the release lists, and a manifest changed after signing, are refused. */
    @Test
    void tamperedFilesAreRefused() throws Exception {
        Path release = Files.createDirectories(dir.resolve("release"));
        byte[] jar = PackFixture.modJar(release.resolve("utopia-1.0.0.jar"));
        // The flag is global, so it is saved here and restored in finally; otherwise later tests
        // would run as a development build.
        boolean production = FMLEnvironment.production;
        try (PackFixture pack = new PackFixture(release, dir.resolve("release-site"))) {
            // A development run: the preview placeholder in mods stands in for the running jar.
            FMLEnvironment.production = false;
            System.setProperty("utopia.updatePreview", "true");
            Files.writeString(Files.createDirectories(dir.resolve("mods")).resolve("utopia-preview.disabled"), "dev");
            // Bumps the middle byte after the fixture has signed the manifest, so the jar no
            // longer matches the size and hash listed for it.
            jar[jar.length / 2]++;
            Files.write(release.resolve("utopia-1.0.0.jar"), jar);
            String out = ConsoleRun.run(dir.resolve("world"), "click 모드팩 업데이트", "tick 5", "click 받기", "tick 5", "screen");
            // The file check must fail with a verification error, and the log must show no cleanup
            // failure for the rejected download.
            assertTrue(ConsoleRun.reply(out, "screen").contains("업데이트하지 못했습니다: 파일 검증")
                    && out.contains("IOException: 파일 검증 실패: utopia-1.0.0.jar") && !out.contains("정리 실패"), out);

            byte[] forged = pack.manifest();
            forged[forged.length - 2]++; // the listed size, after signing
            // Overwrites the fixture's own current.pack with the altered manifest, so the
            // signature check refuses it before any download starts.
            Files.write(pack.own.resolve("pack-update/current.pack"), forged);
            out = ConsoleRun.run(dir.resolve("world"), "click 모드팩 업데이트", "tick 5", "screen");
            assertTrue(ConsoleRun.reply(out, "screen").contains("업데이트하지 못했습니다: 모드팩 서명을")
                    && out.contains("IOException: 모드팩 서명을 확인할 수 없습니다."), out);
        } finally {
            FMLEnvironment.production = production;
            System.clearProperty("utopia.updatePreview");
        }
    }

    /** A build without the release key says so, and offers no download page it has no address for. */
    @Test
    void buildWithoutKeyRefusesPlainly() throws Exception {
        String out = ConsoleRun.run(dir.resolve("world"), "click 모드팩 업데이트", "tick 5", "screen");
        String screen = ConsoleRun.reply(out, "screen");
        // Without a fixture the build has no release key, so the screen must say so and must not
        // offer a download page.
        assertTrue(screen.contains("배포 서명 확인 키가 없습니다") && !screen.contains("다운로드 페이지"), out);
    }
}
