package io.lordalix.geography.globe;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Lets a caller report whenever the current thread is blocked waiting for downloaded data.
 * Watchers are thread-local and reference counted, so a wait split across nested calls on the
 * same thread still yields a single balanced true/false. Every wait uses a fast path that
 * avoids toggling when the future is already complete, so an all-cached pass never touches
 * the watcher at all.
 */
public final class DataWaits {
    /** Receives waiting/not-waiting transitions for the registering thread. */
    public interface Listener { void waiting(boolean waiting); }
    private static final class Watch {
        final Listener listener; int depth;
        Watch(Listener listener) { this.listener = listener; }
    }
    private static final ThreadLocal<Watch> WATCH = new ThreadLocal<>();
    private DataWaits() {}
    /** Watch (or with null, stop watching) the current thread. */
    public static void watch(Listener listener) {
        // Replacing a watch resets depth to zero. A wait already in progress then ends without
        // reporting false to the new listener.
        WATCH.set(listener == null ? null : new Watch(listener));
    }
    static void before() {
        Watch watch = WATCH.get();
        // Only the outermost wait on the thread reports true.
        if (watch != null && watch.depth++ == 0) watch.listener.waiting(true);
    }
    static void after() {
        Watch watch = WATCH.get();
        // The depth check keeps an after() without a matching before(), such as after watch()
        // replaced the watch mid-wait, from going negative or reporting false.
        if (watch != null && watch.depth > 0 && --watch.depth == 0) watch.listener.waiting(false);
    }

    static <T> T get(Future<T> future)
            throws InterruptedException, ExecutionException {
        if (future.isDone()) return future.get();
        before();
        try { return future.get(); } finally { after(); }
    }

    static <T> T get(Future<T> future, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException,
            TimeoutException {
        if (future.isDone()) return future.get();
        before();
        try { return future.get(timeout, unit); } finally { after(); }
    }

    static <T> T join(CompletableFuture<T> future) {
        if (future.isDone()) return future.join();
        before();
        try { return future.join(); } finally { after(); }
    }
}
