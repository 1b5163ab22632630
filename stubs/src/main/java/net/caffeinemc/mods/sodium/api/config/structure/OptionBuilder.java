// Stand-in for Sodium's config API (an absent mod, not served by any registry): any option; only lets the mod compile.
package net.caffeinemc.mods.sodium.api.config.structure;

/** Any option a group can hold. */
public interface OptionBuilder {
}
