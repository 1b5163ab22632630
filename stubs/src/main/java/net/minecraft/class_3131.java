// Stand-in for Minecraft's /spreadplayers command (intermediary class_3131): its spread positions, which find the ground
// under a column and tell whether it is safe to stand on.
package net.minecraft;

public final class class_3131 {
    private class_3131() {
    }

    // a spread position (SpreadPlayersCommand.Pile)
    static class class_3132 {
        double field_13737;
        double field_13736;

        /** The Y to stand at: the first spot from the top limit down with air above and ground below. */
        public int method_13669(class_1922 world, int maxY) {
            class_2338.class_2339 at = new class_2338.class_2339(class_3532.method_15357(field_13737), maxY + 1,
                    class_3532.method_15357(field_13736));
            boolean airAbove2 = world.method_8320(at).method_26215();
            at.method_33098(at.method_10264() - 1);
            boolean airAbove1 = world.method_8320(at).method_26215();
            while (at.method_10264() > world.method_31607()) {
                at.method_33098(at.method_10264() - 1);
                boolean air = world.method_8320(at).method_26215();
                if (!air && airAbove1 && airAbove2) {
                    return at.method_10264() + 1;
                }
                airAbove2 = airAbove1;
                airAbove1 = air;
            }
            return maxY + 1;
        }

        /** Whether the ground there is below the limit and neither liquid nor fire. */
        public boolean method_13662(class_1922 world, int maxY) {
            class_2338 pos = class_2338.method_49637(field_13737, method_13669(world, maxY) - 1, field_13736);
            class_2680 state = world.method_8320(pos);
            return pos.method_10264() < maxY && !state.method_51176() && !state.method_26164(class_3481.field_21952);
        }
    }
}
