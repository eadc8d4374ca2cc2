// Stand-in for Chunky EventBus: only what Utopia calls.
package org.popcraft.chunky.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Delivers each event to the subscribers of its class. */
public final class EventBus {
    private record Sub(Class<?> type, Consumer<Object> handler) {}

    private final List<Sub> subs = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void subscribe(Class<T> type, Consumer<T> handler) { subs.add(new Sub(type, (Consumer<Object>) handler)); }

    public void call(Object event) {
        for (Sub s : subs) if (s.type().isInstance(event)) s.handler().accept(event);
    }
}
