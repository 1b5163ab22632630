// Stand-in for Sodium's config API (an absent mod, not served by any registry): an on/off option; only lets the mod compile.
package net.caffeinemc.mods.sodium.api.config.structure;

/** An on/off option. */
public interface BooleanOptionBuilder extends StatefulOptionBuilder<Boolean, BooleanOptionBuilder> {
}
