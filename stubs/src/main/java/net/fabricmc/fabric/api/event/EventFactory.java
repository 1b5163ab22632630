// Stand-in for Fabric API's event factory (not served by any registry): makes events whose listeners live in an array.
package net.fabricmc.fabric.api.event;

import net.minecraft.class_2960;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Makes {@link Event}s. */
public final class EventFactory {
    private EventFactory() {
    }

    /** An event whose invoker {@code invokerFactory} builds from the listeners in order. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBacked<>(type, invokerFactory);
    }

    /** Like {@link #createArrayBacked(Class, Function)}, with {@code emptyInvoker} while there is no listener. */
    public static <T> Event<T> createArrayBacked(Class<T> type, T emptyInvoker, Function<T[], T> invokerFactory) {
        return new ArrayBacked<>(type, listeners -> listeners.length == 0 ? emptyInvoker : invokerFactory.apply(listeners));
    }

    /** Listeners by phase; phases sorted so that every ordering added holds where it can. */
    private static final class ArrayBacked<T> extends Event<T> {
        private final Class<? super T> type;
        private final Function<T[], T> invokerFactory;
        private final Map<class_2960, List<T>> phases = new LinkedHashMap<>();
        private final Map<class_2960, Set<class_2960>> before = new LinkedHashMap<>();

        ArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
            this.type = type;
            this.invokerFactory = invokerFactory;
            phases.put(DEFAULT_PHASE, new ArrayList<>());
            rebuild();
        }

        @Override
        public void register(T listener) {
            register(DEFAULT_PHASE, listener);
        }

        @Override
        public synchronized void register(class_2960 phase, T listener) {
            if (phase == null || listener == null) {
                throw new NullPointerException("Tried to register a null phase or listener");
            }
            phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
            rebuild();
        }

        @Override
        public synchronized void addPhaseOrdering(class_2960 firstPhase, class_2960 secondPhase) {
            if (firstPhase.equals(secondPhase)) {
                throw new IllegalArgumentException("Tried to add a phase that depends on itself.");
            }
            phases.computeIfAbsent(firstPhase, p -> new ArrayList<>());
            phases.computeIfAbsent(secondPhase, p -> new ArrayList<>());
            before.computeIfAbsent(secondPhase, p -> new LinkedHashSet<>()).add(firstPhase);
            rebuild();
        }

        /** Orders the phases (earliest-created first among those free to go) and rebuilds the invoker. */
        private void rebuild() {
            List<class_2960> order = new ArrayList<>();
            Set<class_2960> left = new LinkedHashSet<>(phases.keySet());
            while (!left.isEmpty()) {
                class_2960 next = null;
                for (class_2960 phase : left) {
                    boolean ready = true;
                    for (class_2960 earlier : before.getOrDefault(phase, Set.of())) {
                        if (left.contains(earlier)) {
                            ready = false;
                            break;
                        }
                    }
                    if (ready) {
                        next = phase;
                        break;
                    }
                }
                // A cycle: the earliest-created phase left goes next.
                if (next == null) {
                    next = left.iterator().next();
                }
                left.remove(next);
                order.add(next);
            }
            List<T> listeners = new ArrayList<>();
            for (class_2960 phase : order) {
                listeners.addAll(phases.get(phase));
            }
            @SuppressWarnings("unchecked")
            T[] array = (T[]) Array.newInstance(type, listeners.size());
            invoker = invokerFactory.apply(listeners.toArray(array));
        }
    }
}
