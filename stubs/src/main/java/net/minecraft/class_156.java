// Stand-in for Minecraft's shared helpers (intermediary class_156): worker executors, clocks and the operating system's opener.
package net.minecraft;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class class_156 {
    private static final AtomicInteger WORKERS = new AtomicInteger();
    /**
     * A fixed thread pool here, while Minecraft's main worker is a ForkJoinPool, so work stealing
     * and fork-join task behaviour differ.
     */
    private static final ExecutorService MAIN = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 255)), r -> {
                Thread t = new Thread(r, "Worker-Main-" + WORKERS.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IO-Worker-" + WORKERS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private class_156() {
    }

    public static ExecutorService method_27958() {
        return MAIN;
    }

    public static ExecutorService method_18349() {
        return IO;
    }

    /** Shuts the worker executors down as the game exits, waiting up to three seconds for their tasks. */
    public static void method_18350() {
        for (ExecutorService executor : new ExecutorService[] {MAIN, IO}) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(3, java.util.concurrent.TimeUnit.SECONDS)) executor.shutdownNow();
            } catch (InterruptedException interrupted) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    public static long method_648() {
        return System.nanoTime();
    }

    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * Always the single constant; Minecraft detects the host operating system.
     */
    public static class_158 method_668() {
        return class_158.field_1133;
    }

    // the operating system (Util.OperatingSystem)
    public enum class_158 {
        field_1133;

        /** Opens a link: with no desktop here, the link is printed. */
        public void method_673(URI uri) {
            System.out.println("[open] " + uri);
        }
    }
}
