// Stand-in for Minecraft's server play network handler (intermediary class_3244): keeps and prints what is sent to the player,
// moves the player and its vehicle by their move packets (putting them back when they move too fast) and kicks it for floating too long.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3244 extends class_8609 {
    public class_3222 field_14140;
    public final List<class_2596<?>> sent = new CopyOnWriteArrayList<>();
    /** Why the player was disconnected, once it was. */
    public class_2561 disconnected;
    private int field_14118;
    private double field_14130;
    private double field_14146;
    private double field_14128;
    private double field_14145;
    private double field_14126;
    private double field_14144;
    private int field_14117;
    private int field_14135;
    private boolean field_14131;
    private int field_14138;
    /** The vehicle the player steered at the tick's start, with its first and last good positions since. */
    private class_1297 field_14147;
    private double field_14143;
    private double field_14124;
    private double field_14142;
    private double field_14122;
    private double field_14141;
    private double field_14120;

    public class_3244(class_3222 player) {
        super(player.field_13995, player.method_7334());
        this.field_14140 = player;
    }

    public void method_14364(class_2596<?> packet) {
        sent.add(packet);
        String shown = packet instanceof Shown s ? s.shown() : null;
        if (shown != null) {
            field_14140.messages.add(class_2561.method_43470(shown));
            System.out.println("[to " + field_14140.method_5820() + "] " + shown);
        }
    }

    /** One tick: the player's position becomes the first good one, and a player floating too long is kicked. */
    public void method_18784() {
        field_14130 = field_14140.method_23317();
        field_14146 = field_14140.method_23318();
        field_14128 = field_14140.method_23321();
        field_14118++;
        field_14135 = field_14117;
        field_14147 = field_14140.method_5668();
        if (field_14147 != field_14140 && field_14147.method_5642() == field_14140) {
            field_14143 = field_14122 = field_14147.method_23317();
            field_14124 = field_14141 = field_14147.method_23318();
            field_14142 = field_14120 = field_14147.method_23321();
        } else {
            field_14147 = null;
        }
        // The kicked player is only marked and reported here and stays in the world. Minecraft
        // disconnects it, and it also spares sleeping or dead players.
        if (field_14131 && field_14140.method_5854() == null) {
            if (++field_14138 > 80) {
                disconnected = class_2561.method_43471("multiplayer.disconnect.flying");
                System.out.println("[host] " + field_14140.method_5820() + " was kicked for floating too long!");
            }
        } else {
            field_14131 = false;
            field_14138 = 0;
        }
    }

    /** Moves the player as the packet says, unless it moved more than its speed allows since the tick began. */
    public void method_12063(class_2828 packet) {
        class_3222 player = field_14140;
        double x = packet.method_12269(player.method_23317());
        double y = packet.method_12268(player.method_23318());
        double z = packet.method_12274(player.method_23321());
        float yaw = packet.method_12271(player.method_36454());
        float pitch = packet.method_12270(player.method_36455());
        double fromY = player.method_23318();
        double dx = x - field_14130;
        double dy = y - field_14146;
        double dz = z - field_14128;
        double speed = player.method_18798().method_1027();
        double moved = dx * dx + dy * dy + dz * dz;
        field_14117++;
        int packets = field_14117 - field_14135;
        if (packets > 5) {
            packets = 1;
        }
        float allowed = player.method_6128() ? 300.0F : 100.0F;
        if (moved - speed > allowed * packets) {
            System.out.println("[host] " + player.method_5820() + " moved too quickly! " + dx + "," + dy + "," + dz);
            // Only the server-side position is put back here. Minecraft also sends the client a
            // teleport, so the client moves back too.
            player.method_5808(field_14145, field_14126, field_14144, player.method_36454(), player.method_36455());
            return;
        }
        player.method_5808(x, y, z, yaw, pitch);
        // Minecraft also treats players allowed to fly (by ability or server setting) or under
        // levitation as not floating. Here only spectators and fall-flying players are spared.
        field_14131 = y - fromY >= -0.03125 && !player.method_7325() && !player.method_6128() && method_29780(player);
        player.method_24830(packet.method_12273());
        field_14145 = x;
        field_14126 = y;
        field_14144 = z;
    }

    /**
     * Moves the vehicle the player steers as the packet says, unless it moved more than its speed allows since the
     * tick began, or (from a free spot) moved elsewhere than asked or into a block: then it is put back (vanilla also
     * tells the client, and keeps count of floating vehicles).
     */
    public void method_12078(class_2833 packet) {
        class_1297 entity = field_14140.method_5668();
        if (entity != field_14140 && entity.method_5642() == field_14140 && entity == field_14147) {
            class_3218 level = field_14140.method_51469();
            double fromX = entity.method_23317();
            double fromY = entity.method_23318();
            double fromZ = entity.method_23321();
            double x = packet.method_12279();
            double y = packet.method_12280();
            double z = packet.method_12276();
            float yaw = class_3532.method_15393(packet.method_12281());
            float pitch = class_3532.method_15393(packet.method_12277());
            double dx = x - field_14143;
            double dy = y - field_14124;
            double dz = z - field_14142;
            double speed = entity.method_18798().method_1027();
            double moved = dx * dx + dy * dy + dz * dz;
            if (moved - speed > 100.0 && !method_52402()) {
                System.out.println("[host] " + entity.method_5820() + " (vehicle of " + field_14140.method_5820()
                        + ") moved too quickly! " + dx + "," + dy + "," + dz);
                return;
            }
            boolean free = level.method_8587(entity, entity.method_5829().method_1011(0.0625));
            dx = x - field_14122;
            dy = y - field_14141 - 1.0E-6;
            dz = z - field_14120;
            entity.method_5784(class_1313.field_6305, new class_243(dx, dy, dz));
            dx = x - entity.method_23317();
            dy = y - entity.method_23318();
            if (dy > -0.5 || dy < 0.5) {
                dy = 0.0;
            }
            dz = z - entity.method_23321();
            moved = dx * dx + dy * dy + dz * dz;
            boolean wrongly = false;
            if (moved > 0.0625) {
                wrongly = true;
                System.out.println("[host] " + entity.method_5820() + " (vehicle of " + field_14140.method_5820()
                        + ") moved wrongly! " + Math.sqrt(moved));
            }
            entity.method_5641(x, y, z, yaw, pitch);
            boolean freeAfter = level.method_8587(entity, entity.method_5829().method_1011(0.0625));
            if (free && (wrongly || !freeAfter)) {
                entity.method_5641(fromX, fromY, fromZ, yaw, pitch);
                return;
            }
            field_14140.method_51469().method_14178().method_14096(field_14140);
            field_14122 = entity.method_23317();
            field_14141 = entity.method_23318();
            field_14120 = entity.method_23321();
        }
    }

    /** Whether the blocks round the entity's feet are all air. */
    private boolean method_29780(class_1297 entity) {
        class_1937 world = entity.method_37908();
        int minY = class_3532.method_15357(entity.method_23318() - 0.55);
        int maxY = class_3532.method_15357(entity.method_23318());
        int minX = class_3532.method_15357(entity.method_23317() - 0.3625);
        int maxX = class_3532.method_15357(entity.method_23317() + 0.3625);
        int minZ = class_3532.method_15357(entity.method_23321() - 0.3625);
        int maxZ = class_3532.method_15357(entity.method_23321() + 0.3625);
        for (int bx = minX; bx <= maxX; bx++) {
            for (int by = minY; by <= maxY; by++) {
                for (int bz = minZ; bz <= maxZ; bz++) {
                    if (!world.method_8320(new class_2338(bx, by, bz)).method_26215()) return false;
                }
            }
        }
        return true;
    }

    /** A packet that prints as a line the player sees. */
    public interface Shown {
        String shown();
    }
}
