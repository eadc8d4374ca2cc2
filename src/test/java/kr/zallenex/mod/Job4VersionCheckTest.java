/*
 * Runs the world twice against a built and signed release. The temp dir serves as the game folder
 * for both server and client. In the first run only the server side holds the release, so alice's
 * login is refused and the update screen opens. Before the second run the client's receipt and the
 * listed jar are written, and the same login registers alice as a user.
 */
package kr.zallenex.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 4: a client without the modpack release the server runs is turned away at login with an offer that opens the
 * update screen; once it has installed that release, it is let in.
 */
class Job4VersionCheckTest {
    @TempDir
    Path dir;

    @Test
    void onlyClientsWithTheServersReleaseGetIn() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("release"));
        // modJar writes the jar and also returns its bytes, so the same content can be copied into
        // mods later.
        byte[] jar = PackFixture.modJar(folder.resolve("utopia-1.0.0.jar"));
        // The fixture stays open across both runs, and try-with-resources closes it at the end.
        try (PackFixture pack = new PackFixture(folder, dir.resolve("release-site"))) {
            byte[] release = pack.manifest();
            // The server's game folder holds the signed release it runs (server and client share the folder here).
            Files.createDirectories(dir.resolve("pack-update"));
            Files.write(dir.resolve("pack-update/current.pack"), release);
            String out = ConsoleRun.run(dir.resolve("world"), "client alice", "join alice", "tick 2");
            assertTrue(out.contains("업데이트 필요: 클라이언트 1.0.0 / 서버 1.0.0 / 모드팩 차이 true"), out);
            assertTrue(out.contains("[alice] disconnect: Utopia 모드팩 업데이트가 필요합니다. 시작 화면에서 모드팩 업데이트를 확인해 주세요."), out);
            assertTrue(out.contains("[client] screen: UpdateScreen \"모드팩 업데이트\""), out);

            // The client installs that release: its receipt and the jar it lists in mods.
            Files.createDirectories(dir.resolve("utopia-update"));
            Files.write(dir.resolve("utopia-update/installed.pack"), release);
            // The jar goes into mods under the same file name the release was built from.
            Files.write(Files.createDirectories(dir.resolve("mods")).resolve("utopia-1.0.0.jar"), jar);
            out = ConsoleRun.run(dir.resolve("world"), "client alice", "join alice");
            // The second run must not print the update-needed line at all, not even as a warning.
            assertTrue(out.contains("플레이어 등록: alice (USER)") && !out.contains("업데이트 필요"), out);
        }
    }
}
