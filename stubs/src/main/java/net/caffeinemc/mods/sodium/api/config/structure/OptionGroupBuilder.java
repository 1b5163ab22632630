// Stand-in for Sodium's config API (an absent mod, not served by any registry): an options group; only lets the mod compile.
package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.class_2561;

/** A titled group of options. */
public interface OptionGroupBuilder {

    OptionGroupBuilder setName(class_2561 name);

    OptionGroupBuilder addOption(OptionBuilder option);
}
