// Stand-in for Minecraft's server (MinecraftServer): a world folder, its worlds by key, the player list, commands,
// registries, game rules and saved properties; tasks handed to execute run on the server thread at the next tick.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_243;
import net.minecraft.class_2989;
import net.minecraft.class_2995;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_3485;
import net.minecraft.class_5218;
import net.minecraft.class_5219;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_5819;

public class MinecraftServer implements Executor {
    private final Path worldFolder;
    private final class_5219 saveProperties;
    private final class_5455 registries;
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 players = new class_3324();
    private final class_2170 commands = new class_2170();
    private final class_2995 scoreboard = new class_2995();
    private final class_2989 advancements = new class_2989();
    private final class_3485 templates = new class_3485();
    private final class_5819 random = class_5819.method_43047();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;
    private volatile boolean running;
    private int ticks;
    private long tickStart;
    private long averageTickNanos;
    private String motd = "A Minecraft Server";
    private final GameProfile host;

    public MinecraftServer(Path worldFolder, class_5219 saveProperties, class_5455 registries, GameProfile host) {
        this.worldFolder = worldFolder;
        this.saveProperties = saveProperties;
        this.registries = registries;
        this.host = host;
    }

    /** Adds a world (the host does this for each dimension it loads). */
    public void addWorld(class_3218 world) {
        worlds.put(world.method_27983(), world);
    }

    /** Marks the calling thread as the server thread and the server as running (or stopped). */
    public void setRunning(boolean running) {
        this.thread = Thread.currentThread();
        this.running = running;
    }

    /** Starts one tick: counts it and runs the tasks handed to execute. */
    public void beginTick() {
        tickStart = System.nanoTime();
        ticks++;
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Ends one tick: keeps the average tick length. */
    public void endTick() {
        long took = System.nanoTime() - tickStart;
        averageTickNanos = averageTickNanos == 0 ? took : (averageTickNanos * 99 + took) / 100;
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public Path method_27050(class_5218 path) {
        return worldFolder.resolve(path.method_27423()).normalize();
    }

    public class_5219 method_27728() {
        return saveProperties;
    }

    public class_5455.Simple registriesForHost() {
        return (class_5455.Simple) registries;
    }

    public class_5455 method_30611() {
        return registries;
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    public class_3218 method_30002() {
        return worlds.get(class_1937.field_25179);
    }

    public Iterable<class_3218> method_3738() {
        return worlds.values();
    }

    public Collection<class_3218> worlds() {
        return worlds.values();
    }

    public class_3324 method_3760() {
        return players;
    }

    public class_2170 method_3734() {
        return commands;
    }

    public class_2995 method_3845() {
        return scoreboard;
    }

    public class_2989 method_3851() {
        return advancements;
    }

    public class_3485 method_27727() {
        return templates;
    }

    public class_5819 method_8409() {
        return random;
    }

    /** The console's command source: full permissions, at the overworld's origin. */
    public class_2168 method_3739() {
        // This source sits at the origin, while the game's console source sits at the overworld
        // spawn.
        return new class_2168(null, class_243.field_1353, method_30002(), 4, "Server");
    }

    /** Whether this is a dedicated server: one that no player hosts (an integrated server has its host). */
    public boolean method_3816() {
        return host == null;
    }

    public int method_3780() {
        return ticks;
    }

    /** When the current tick started (nanoTime). */
    public long method_3826() {
        return tickStart;
    }

    public long method_54834() {
        return averageTickNanos;
    }

    public String method_3818() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public int method_3829(class_3218 world) {
        return world.method_8450().method_8356(net.minecraft.class_1928.field_19403);
    }

    /** Whether the profile is the one hosting the game: the player whose client runs beside an integrated server. */
    public boolean method_19466(GameProfile profile) {
        return host != null && host.getId().equals(profile.getId());
    }

}
