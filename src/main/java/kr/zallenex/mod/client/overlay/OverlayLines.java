package kr.zallenex.mod.client.overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * 정보 HUD 패널에 띄울 줄 모음. 줄마다 supplier를 등록한다.
 * supplier가 null을 돌려주면 그 줄을 건너뛴다(표시할 게 없을 때).
 */
public final class OverlayLines {
    /**
     * Only touched inside the synchronized methods.
     */
    private static final List<Supplier<Component>> LINES = new ArrayList<>();

    private OverlayLines() {}

    public static synchronized void register(Supplier<Component> line) {
        LINES.add(line);
    }

    static synchronized List<Component> current() {
        // Suppliers run while the lock is held; the returned list is an unmodifiable snapshot.
        return LINES.stream().map(Supplier::get).filter(Objects::nonNull).toList();
    }
}
