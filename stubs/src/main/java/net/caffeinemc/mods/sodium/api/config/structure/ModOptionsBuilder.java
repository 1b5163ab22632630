// Stand-in for Sodium's config API (an absent mod, not served by any registry): a mod's options; only lets the mod compile.
package net.caffeinemc.mods.sodium.api.config.structure;

/** A mod's entry in the video settings. */
public interface ModOptionsBuilder {

    ModOptionsBuilder setName(String name);

    ModOptionsBuilder addPage(OptionPageBuilder page);
}
