// Stand-in for Minecraft's weighted random feature config (intermediary class_3141): chance entries and a default feature.
package net.minecraft;

import java.util.List;

public class class_3141 implements class_3037 {
    public final List<class_3226> field_13744;
    public final class_6880<class_6796> field_13745;

    public class_3141(List<class_3226> features, class_6880<class_6796> defaultFeature) {
        this.field_13744 = features;
        this.field_13745 = defaultFeature;
    }
}
