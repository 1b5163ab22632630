// Stand-in for Sodium's config API (an absent mod, not served by any registry): an option's performance impact; only lets the mod compile.
package net.caffeinemc.mods.sodium.api.config.option;

/** How much an option costs in performance. */
public enum OptionImpact {
    LOW,
    MEDIUM,
    HIGH,
    VARIES
}
