// Stand-in for Sodium's config API (an absent mod, not served by any registry): a choice option; only lets the mod compile.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Function;

import net.minecraft.class_2561;

/** A choice among an enum's constants. */
public interface EnumOptionBuilder<E extends Enum<E>> extends StatefulOptionBuilder<E, EnumOptionBuilder<E>> {

    EnumOptionBuilder<E> setElementNameProvider(Function<E, class_2561> names);
}
