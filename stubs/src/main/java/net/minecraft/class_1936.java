// Stand-in for Minecraft's world access (intermediary class_1936): reads and writes blocks, entities, ticks and effects.
package net.minecraft;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

public interface class_1936 extends class_4538 {
    boolean method_30092(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth);

    default boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        return method_30092(pos, state, flags, 512);
    }

    boolean method_8650(class_2338 pos, boolean moving);

    boolean method_30093(class_2338 pos, boolean drop, class_1297 breaker, int maxUpdateDepth);

    default boolean method_16358(class_2338 pos, Predicate<class_2680> test) {
        return test.test(method_8320(pos));
    }

    default boolean method_35237(class_2338 pos, Predicate<class_3610> test) {
        return test.test(method_8316(pos));
    }

    boolean method_8649(class_1297 entity);

    <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> test);

    List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> test);

    List<? extends class_1657> method_18456();

    default class_1657 method_8604(double x, double y, double z, double maxDistance, Predicate<class_1297> test) {
        class_1657 best = null;
        double bestSq = Double.MAX_VALUE;
        for (class_1657 player : method_18456()) {
            if (test != null && !test.test(player)) continue;
            double dx = player.method_23317() - x, dy = player.method_23318() - y, dz = player.method_23321() - z;
            double sq = dx * dx + dy * dy + dz * dz;
            if ((maxDistance < 0 || sq < maxDistance * maxDistance) && sq < bestSq) {
                best = player;
                bestSq = sq;
            }
        }
        return best;
    }

    class_5819 method_8409();

    class_5217 method_8401();

    default class_1266 method_8404(class_2338 pos) {
        // One fixed difficulty with zero times; Minecraft works it out from the world's
        // difficulty, day time and moon phase.
        return new class_1266(class_1267.field_5802, 0L, 0L, 0.0F);
    }

    MinecraftServer method_8503();

    class_2802 method_8398();

    class_2784 method_8621();

    default long method_39224() {
        // Always 0; Minecraft's worlds count up with each call.
        return 0L;
    }

    class_6756<class_2248> method_8397();

    class_6756<class_3611> method_8405();

    default void method_39280(class_2338 pos, class_2248 block, int delay, class_1953 priority) {
        // Ignores the priority, which Minecraft stores with the scheduled tick to order ticks due
        // at the same time.
        method_8397().schedule(pos, block, delay);
    }

    default void method_39279(class_2338 pos, class_2248 block, int delay) {
        method_39280(pos, block, delay, class_1953.field_9314);
    }

    default void method_39282(class_2338 pos, class_3611 fluid, int delay, class_1953 priority) {
        // The priority is ignored here too.
        method_8405().schedule(pos, fluid, delay);
    }

    default void method_39281(class_2338 pos, class_3611 fluid, int delay) {
        method_39282(pos, fluid, delay, class_1953.field_9314);
    }

    /** Plays a sound: nothing to hear in the stand-in. */
    default void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume,
            float pitch) {
    }

    /** Adds a particle: nothing to see in the stand-in. */
    default void method_8406(class_2394 particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** A world event (sound and particles): nothing in the stand-in. */
    default void method_8444(class_1657 except, int type, class_2338 pos, int data) {
    }

    /** A game event (vibrations): nothing in the stand-in. */
    default void method_32888(class_6880<class_5712> event, class_243 pos, class_5712.class_7397 emitter) {
    }
}
