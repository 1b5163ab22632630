// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the singleton client holding its world, player, options, screen, HUD and renderers; tasks run on the host's ticks.
package net.minecraft;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.server.MinecraftServer;

public class class_310 implements Executor {
    private static class_310 instance;

    public final File field_1697;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final class_1041 window = new class_1041(854, 480, 2.0);
    public final class_757 field_1773;
    public final class_761 field_1769;
    public final class_329 field_1705;
    public class_638 field_1687;
    public class_746 field_1724;
    public class_1297 field_1719;
    public class_437 field_1755;
    private final class_276 framebuffer;
    private final class_1060 textureManager = new class_1060();
    private final class_9779 tickCounter = new class_9779.class_9781();
    private final class_776 blockRenderManager = new class_776();
    private final class_324 blockColors = new class_324();
    private final class_1092 bakedModelManager = new class_1092();
    private final class_824 blockEntityRenderDispatcher = new class_824();
    private final class_4599 bufferBuilders = new class_4599();
    private final class_3300 resourceManager = new class_3300();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread thread;
    private class_642 currentServerEntry;
    private MinecraftServer server;
    private boolean paused;
    private boolean windowFocused = true;
    private int currentFps;

    /** Makes the client and the singleton {@code method_1551} returns. */
    public class_310(File runDirectory) {
        instance = this;
        this.field_1697 = runDirectory;
        this.thread = Thread.currentThread();
        this.framebuffer = new class_6367(window.method_4489(), window.method_4506(), true);
        this.field_1773 = new class_757(this);
        this.field_1769 = new class_761(this);
        this.field_1705 = new class_329(this);
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Host: the world the client enters, through the level setter, and its player there. */
    public void joinWorld(class_638 world, class_746 player) {
        method_1481(world, class_434.class_9678.field_51489);
        this.field_1724 = player;
        this.field_1719 = player;
    }

    /** Replaces the client's level, as the join and respawn packets do. */
    public void method_1481(class_638 world, class_434.class_9678 reason) {
        // This stub only stores the world, where the game also points its renderers and other
        // parts at the new world.
        this.field_1687 = world;
    }

    /** Host: the integrated server (null for a remote one) and the server entry joined (null in single player). */
    public void setServer(MinecraftServer server, class_642 entry) {
        this.server = server;
        this.currentServerEntry = entry;
    }

    /** Host: paused, window focus and frames per second, as the window reports them. */
    public void setState(boolean paused, boolean windowFocused, int fps) {
        this.paused = paused;
        this.windowFocused = windowFocused;
        this.currentFps = fps;
    }

    /** Host: the client thread; tasks from other threads wait for {@link #runTasks}. */
    public void setThread(Thread thread) {
        this.thread = thread;
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Host: runs the queued tasks, as the client does each tick. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Closes the old screen and opens the new one at the window's scaled size. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            // A null screen stays null in this stub, where the game shows the title screen when no
            // world is loaded, or the death screen when the player is dead.
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }

    /** Leaves the world and shows the screen. */
    public void method_18096(class_437 screen, boolean transferring) {
        this.field_1687 = null;
        this.field_1724 = null;
        this.field_1719 = null;
        server = null;
        currentServerEntry = null;
        method_1507(screen);
    }

    public void method_56134(class_437 screen) {
        method_18096(screen, false);
    }

    public void method_18099() {
        method_56134(null);
    }

    public boolean method_1542() {
        return server != null;
    }

    public MinecraftServer method_1576() {
        return server;
    }

    public class_642 method_1558() {
        return currentServerEntry;
    }

    public boolean method_1493() {
        return paused;
    }

    public boolean method_1569() {
        return windowFocused;
    }

    public int method_47599() {
        return currentFps;
    }

    public class_1297 method_1560() {
        return field_1719;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_9779 method_60646() {
        return tickCounter;
    }

    public class_776 method_1541() {
        return blockRenderManager;
    }

    public class_324 method_1505() {
        return blockColors;
    }

    public class_1092 method_1554() {
        return bakedModelManager;
    }

    public class_824 method_31975() {
        return blockEntityRenderDispatcher;
    }

    public class_4599 method_22940() {
        return bufferBuilders;
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    public class_340 method_53526() {
        return field_1705.method_53531();
    }
}
