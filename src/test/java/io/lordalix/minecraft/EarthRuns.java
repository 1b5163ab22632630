/*
 * Runs the example host in-process, with or without its client, on a game folder whose config sets
 * the home and a view distance of 2. Its console is fed from text lines and Until steps. A proxy
 * registered on the host's SERVER_STARTED event captures the server object, and Until predicates
 * see that object through Host. Host reaches game objects only by reflection, because they live in
 * the host's class loader. onClient and onServer queue a Callable through an execute method and
 * wait up to ten seconds for its result. After the host returns, settle waits for the host's busy
 * threads, and an Until that is never reached becomes an AssertionError.
 */
package io.lordalix.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import stubs.data.DataServer;
import stubs.data.SampleData;
import stubs.host.launch.HostClassLoader;
import stubs.host.launch.Launch;

/**
 * The example host run in-process over the sample data, as the README starts it: a game folder whose Earth home is
 * {@link #LATITUDE}, {@link #LONGITUDE} (its {@code defaultHome}), with a view distance of 2, fed console lines and
 * steps that hold the console until the game has reached a state.
 */
final class EarthRuns {
    /** The sample data's place and the configured home: 14 km from Yosemite Valley, the default home. */
    static final double LATITUDE = 37.8, LONGITUDE = -119.5;

    private EarthRuns() {
    }

    /** Writes the sample data around the home into {@code folder} and serves it. */
    static DataServer serve(Path folder) throws IOException {
        SampleData.write(folder, LATITUDE, LONGITUDE, 2.5);
        return DataServer.start(folder, 0);
    }

    /** The game as a step sees it: the host's classes and its running server. */
    record Host(ClassLoader loader, Object server) {
        /** What the first player has been told so far. */
        List<String> messages() {
            try {
                // method_3760 and then method_14571 are called on the server, and the result is
                // treated as a list of players.
                Object players = call(call(server, "method_3760"), "method_14571");
                List<String> texts = new ArrayList<>();
                // Only the first player is read: the loop breaks after one player, and with no
                // players the result is empty.
                for (Object player : (List<?>) players) {
                    // messages is a public field found by name on the player's runtime class; each
                    // entry is turned into text through getString.
                    for (Object text : (List<?>) player.getClass().getField("messages").get(player)) {
                        texts.add((String) call(text, "getString"));
                    }
                    break;
                }
                return texts;
            } catch (ReflectiveOperationException failure) {
                // Wrapped unchecked so predicates can call this without declaring reflection
                // exceptions.
                throw new IllegalStateException(failure);
            }
        }

