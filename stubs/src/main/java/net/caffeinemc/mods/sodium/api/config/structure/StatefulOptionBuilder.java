// Stand-in for Sodium's config API (an absent mod, not served by any registry): an option with a stored value; only lets the mod compile.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.option.OptionFlag;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.minecraft.class_2561;

/** An option holding a {@code V}; every setter returns the builder's own type {@code B}. */
public interface StatefulOptionBuilder<V, B extends StatefulOptionBuilder<V, B>> extends OptionBuilder {

    B setName(class_2561 name);

    B setTooltip(class_2561 tooltip);

    B setDefaultValue(V value);

    B setImpact(OptionImpact impact);

    B setFlags(OptionFlag... flags);

    /** Where the value is written to and read from. */
    B setBinding(Consumer<V> save, Supplier<V> load);

    /** Runs after changed values were applied, to save them. */
    B setStorageHandler(Runnable storage);
}
