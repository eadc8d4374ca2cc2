package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kr.zallenex.core.update.PackInstall;
import kr.zallenex.core.update.PackManifest;
import kr.zallenex.core.update.PackSwap;
import kr.zallenex.mod.update.PackRelease;

import net.minecraftforge.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 5: from the title screen the client fetches the signed release from the release server (here one the test runs
 * on 127.0.0.1), shows its notes and plan, and downloads the jar with its size and hash checked. Installing needs a
 * real jar in mods, so the run stops at "ready" (a development run has the preview placeholder instead); the swap
 * helper is run on a session staged for a real jar.
 */
class Job5PackUpdateTest {
    private static final byte[] JAR = "utopia 1.0.0 release".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;
    private PackFixture pack;
    private final Map<String, byte[]> routes = new ConcurrentHashMap<>();
    private boolean production;

    @BeforeEach
    void releaseServer() throws Exception {
        pack = new PackFixture();
        pack.serve(routes);
        routes.put("/pack-update/current.pack", pack.release(1, "utopia-1.0.0.jar", JAR));
        routes.put("/pack-update/files/" + PackFixture.sha256(JAR) + ".jar", JAR);
        production = FMLEnvironment.production;
        FMLEnvironment.production = false;
        System.setProperty("utopia.updatePreview", "true");
        Files.writeString(Files.createDirectories(dir.resolve("mods")).resolve("utopia-preview.disabled"), "dev");
    }

    @AfterEach
    void close() {
        pack.close();
        FMLEnvironment.production = production;
        System.clearProperty("utopia.updatePreview");
    }

    private String update(String... more) throws Exception {
        String[] lines = {"client bob", "join bob", "leave bob", "click 모드팩 업데이트", "tick 5", "screen", "click 받기", "tick 5"};
        String[] all = java.util.Arrays.copyOf(lines, lines.length + more.length);
        System.arraycopy(more, 0, all, lines.length, more.length);
        return ConsoleRun.run(dir.resolve("world"), all);
    }

    @Test
    void releaseIsCheckedNotedAndDownloaded() throws Exception {
        routes.put("/api/changelog", ("[{\"version\":\"1.0.0\",\"date\":\"2025-03-01\",\"sections\":"
                + "[{\"name\":\"새 기능\",\"kind\":\"add\",\"lines\":[\"- 초대 보상\"]}]}]").getBytes(StandardCharsets.UTF_8));
        String out = update("screen");
        String review = ConsoleRun.reply(out, "screen");
        assertTrue(review.contains("받기 utopia-1.0.0.jar") && review.contains("지움 utopia-preview.disabled"), review);
        assertTrue(review.contains("1.0.0 (2025-03-01)") && review.contains("초대 보상"), review);
        assertTrue(out.substring(out.lastIndexOf("> screen")).contains("준비되었습니다."), out);
    }

    /** A jar that is not the one the release lists, and a release not signed by the build's key, are refused. */
    @Test
    void tamperedFilesAreRefused() throws Exception {
        routes.put("/pack-update/files/" + PackFixture.sha256(JAR) + ".jar", "utopia 1.0.0 RELEASE".getBytes(StandardCharsets.UTF_8));
        String out = update("screen");
        assertTrue(out.substring(out.lastIndexOf("> screen")).contains("업데이트하지 못했습니다: 파일 검증")
                && out.contains("IOException: 파일 검증 실패: utopia-1.0.0.jar"), out);

        byte[] forged = pack.release(1, "utopia-1.0.0.jar", JAR);
        forged[forged.length - 2] = '4'; // the listed size, after signing
        routes.put("/pack-update/current.pack", forged);
        out = ConsoleRun.run(dir.resolve("world"), "client bob", "join bob", "leave bob", "click 모드팩 업데이트", "tick 5", "screen");
        assertTrue(ConsoleRun.reply(out, "screen").contains("업데이트하지 못했습니다: 모드팩 서명을")
                && out.contains("IOException: 모드팩 서명을 확인할 수 없습니다."), out);
    }

    /** The helper the install starts swaps the staged release into mods once the game has exited, and keeps the receipt. */
    @Test
    void helperSwapsTheStagedReleaseAfterTheGame() throws Exception {
        Path mods = dir.resolve("mods");
        Files.writeString(mods.resolve("utopia-0.9.0.jar"), "utopia 0.9.0");
        byte[] envelope = routes.get("/pack-update/current.pack");
        PackManifest wanted = PackManifest.verify(envelope, PackRelease.publicKey());
        Map<String, String> installed = Map.of("utopia", "utopia-0.9.0.jar");
        PackInstall.Plan plan = PackInstall.plan(wanted, null, mods, installed, "utopia-0.9.0.jar");
        // The session as the update screen leaves it: the downloaded jar, then the prepared install.
        Path session = Files.createTempDirectory(Files.createDirectories(dir.resolve("utopia-update")), "pack-");
        Files.write(session.resolve(PackFixture.sha256(JAR) + ".jar"), JAR);
        PackInstall.prepare(wanted, null, mods, installed, "utopia-0.9.0.jar", session, plan);
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-version").start();
        game.waitFor();
        PackSwap.main(new String[] {Long.toString(game.pid()), "1", mods.toString(), session.toString(), PackRelease.publicKey(), "utopia-0.9.0.jar"});
        assertArrayEquals(JAR, Files.readAllBytes(mods.resolve("utopia-1.0.0.jar")));
        assertFalse(Files.exists(mods.resolve("utopia-0.9.0.jar")) || Files.exists(session));
        assertArrayEquals(envelope, Files.readAllBytes(dir.resolve("utopia-update/installed.pack")));
    }
}
