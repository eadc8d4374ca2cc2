package kr.zallenex.mod.client.hub;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * 허브 앱들의 클라 쪽 등록부. 등록 순서를 유지한다.
 */
public final class HubApps {
    /**
     * Only read or written inside the synchronized methods below.
     */
    private static final List<HubApp> APPS = new ArrayList<>();

    private HubApps() {
    }

    /** 같은 id 가 다시 들어오면 자리를 지킨 채 교체한다. */
    public static synchronized void register(HubApp app) {
        // Replacing in place keeps the app's original position in the list order.
        for (int i = 0; i < APPS.size(); i++) {
            if (APPS.get(i).id().equals(app.id())) {
                APPS.set(i, app);
                return;
            }
        }
        APPS.add(app);
    }

    public static synchronized List<HubApp> visible(boolean isAdmin) {
        // toList returns a snapshot that callers cannot modify.
        return APPS.stream().filter(a -> !a.adminOnly() || isAdmin).toList();
    }

    public static synchronized Optional<HubApp> byId(String id) {
        return APPS.stream().filter(a -> a.id().equals(id)).findFirst();
    }
}
