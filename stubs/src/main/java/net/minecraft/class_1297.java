// Stand-in for Minecraft's entity (intermediary class_1297): a position, rotation, velocity, world, UUID, tags and vehicle.
package net.minecraft;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.MinecraftServer;

public abstract class class_1297 {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final class_1299<?> type;
    private final int id = IDS.incrementAndGet();
    protected UUID field_6021 = UUID.randomUUID();
    private class_1937 world;
    private double x;
    private double y;
    private double z;
    public double field_6014;
    public double field_6036;
    public double field_5969;
    private float yaw;
    private float pitch;
    private class_243 velocity = class_243.field_1353;
    private boolean onGround;
    /** Whether the last move hit a wall (the stand-in's moves hit none). */
    public boolean field_5976;
    public int field_6012;
    private boolean removed;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new CopyOnWriteArrayList<>();
    private final Set<String> commandTags = new HashSet<>();

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    public int method_5628() {
        return id;
    }

    public UUID method_5667() {
        return field_6021;
    }

    public class_1937 method_37908() {
        return world;
    }

    /** Moves the entity into another world (what a dimension change does). */
    public void setWorld(class_1937 world) {
        this.world = world;
    }

    public MinecraftServer method_5682() {
        return world == null ? null : world.method_8503();
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public int method_31477() {
        return class_3532.method_15357(x);
    }

    public int method_31478() {
        return class_3532.method_15357(y);
    }

    public int method_31479() {
        return class_3532.method_15357(z);
    }

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    public class_2338 method_24515() {
        return new class_2338(method_31477(), method_31478(), method_31479());
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** Moves to a position and facing as a network packet asks (vanilla also wraps the angles). */
    public void method_5641(double x, double y, double z, float yaw, float pitch) {
        method_5808(x, y, z, yaw, pitch);
    }

    /** The box the entity fills: its height high and, in the stand-in, as wide. */
    public final class_238 method_5829() {
        double half = method_17682() / 2.0;
        return new class_238(x - half, y, z - half, x + half, y + method_17682(), z + half);
    }

    /** Makes the last-tick position the current one. */
    public void method_38785() {
        field_6014 = x;
        field_6036 = y;
        field_5969 = z;
    }

    /** Client additions: the eyes, and the view between the last tick and this one. */
    public class_243 method_33571() {
        // The eyes sit at 0.85 of the height here, which is 1.53 for the fixed 1.8; vanilla uses
        // the entity's own standing eye height.
        return new class_243(x, y + method_17682() * 0.85, z);
    }

    public class_243 method_5836(float tickDelta) {
        return new class_243(field_6014 + (x - field_6014) * tickDelta,
                field_6036 + (y - field_6036) * tickDelta + method_17682() * 0.85,
                field_5969 + (z - field_5969) * tickDelta);
    }

    public float method_5705(float tickDelta) {
        // tickDelta is ignored here; vanilla interpolates from the last tick's yaw.
        return yaw;
    }

    public float method_5695(float tickDelta) {
        // tickDelta is ignored here; vanilla interpolates the pitch.
        return pitch;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    /** Moves by the given amount: no block collisions in the stand-in. */
    public void method_5784(class_1313 type, class_243 movement) {
        method_5814(x + movement.field_1352, y + movement.field_1351, z + movement.field_1350);
        field_5976 = false;
    }

    /** The unit vector the entity looks along, from its pitch and yaw. */
    public final class_243 method_5720() {
        float pitch = this.pitch * ((float) Math.PI / 180F);
        float yaw = -this.yaw * ((float) Math.PI / 180F);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch);
        float sinPitch = (float) Math.sin(pitch);
        return new class_243(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    /** One game tick of the entity itself: the stand-in keeps the last position. */
    public void method_5773() {
        method_38785();
    }

    /** Whether this side runs the entity's movement: the server does. */
    public boolean method_5787() {
        return world != null && !world.field_9236;
    }

    /** Whether the entity keeps ticking wherever it is (players do). */
    public boolean method_31747() {
        return false;
    }

    /** Removes the entity once it falls 64 blocks below the world. */
    public void method_31473() {
        if (world != null && y < world.method_31607() - 64) {
            method_5825();
        }
    }

    /** What falling out of the world does: removes the entity. */
    protected void method_5825() {
        method_31472();
    }

    /** Whether to draw the entity at this squared distance: within 64 times its size. */
    public boolean method_5640(double distanceSq) {
        // The height stands in for the size here; vanilla uses the box's average side length and
        // also scales it by a render-distance multiplier.
        double size = method_17682() * 64.0;
        return distanceSq < size * size;
    }

    /** Plays a sound at the entity: nothing to hear in the stand-in. */
    public void method_5783(class_3414 sound, float volume, float pitch) {
    }

    /** Hurts the entity: a plain entity takes no damage. */
    public boolean method_5643(class_1282 source, float amount) {
        return false;
    }

    public class_8109 method_48923() {
        return world.method_48963();
    }

    public boolean method_24828() {
        return onGround;
    }

    public void method_24830(boolean onGround) {
        this.onGround = onGround;
    }

    public float method_17682() {
        // Every entity is 1.8 high here; vanilla takes the height from the entity's dimensions.
        return 1.8F;
    }

    public boolean method_31481() {
        return removed;
    }

    public void method_31472() {
        removed = true;
    }

    /** Whether the eyes are under water: the block at the eyes holds water. */
    public boolean method_5869() {
        return world != null && world.method_8320(class_2338.method_49637(x, y + method_17682() * 0.85, z))
                .method_26227().method_15767(class_3486.field_15517);
    }

    public class_1297 method_5854() {
        return vehicle;
    }

    public void startRiding(class_1297 vehicle) {
        if (this.vehicle != null) this.vehicle.passengers.remove(this);
        this.vehicle = vehicle;
        if (vehicle != null && !vehicle.passengers.contains(this)) vehicle.passengers.add(this);
    }

    public List<class_1297> method_5736() {
        return List.copyOf(passengers);
    }

    public class_1297 method_5668() {
        class_1297 root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    /** The passenger steering this entity: none in the stand-in. */
    public class_1309 method_5642() {
        return null;
    }

    public Set<String> method_5752() {
        return commandTags;
    }

    public boolean method_5780(String tag) {
        return commandTags.size() < 1024 && commandTags.add(tag);
    }

    public boolean method_5738(String tag) {
        return commandTags.remove(tag);
    }

    public String method_5820() {
        return type.toString();
    }

    public class_268 method_5781() {
        return world == null ? null : world.teams().teamOf(method_5820());
    }

    public boolean method_5687(int level) {
        return false;
    }

    public class_2168 method_5671() {
        return new class_2168(this, method_19538(), world instanceof class_3218 s ? s : null, method_5687(4) ? 4 : 0,
                method_5820());
    }

    /** Moves to the target's world and spot; gives the entity there. */
    public class_1297 method_5731(class_5454 target) {
        // This entity is returned even when the world changes; vanilla makes a copy in the new
        // world and removes this one.
        this.world = target.comp_2820();
        class_243 pos = target.comp_2821();
        method_5808(pos.field_1352, pos.field_1351, pos.field_1350, target.comp_2823(), target.comp_2824());
        method_18799(target.comp_2822());
        method_38785();
        return this;
    }

    /** Writes id, position and tags; false when the entity is not saved (removed). */
    public boolean method_5786(class_2487 tag) {
        if (removed) return false;
        tag.method_10582("id", class_1299.id(type).toString());
        class_2499 pos = new class_2499();
        pos.add(class_2489.method_23241(x));
        pos.add(class_2489.method_23241(y));
        pos.add(class_2489.method_23241(z));
        tag.method_10566("Pos", pos);
        tag.method_25927("UUID", field_6021);
        class_2499 tags = new class_2499();
        for (String t : commandTags) tags.add(class_2519.method_23256(t));
        tag.method_10566("Tags", tags);
        return true;
    }

    /** Reads what method_5786 wrote. */
    public void method_5651(class_2487 tag) {
        class_2499 pos = tag.method_10554("Pos", 6);
        if (pos.size() == 3) method_5814(pos.method_10611(0), pos.method_10611(1), pos.method_10611(2));
        if (tag.method_25928("UUID")) field_6021 = tag.method_25926("UUID");
        commandTags.clear();
        for (class_2520 t : tag.method_10554("Tags", 8)) commandTags.add(t.method_10714());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + method_5820() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
