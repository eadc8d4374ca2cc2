// Stand-in for JourneyMap ClientAPI: only what Utopia calls.
package journeymap.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.display.Displayable;
import journeymap.api.v2.common.JourneyMapPlugin;

/**
 * JourneyMap's side of the API: builds each {@code @JourneyMapPlugin} client plugin, initializes it
 * with this API, and keeps the markers it shows, per mod.
 */
public final class ClientAPI implements IClientAPI {
    public static final ClientAPI INSTANCE = new ClientAPI();

    private final Map<String, List<Displayable>> shown = new ConcurrentHashMap<>();

    private ClientAPI() {}

    /** Loads the client plugins among the given classes (the launcher passes the mod's classes). */
    public static void loadPlugins(Iterable<Class<?>> classes) throws ReflectiveOperationException {
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(JourneyMapPlugin.class) && IClientPlugin.class.isAssignableFrom(c)) {
                ((IClientPlugin) c.getDeclaredConstructor().newInstance()).initialize(INSTANCE);
            }
        }
    }

    @Override
    public void show(Displayable displayable) {
        if (displayable == null || displayable.getModId() == null) throw new IllegalArgumentException("no mod id");
        // Each call appends, so showing the same marker twice lists it twice, whereas JourneyMap
        // replaces an already shown display of the same type and id.
        shown.computeIfAbsent(displayable.getModId(), k -> new CopyOnWriteArrayList<>()).add(displayable);
    }

    @Override
    public void removeAll(String modId) {
        shown.remove(modId);
    }

    /** Everything on the map now, for the launcher to print. */
    public List<Displayable> markers() {
        List<Displayable> all = new ArrayList<>();
        shown.values().forEach(all::addAll);
        return all;
    }
}