        /** Runs {@code task} on the client's thread, as the client's own code runs, and gives its result. */
        <T> T onClient(Callable<T> task) {
            try {
                // class_310 is loaded through the host's loader, since the test's own copy of that
                // class would be a different class.
                Object minecraft = loader.loadClass("net.minecraft.class_310").getMethod("method_1551").invoke(null);
                return on(minecraft, minecraft.getClass().getMethod("execute", Runnable.class), task);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }

        /** Runs {@code task} on the server's thread, where its worlds are read, and gives its result. */
        <T> T onServer(Callable<T> task) {
            try {
                return on(server, server.getClass().getMethod("execute", Runnable.class), task);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }

        /** The id of the block at a position of the server's world {@code dimension} (on the server's thread). */
        String block(String dimension, int x, int y, int z) throws ReflectiveOperationException {
            // The world key is built from class_7924.field_41223 and the dimension id; method_3847
            // on the server then gives the world for that key.
            Class<?> keys = loader.loadClass("net.minecraft.class_5321"), ids = loader.loadClass("net.minecraft.class_2960");
            Object worlds = loader.loadClass("net.minecraft.class_7924").getField("field_41223").get(null);
            Object key = keys.getMethod("method_29179", keys, ids).invoke(null, worlds,
                    ids.getMethod("method_60654", String.class).invoke(null, dimension));
            Object world = server.getClass().getMethod("method_3847", keys).invoke(server, key);
            // world is typed Object here, so this call goes to the other overload, not back to
            // this one.
            return block(world, x, y, z);
        }

        /** The id of the block a world (a game world, or a cube world) holds at a position. */
        String block(Object world, int x, int y, int z) throws ReflectiveOperationException {
            Class<?> position = loader.loadClass("net.minecraft.class_2338");
            Object at = position.getConstructor(int.class, int.class, int.class).newInstance(x, y, z);
            // Instances of class_1937 are read through method_8320; anything else is expected to
            // offer getBlockState. Both reads take one class_2338 argument.
            String read = loader.loadClass("net.minecraft.class_1937").isInstance(world) ? "method_8320" : "getBlockState";
            // Going through method() finds the method on a public declaring type; a Method taken
            // from a non-public runtime class would fail to invoke with IllegalAccessException.
            Object state = method(world, read, position).invoke(world, at);
            Object block = loader.loadClass("net.minecraft.class_2680").getMethod("method_26204").invoke(state);
            Object blocks = loader.loadClass("net.minecraft.class_7923").getField("field_41175").get(null);
            // String.valueOf gives "null" rather than throwing when no id comes back.
            return String.valueOf(blocks.getClass().getMethod("method_10221", Object.class).invoke(blocks, block));
        }

        /**
         * Hands a Runnable to execute and blocks on the future. An exception in the task, or a
         * wait longer than ten seconds, surfaces as an IllegalStateException wrapping the cause.
         */
        private static <T> T on(Object executor, java.lang.reflect.Method execute, Callable<T> task) {
            CompletableFuture<T> result = new CompletableFuture<>();
            try {
                // The cast gives the lambda a target type, which invoke's Object parameters cannot
                // supply.
                execute.invoke(executor, (Runnable) () -> {
                    try {
                        result.complete(task.call());
                    } catch (Throwable failure) {
                        result.completeExceptionally(failure);
                    }
                });
                return result.get(10, TimeUnit.SECONDS);
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    /** A step: holds the console until {@code reached} holds (polled for up to a minute), else ends the run failed. */
    record Until(String what, Predicate<Host> reached) {
    }

    /** Runs the host on {@code game} until its console ends; gives the player's messages. */
    static List<String> run(DataServer data, Path game, boolean client, Object... console) throws Exception {
        Path config = game.resolve("config/lordalix-common.toml");
        // The config and server.properties are only written for a new game folder, so a later run
        // on the same folder keeps what the first one left.
        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            Files.writeString(config, "defaultHome = \"" + LATITUDE + "," + LONGITUDE + "\"\n");
            Files.writeString(game.resolve("server.properties"), "view-distance=2\n");
        }
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // Cleared in finally, so the data base is set only during the run.
        System.setProperty("lordalix.data.base", data.base().toString());
        try {
            HostClassLoader loader = Launch.start(client);
            Console lines = new Console(loader, console);
            // The server, as a mod sees it when it starts.
            Class<?> events = loader.loadClass("net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents");
            Class<?> started = loader.loadClass(events.getName() + "$ServerStarted");
            var field = events.getField("SERVER_STARTED");
            field.getType().getMethod("register", Object.class).invoke(field.get(null), Proxy.newProxyInstance(loader,
                    new Class<?>[] {started}, (proxy, method, arguments) -> {
                        // server is volatile because the event sets it while readLine polls it.
                        if (method.getName().equals("onServerStarted")) lines.server = arguments[0];
                        return null;
                    }));
            @SuppressWarnings("unchecked")
            List<String> messages = (List<String>) loader.loadClass("stubs.host.EarthHost")
                    .getMethod("run", Path.class, boolean.class, BufferedReader.class)
                    .invoke(null, game, client, lines);
            // settle runs before the failure check, so even a failed run has its threads quiet
            // before the caller reads or deletes the game files.
            settle(loader);
            // failure holds only text, so no stack trace is carried into the AssertionError.
            if (lines.failure != null) throw new AssertionError(lines.failure + "; messages: " + messages);
            return messages;
        } finally {
            System.clearProperty("lordalix.data.base");
            Thread.currentThread().setContextClassLoader(before);
        }
    }

    /** Waits up to ten seconds for the game's own threads still at work to end, so that its files are left alone. */
    private static void settle(ClassLoader loader) throws InterruptedException {
        // The deadline is on nanoTime's monotonic clock; if threads stay busy, the wait just ends
        // without an error.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            // A thread counts as the host's when its context class loader is the host's loader.
            // Only RUNNABLE threads hold the wait up, so parked or sleeping ones never do.
            List<Thread> busy = Thread.getAllStackTraces().keySet().stream()
                    .filter(thread -> thread != Thread.currentThread() && thread.getContextClassLoader() == loader
                            && thread.getState() == Thread.State.RUNNABLE)
                    .toList();
            if (busy.isEmpty()) return;
            Thread.sleep(200);
        }
    }

    /** Calls a public method with no arguments. */
    private static Object call(Object target, String name) throws ReflectiveOperationException {
        return method(target, name).invoke(target);
    }

    /** A public method of an object, through the public class or interface that declares it. */
    static java.lang.reflect.Method method(Object target, String name, Class<?>... parameters)
            throws NoSuchMethodException {
        // Walks up from the runtime class, trying each class and its directly declared interfaces
        // and skipping the non-public ones, so the Method returned can always be invoked from
        // here.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> declaring : Stream.concat(Stream.of(type), Stream.of(type.getInterfaces())).toList()) {
                if (!java.lang.reflect.Modifier.isPublic(declaring.getModifiers())) continue;
                try {
                    return declaring.getMethod(name, parameters);
                } catch (NoSuchMethodException elsewhere) {
                    // look further up
                }
            }
        }
        // The message carries only the name, not the parameter types.
        throw new NoSuchMethodException(name);
    }

