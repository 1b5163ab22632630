// Stand-in for Sodium's config API (an absent mod, not served by any registry): the options entrypoint; only lets the mod compile.
package net.caffeinemc.mods.sodium.api.config;

import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;

/** A mod's entrypoint that adds its options to Sodium's video settings. */
public interface ConfigEntryPoint {

    /** Adds the mod's option pages once Sodium's own are built. */
    void registerConfigLate(ConfigBuilder builder);
}
