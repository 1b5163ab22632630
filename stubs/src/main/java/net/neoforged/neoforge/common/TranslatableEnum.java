// Stand-in for NeoForge's TranslatableEnum (not served by any registry): an enum config value with a display name.
package net.neoforged.neoforge.common;

import net.minecraft.class_2561;

/** An enum whose constants have translated names for config screens. */
public interface TranslatableEnum {

    class_2561 getTranslatedName();
}
