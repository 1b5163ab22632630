// Stand-in for Minecraft's ocean monument structure (intermediary class_3116): a structure.
package net.minecraft;

public class class_3116 extends class_3195 {
    public class_3116(class_6885<class_1959> biomes) {
        super(biomes, class_2893.class_2895.field_13173, class_5847.field_28922);
    }
}
