/*
 * Builds thread factories whose threads are all daemons with a given name and priority; numbered
 * appends a counter that increments for each thread.
 */
package io.lordalix.geography.globe;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factories for the pools of Earth Platform. Every thread is a daemon, so no pool keeps the
 * JVM alive, and carries a name that tells in a thread dump what it works on.
 */
public final class NamedThreads {

    private NamedThreads() {}

    /** Daemon threads all named {@code name}, at normal priority. */
    public static ThreadFactory daemon(String name) {
        return daemon(name, Thread.NORM_PRIORITY);
    }

    /** Daemon threads all named {@code name}, at {@code priority}. */
    public static ThreadFactory daemon(String name, int priority) {
        return runnable -> thread(runnable, name, priority);
    }

    /** Daemon threads named "name 1", "name 2" ..., at {@code priority}. */
    public static ThreadFactory numbered(String name, int priority) {
        return numbered(name, new AtomicInteger(), priority);
    }

    /**
     * Daemon threads named "name 1", "name 2" ..., numbered from {@code counter}, so that pools
     * that share a counter never repeat a name.
     */
    public static ThreadFactory numbered(String name, AtomicInteger counter, int priority) {
        // incrementAndGet runs before the name is formed, so the first thread is "name 1".
        return runnable -> thread(runnable, name + " " + counter.incrementAndGet(), priority);
    }

    private static Thread thread(Runnable runnable, String name, int priority) {
        Thread thread = new Thread(runnable, name);
        // Daemon status and priority are set before the thread is returned and started.
        thread.setDaemon(true);
        thread.setPriority(priority);
        return thread;
    }
}
