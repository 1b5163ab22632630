// Stand-in for Minecraft's two-way random feature config (intermediary class_3137): the true and false features.
package net.minecraft;

public class class_3137 implements class_3037 {
    public final class_6880<class_6796> field_13739;
    public final class_6880<class_6796> field_13740;

    public class_3137(class_6880<class_6796> featureTrue, class_6880<class_6796> featureFalse) {
        this.field_13739 = featureTrue;
        this.field_13740 = featureFalse;
    }
}
