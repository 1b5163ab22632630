// Stand-in for Minecraft's player (intermediary class_1657): a profile, inventory, abilities, game mode flags and experience levels.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661();
    private final class_1656 abilities = new class_1656();
    public int field_7520;
    /** Stride this tick and the tick before: the walk bobbing. */
    public float field_7483;
    public float field_7505;

    protected class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.field_6097, world);
        this.profile = profile;
        this.field_6021 = profile.getId();
    }

    public GameProfile method_7334() {
        return profile;
    }

    @Override
    public String method_5820() {
        return profile.getName();
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public class_1656 method_31549() {
        return abilities;
    }

    public abstract boolean method_7325();

    public abstract boolean method_7337();

    public boolean method_7340() {
        return false;
    }

    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? inventory.method_7391() : inventory.method_5438(40);
    }

    public void method_7316(int levels) {
        // Only the level changes; Minecraft also zeroes progress and total experience when the
        // level would fall below zero.
        field_7520 = Math.max(0, field_7520 + levels);
    }

    /** Drops a stack at the player's feet: the stand-in world keeps it as a dropped item. */
    public class_1297 method_7328(class_1799 stack, boolean retainOwnership) {
        if (stack.method_7960()) return null;
        if (method_37908() != null) method_37908().dropped.add(stack.method_7972());
        // Always null; Minecraft's player returns the item entity it spawns.
        return null;
    }

    /** Sends the abilities to the client: nothing to send in the stand-in. */
    public void method_7355() {
    }

    public abstract void method_7353(class_2561 message, boolean overlay);
}
