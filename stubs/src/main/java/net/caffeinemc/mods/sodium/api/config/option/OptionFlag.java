// Stand-in for Sodium's config API (an absent mod, not served by any registry): an option flag; only lets the mod compile.
package net.caffeinemc.mods.sodium.api.config.option;

/** What changing an option requires. */
public enum OptionFlag {
    REQUIRES_RENDERER_RELOAD,
    REQUIRES_ASSET_RELOAD,
    REQUIRES_GAME_RESTART
}
