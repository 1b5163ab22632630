// Stand-in for Minecraft's root system feature config (intermediary class_5926): the feature grown above the roots.
package net.minecraft;

public class class_5926 implements class_3037 {
    public final class_6880<class_6796> field_29268;

    public class_5926(class_6880<class_6796> feature) {
        this.field_29268 = feature;
    }
}
