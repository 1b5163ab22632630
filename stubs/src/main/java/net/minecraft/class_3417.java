// Stand-in for Minecraft's sound events (intermediary class_3417): the sounds the mod plays, by id.
package net.minecraft;

public final class class_3417 {
    /**
     * Only two of Minecraft's sound events are defined here.
     */
    public static final class_3414 field_14928 = sound("entity.generic.big_fall");
    public static final class_3414 field_15018 = sound("entity.generic.small_fall");

    private class_3417() {
    }

    private static class_3414 sound(String id) {
        return new class_3414(class_2960.method_60656(id));
    }
}
