// Stand-in for Sodium's config API (an absent mod, not served by any registry): an options page; only lets the mod compile.
package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.class_2561;

/** A page of option groups. */
public interface OptionPageBuilder {

    OptionPageBuilder setName(class_2561 name);

    OptionPageBuilder addOptionGroup(OptionGroupBuilder group);
}
