// Stand-in for Minecraft's game mode (intermediary class_1934): survival, creative, adventure, spectator; sets abilities.
package net.minecraft;

public enum class_1934 {
    field_9215,
    field_9220,
    field_9216,
    field_9219;

    public void method_8382(class_1656 abilities) {
        abilities.field_7477 = this == field_9220;
        abilities.field_7478 = this == field_9220 || this == field_9219;
        abilities.field_7480 = this == field_9220 || this == field_9219;
        abilities.field_7476 = this == field_9215 || this == field_9220;
        // Spectator never turns flying on here, which Minecraft's spectator mode does.
        if (!abilities.field_7478) abilities.field_7479 = false;
    }
}
