// Stand-in for Sodium's config API (an absent mod, not served by any registry): a slider option; only lets the mod compile.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.IntFunction;

import net.minecraft.class_2561;

/** A whole-number slider. */
public interface IntegerOptionBuilder extends StatefulOptionBuilder<Integer, IntegerOptionBuilder> {

    IntegerOptionBuilder setRange(int min, int max, int step);

    IntegerOptionBuilder setValueFormatter(IntFunction<class_2561> formatter);
}
