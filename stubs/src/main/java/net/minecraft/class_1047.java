// Stand-in for Minecraft's MissingSprite (intermediary class_1047): the id of the sprite drawn where a texture is missing.
package net.minecraft;

public final class class_1047 {
    private static final class_2960 ID = class_2960.method_60656("missingno");

    private class_1047() {
    }

    public static class_2960 method_4539() {
        return ID;
    }
}
