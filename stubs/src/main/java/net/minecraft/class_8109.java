// Stand-in for Minecraft's damage sources of a world (intermediary class_8109): makes the damage sources used here.
package net.minecraft;

public class class_8109 {
    private final class_1282 flyIntoWall = new class_1282("flyIntoWall", null);

    public class_1282 method_48828() {
        return flyIntoWall;
    }
}
