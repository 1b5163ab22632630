// Stand-in for Minecraft's CompassAnglePredicateProvider (intermediary class_7391): whether a compass can point at a target.
package net.minecraft;

public class class_7391 {
    /** A target in the holder's own world, not right under it. */
    private boolean method_43217(class_1297 entity, class_4208 pos) {
        return pos != null && pos.comp_2207() == entity.method_37908().method_27983()
                && !(squaredDistance(pos.comp_2208(), entity.method_19538()) < 1.0E-5F);
    }

    private static double squaredDistance(class_2338 pos, class_243 at) {
        double dx = pos.method_10263() + 0.5 - at.field_1352;
        double dy = pos.method_10264() + 0.5 - at.field_1351;
        double dz = pos.method_10260() + 0.5 - at.field_1350;
        return dx * dx + dy * dy + dz * dz;
    }
}
