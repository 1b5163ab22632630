// Stand-in for Minecraft's server player (intermediary class_3222): a player in a server world who can be teleported, keeps
// every message sent to it, titles included (and prints it), and has a game mode, permission level, spawn point and advancements.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995;
    public final class_3225 field_13974 = new class_3225();
    public class_3244 field_13987;
    private final class_2985 advancements = new class_2985(this);
    private int permissionLevel;
    private class_2338 spawnPoint;
    /** Every message the player got, in order. */
    public final List<class_2561> messages = new CopyOnWriteArrayList<>();
    private BiConsumer<class_2724, class_243> teleports = (respawn, position) -> { };

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.field_13995 = server;
        this.field_13987 = new class_3244(this);
        field_13974.method_14257().method_8382(method_31549());
    }

    public class_3218 method_51469() {
        return (class_3218) method_37908();
    }

    @Override
    public MinecraftServer method_5682() {
        return field_13995;
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    @Override
    public boolean method_5687(int level) {
        return permissionLevel >= level;
    }

    @Override
    public boolean method_7325() {
        return field_13974.method_14257() == class_1934.field_9219;
    }

    @Override
    public boolean method_7337() {
        return field_13974.method_14257() == class_1934.field_9220;
    }

    public class_2985 method_14236() {
        return advancements;
    }

    public class_2338 method_26280() {
        return spawnPoint;
    }

    public void setSpawnPoint(class_2338 spawnPoint) {
        this.spawnPoint = spawnPoint;
    }

    /**
     * Where a player respawns at a spawn block there: on top of it when the spot above is free (vanilla also handles
     * beds and respawn anchors by their shape). Without a spawn block, only a forced spawn point is used.
     */
    static Optional<class_9773> method_60588(class_3218 world, class_2338 pos, float angle, boolean forced,
            boolean keepInventory) {
        class_2680 state = world.method_8320(pos);
        if (!forced && state.method_26215()) {
            return Optional.empty();
        }
        if (world.method_8320(pos.method_10084()).method_51367()) {
            return Optional.empty();
        }
        return Optional.of(new class_9773(new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.1,
                pos.method_10260() + 0.5), angle));
    }

    public void method_43496(class_2561 message) {
        messages.add(message);
        System.out.println("[to " + method_5820() + "] " + message.getString());
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        messages.add(message);
        System.out.println("[to " + method_5820() + (overlay ? " (action bar)" : "") + "] " + message.getString());
    }

    /** Moves the player to a spot in a world (changing world when it differs). */
    public void method_14251(class_3218 world, double x, double y, double z, float yaw, float pitch) {
        class_3218 from = method_51469();
        if (from != world) {
            if (from != null) from.players().remove(this);
            setWorld(world);
            if (!world.players().contains(this)) world.players().add(this);
        }
        method_5808(x, y, z, yaw, pitch);
        method_38785();
        teleports.accept(from != world ? new class_2724(world.method_27983()) : null, new class_243(x, y, z));
    }

    /**
     * Host: where a teleport's packets go, as the connection sends them: the respawn packet when the world changed
     * (else null), then the new position.
     */
    public void setTeleportSink(BiConsumer<class_2724, class_243> sink) {
        teleports = sink;
    }

    @Override
    public class_1297 method_5731(class_5454 target) {
        method_14251(target.comp_2820(), target.comp_2821().field_1352, target.comp_2821().field_1351,
                target.comp_2821().field_1350, target.comp_2823(), target.comp_2824());
        method_18799(target.comp_2822());
        target.comp_2864().onTransition(this);
        return this;
    }

    // a respawn spot and facing (ServerPlayer.RespawnPosAngle)
    public record class_9773(class_243 comp_2811, float comp_2812) {
    }
}
