// Stand-in for Sodium's config API (an absent mod, not served by any registry): a button opening a screen; only lets the mod compile.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_437;

/** A button that opens another screen. */
public interface ExternalButtonOptionBuilder extends OptionBuilder {

    ExternalButtonOptionBuilder setName(class_2561 name);

    ExternalButtonOptionBuilder setTooltip(class_2561 tooltip);

    /** Opens the screen, given the video settings screen as parent. */
    ExternalButtonOptionBuilder setScreenConsumer(Consumer<class_437> opener);
}
