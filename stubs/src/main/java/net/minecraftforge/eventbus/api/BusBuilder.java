// Stand-in for Forge BusBuilder: only what Utopia calls.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Builds the plain event bus the stand-in uses for MinecraftForge.EVENT_BUS and each mod bus. */
public final class BusBuilder {
    public static BusBuilder builder() { return new BusBuilder(); }

    /**
     * Takes no settings: unlike Forge's BusBuilder, there is no exception handler, phase tracking
     * or shutdown option, so every bus built is the same.
     */
    public IEventBus build() { return new Bus(); }

    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call, long order) {}

    private static final class Bus implements IEventBus {
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();
        private long seq;

        @Override
        public synchronized void register(Object target) {
            boolean statics = target instanceof Class<?>;
            Class<?> cls = statics ? (Class<?>) target : target.getClass();
            int found = 0;
            for (Class<?> c = cls; c != null && c != Object.class; c = statics ? null : c.getSuperclass())
                for (Method m : c.getDeclaredMethods()) {
                    SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
                    if (s == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                    if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                        throw new IllegalArgumentException("@SubscribeEvent method needs one Event parameter: " + m);
                    m.setAccessible(true);
                    Object self = statics ? null : target;
                    add(m.getParameterTypes()[0], s.priority(), s.receiveCanceled(), e -> invoke(m, self, e));
                    found++;
                }
            if (found == 0)
                throw new IllegalArgumentException("No " + (statics ? "static" : "instance") + " @SubscribeEvent methods on " + cls.getName());
        }

        /**
         * A listener's exception goes straight to the caller of post, with checked ones wrapped in
         * RuntimeException. Forge's bus first passes it to its exception handler.
         */
        private static void invoke(Method m, Object self, Event e) {
            try {
                m.invoke(self, e);
            } catch (InvocationTargetException x) {
                Throwable t = x.getCause();
                if (t instanceof RuntimeException r) throw r;
                if (t instanceof Error err) throw err;
                throw new RuntimeException(t);
            } catch (IllegalAccessException x) {
                throw new IllegalStateException(x);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> listener) {
            add(type, priority, receiveCanceled, (Consumer<Event>) listener);
        }

        private synchronized void add(Class<?> type, EventPriority p, boolean rc, Consumer<Event> call) {
            listeners.add(new Listener(type, p, rc, call, seq++));
        }

        @Override
        public boolean post(Event event) {
            List<Listener> run = new ArrayList<>();
            for (Listener l : listeners) if (l.type().isInstance(event)) run.add(l);
            run.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
            for (Listener l : run)
                if (!event.isCanceled() || l.receiveCanceled()) l.call().accept(event);
            return event.isCanceled();
        }
    }
}
