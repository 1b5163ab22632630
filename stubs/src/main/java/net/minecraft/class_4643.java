// Stand-in for Minecraft's tree feature config (intermediary class_4643): its decorators and optional root placer.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public class class_4643 implements class_3037 {
    public final List<class_4662> field_21290;
    public final Optional<class_7386> field_38767;

    public class_4643(List<class_4662> decorators, Optional<class_7386> rootPlacer) {
        this.field_21290 = decorators;
        this.field_38767 = rootPlacer;
    }
}
