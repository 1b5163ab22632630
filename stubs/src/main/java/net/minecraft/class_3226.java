// Stand-in for Minecraft's random feature entry (intermediary class_3226): a feature and its chance.
package net.minecraft;

public class class_3226 {
    public final class_6880<class_6796> field_14013;
    public final float field_14011;

    public class_3226(class_6880<class_6796> feature, float chance) {
        this.field_14013 = feature;
        this.field_14011 = chance;
    }
}
