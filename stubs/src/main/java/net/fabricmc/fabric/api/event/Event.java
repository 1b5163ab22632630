// Stand-in for Fabric API's event base (not served by any registry): keeps listeners in phases and hands out one invoker.
package net.fabricmc.fabric.api.event;

import net.minecraft.class_2960;

/**
 * An event: listeners register, the host fires {@link #invoker()}. Listeners run phase by phase,
 * the phases ordered by {@link #addPhaseOrdering}; within a phase in registration order.
 */
public abstract class Event<T> {
    /** The phase {@link #register(Object)} uses. */
    public static final class_2960 DEFAULT_PHASE = class_2960.method_60655("fabric", "default");

    /** Calls every listener; rebuilt whenever one is added. */
    protected volatile T invoker;

    /** What fires the event: calling it calls every listener in order. */
    public final T invoker() {
        return invoker;
    }

    /** Adds a listener to the default phase. */
    public abstract void register(T listener);

    /** Adds a listener to {@code phase}. */
    public abstract void register(class_2960 phase, T listener);

    /** Makes the listeners of {@code firstPhase} run before those of {@code secondPhase}. */
    public abstract void addPhaseOrdering(class_2960 firstPhase, class_2960 secondPhase);
}
