// Stand-in for Sodium's config API (an absent mod, not served by any registry): the options builder; only lets the mod compile.
package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.class_2960;

/** Makes option builders and the mod's option pages. */
public interface ConfigBuilder {

    ModOptionsBuilder registerOwnModOptions();

    OptionPageBuilder createOptionPage();

    OptionGroupBuilder createOptionGroup();

    BooleanOptionBuilder createBooleanOption(class_2960 id);

    IntegerOptionBuilder createIntegerOption(class_2960 id);

    <E extends Enum<E>> EnumOptionBuilder<E> createEnumOption(class_2960 id, Class<E> enumClass);

    ExternalButtonOptionBuilder createExternalButtonOption(class_2960 id);
}
