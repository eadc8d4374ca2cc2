package kr.zallenex.core.update;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * 설치 직후의 첫 실행 판단.
 */
public final class FirstInstall {
    private FirstInstall() {
    }

    /**
     * 공개키가 설정되어 있고, 실행 jar가 mods 폴더에 있으며, 영수증이 아직 없을 때만 true.
     *
     * <p>mods 밖에서 실행된 경우에는 false다.
     */
    public static boolean shouldOffer(String publicKey, Path runningJar, Path modsDirectory,
                                      Path receiptPath) {
        // Any null input or a blank key means no offer.
        if (publicKey == null || publicKey.isBlank() || runningJar == null
                || modsDirectory == null || receiptPath == null) {
            return false;
        }
        // Both sides are made absolute and normalized so that relative or ".." forms compare
        // equal. Path.equals compares text only and resolves no symlinks. getParent is null for a
        // root path.
        Path runningDirectory = runningJar.toAbsolutePath().normalize().getParent();
        if (runningDirectory == null
                || !runningDirectory.equals(modsDirectory.toAbsolutePath().normalize())) {
            return false;
        }
        // With NOFOLLOW_LINKS, a symlink at the receipt path counts as present even when it is
        // dangling.
        return !Files.exists(receiptPath, LinkOption.NOFOLLOW_LINKS);
    }
}
