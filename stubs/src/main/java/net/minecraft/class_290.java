// Stand-in for Minecraft's VertexFormats (intermediary class_290): the block format and the position-texture-colour format.
package net.minecraft;

import java.util.List;

public final class class_290 {
    public static final class_293 field_1590 = new class_293(List.of(class_296.field_52107, class_296.field_52108,
            class_296.field_52109, class_296.field_52112, class_296.field_52113), 1);
    public static final class_293 field_1575 = new class_293(List.of(class_296.field_52107, class_296.field_52109,
            class_296.field_52108), 0);

    private class_290() {
    }
}