    /** The console: its lines in order, each other step taken when the host reads up to it. */
    private static final class Console extends BufferedReader {
        private final ClassLoader loader;
        private final Deque<Object> steps;
        /**
         * Null until the server has started; Until steps keep waiting while it is null.
         */
        volatile Object server;
        /**
         * Set only by fail; run reads it after the host returns.
         */
        volatile String failure;

        Console(ClassLoader loader, Object... steps) {
            super(new StringReader(""));
            this.loader = loader;
            this.steps = new ArrayDeque<>(List.of(steps));
        }

        @Override
        public String readLine() {
            // peek, not poll, so the loop ends with null only when nothing is left. Strings are
            // handed out one per call, while Until steps are consumed within the same call until
            // the next string.
            for (Object step; (step = steps.peek()) != null; ) {
                if (step instanceof String line) {
                    steps.poll();
                    return line;
                }
                // Anything that is neither a String nor an Until fails this cast with
                // ClassCastException, which leaves readLine.
                Until until = (Until) steps.poll();
                long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
                // Polled every 100 ms for up to a minute, about 600 tests. Each test builds a new
                // Host around the current server.
                while (server == null || !until.reached().test(new Host(loader, server))) {
                    // On timeout the rest of the console is dropped and stop is returned, so the
                    // host shuts down instead of reading on.
                    if (System.nanoTime() > end) return fail("never reached: " + until.what());
                    pause(100);
                }
            }
            // null tells the host the console has ended. No stop is added here, so callers end
            // their console themselves.
            return null;
        }

        private String fail(String why) {
            failure = why;
            steps.clear();
            return "stop";
        }

        private static void pause(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored; later sleeps then return at once, and the
                // one-minute deadline still ends the wait.
                Thread.currentThread().interrupt();
            }
        }
    }
}
