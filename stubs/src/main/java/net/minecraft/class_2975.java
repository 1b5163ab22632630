// Stand-in for Minecraft's configured feature (intermediary class_2975): a feature and its config; placing it places nothing
// (vanilla features are not rebuilt).
package net.minecraft;

import java.util.stream.Stream;

public record class_2975<FC extends class_3037, F extends class_3031<FC>>(F comp_332, FC comp_333) {
    public boolean method_12862(class_5281 world, class_2794 generator, class_5819 random, class_2338 pos) {
        return comp_332.method_13151(comp_333, world, generator, random, pos);
    }

    public Stream<class_2975<?, ?>> method_30648() {
        // This stub streams only itself, where the game also streams the features nested in its
        // config.
        return Stream.of(this);
    }
}
