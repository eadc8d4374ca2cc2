/*
 * Finds the jar file that the mod with id "utopia" was loaded from, going through Forge's ModList
 * and the mod's owning file. path returns empty when the list is not ready yet, when the mod is
 * absent, or when the path is not a regular file whose name ends in ".jar", ignoring case.
 */
package kr.zallenex.mod.update;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import net.minecraftforge.fml.ModList;

/** 지금 실행 중인 Utopia 모드 jar 파일. 개발 실행(폴더에서 실행)이면 비어 있다. */
public final class RunningJar {

    /**
     * Only static lookups are offered, so no instance is ever made.
     */
    private RunningJar() {}

    public static Optional<Path> path() {
        // Never throws: an early call (no ModList yet) or any lookup failure counts as "no jar".
        try {
            ModList mods = ModList.get();
            if (mods == null) return Optional.empty();
            return mods.getModContainerById("utopia")
                    .map(c -> c.getModInfo().getOwningFile().getFile().getFilePath())
                    .filter(p -> p.getFileName() != null
                            && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")
                            && Files.isRegularFile(p));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }
}
