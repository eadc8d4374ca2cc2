/*
 * Reads a bundled properties resource once into a static table holding the pack origin and public
 * key. It builds update URLs and the staging folder path from that table. Manifests are read
 * through read(), which passes the file bytes and the configured key to PackManifest.verify.
 * serverRevision and installedRevision both use read() and return an empty string when the key is
 * missing, the file is missing, the version differs or an IOException occurs. installedRevision
 * also requires every manifest entry to match a file in the mods folder.
 */
package kr.zallenex.mod.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Properties;

import kr.zallenex.core.update.PackManifest;
import kr.zallenex.mod.Utopia;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * 모드팩 배포 정보 — 빌드에 포함된 원점·공개키 설정과 서명된 매니페스트의 개정명을 다룹니다.
 */
public final class PackRelease {

    /** 매니페스트 경로. */
    public static final String MANIFEST_ROUTE = "/pack-update/current.pack";

    /** 빌드별 원점·공개키. */
    private static final Properties CONFIG = loadConfig();

    private PackRelease() {
    }

    /**
     * A missing resource or a read error leaves the table empty, so publicKey() returns an empty
     * string and url() throws because an empty origin has no scheme.
     */
    private static Properties loadConfig() {
        Properties config = new Properties();
        try (InputStream in = PackRelease.class.getResourceAsStream("/utopia-pack.properties")) {
            if (in != null) {
                config.load(in);
            }
        } catch (IOException e) {
            Utopia.LOG.warn("[Utopia] 모드팩 배포 설정을 읽지 못했습니다", e);
        }
        return config;
    }

    public static String publicKey() {
        return CONFIG.getProperty("publicKey", "").strip();
    }

    /** 구성된 원점에 경로를 이어 만든다. */
    public static URI url(String route) {
        URI origin = URI.create(CONFIG.getProperty("origin", ""));
        if (!("https".equals(origin.getScheme()) || "http".equals(origin.getScheme()))
                || origin.getHost() == null
                || origin.getUserInfo() != null
                || origin.getRawQuery() != null
                || origin.getRawFragment() != null
                || !(origin.getRawPath().isEmpty() || origin.getRawPath().equals("/"))) {
            // 원점은 경로·쿼리·사용자 정보 없는 http(s) 호스트여야 합니다.
            throw new IllegalStateException("Invalid pack origin");
        }
        return origin.resolve(route);
    }

    /** 업데이트 작업 폴더. */
    public static Path staging() {
        return FMLPaths.GAMEDIR.get().resolve("utopia-update");
    }

    public static PackManifest read(Path path) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            // At most one byte past the envelope cap is read, so a larger file reaches verify
            // longer than the cap without being loaded whole.
            return PackManifest.verify(in.readNBytes(PackManifest.MAX_ENVELOPE_BYTES + 1), publicKey());
        }
    }

    /**
     * 서버 게임 폴더의 서명된 매니페스트 개정명. 버전이 다르거나 읽을 수 없으면 빈 문자열입니다.
     */
    public static String serverRevision(String baseVersion) {
        return revision(FMLPaths.GAMEDIR.get().resolve("pack-update/current.pack"), baseVersion);
    }

    /**
     * 이 클라이언트에 설치된 모드팩의 개정명입니다. 설치 기록의 모든 항목이 mods 폴더의 파일과
     * 일치할 때만 돌려줍니다.
     */
    public static String installedRevision(String baseVersion) {
        Path receipt = staging().resolve("installed.pack");
        // 공개키가 없으면 배포 경로가 꺼진 빌드입니다.
        if (PackRelease.publicKey().isEmpty()
                || !Files.isRegularFile(receipt, LinkOption.NOFOLLOW_LINKS)) {
            return "";
        }
        try {
            PackManifest pack = PackRelease.read(receipt);
            if (!pack.version().equals(baseVersion)) {
                return "";
            }
            Path mods = FMLPaths.MODSDIR.get();
            // A single entry that does not match its file in the mods folder is enough to report
            // nothing installed.
            for (PackManifest.Entry entry : pack.entries()) {
                if (!PackManifest.matches(mods.resolve(entry.name()), entry)) {
                    return "";
                }
            }
            return pack.revision();
        } catch (IOException e) {
            Utopia.LOG.warn("[Utopia] 설치한 모드팩 정보를 읽지 못했습니다", e);
            return "";
        }
    }

    private static String revision(Path path, String baseVersion) {
        // 공개키가 없으면 어떤 매니페스트도 신뢰하지 않습니다.
        if (PackRelease.publicKey().isEmpty() || !Files.isRegularFile(path)) {
            return "";
        }
        try {
            PackManifest pack = PackRelease.read(path);
            return pack.version().equals(baseVersion) ? pack.revision() : "";
        } catch (IOException e) {
            Utopia.LOG.warn("[Utopia] 서명된 모드팩 정보를 읽지 못했습니다: {}", path, e);
            return "";
        }
    }
}
