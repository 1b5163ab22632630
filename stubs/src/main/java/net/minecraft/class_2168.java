// Stand-in for Minecraft's server command source (intermediary class_2168): who runs a command (an entity or the console),
// where, with what permission level; feedback goes to the player's messages or to the console.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    private static final SimpleCommandExceptionType REQUIRES_PLAYER =
            new SimpleCommandExceptionType(class_2561.method_48321("permissions.requires.player",
                    "A player is required to run this command here"));

    private final class_1297 entity;
    private final class_243 position;
    private final class_3218 world;
    private final int level;
    private final String name;
    private final boolean silent;

    public class_2168(class_1297 entity, class_243 position, class_3218 world, int level, String name) {
        this(entity, position, world, level, name, false);
    }

    private class_2168(class_1297 entity, class_243 position, class_3218 world, int level, String name, boolean silent) {
        this.entity = entity;
        this.position = position;
        this.world = world;
        this.level = level;
        this.name = name;
        this.silent = silent;
    }

    public class_2168 method_9217() {
        return new class_2168(entity, position, world, level, name, true);
    }

    public class_243 method_9222() {
        return position;
    }

    public class_3218 method_9225() {
        return world;
    }

    public MinecraftServer method_9211() {
        return world.method_8503();
    }

    public class_3222 method_44023() {
        return entity instanceof class_3222 player ? player : null;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) return player;
        throw REQUIRES_PLAYER.create();
    }

    @Override
    public boolean method_9259(int required) {
        return level >= required;
    }

    private void send(class_2561 message) {
        if (entity instanceof class_3222 player) player.method_43496(message);
        else System.out.println("[" + name + "] " + message.getString());
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored, so operators are never told, unlike vanilla.
        if (!silent) send(feedback.get());
    }

    public void method_9213(class_2561 message) {
        if (!silent) send(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
    }
}
