package io.lordalix.minecraft.cubic.mixin.compat;

import io.lordalix.minecraft.LordaLixMod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Turns on WorldEdit's {@code extendedYLimit} option once WorldEdit has loaded its properties.
 *
 * <p>
 * The field is set through reflection and the injection uses {@code require = 0}; if the field cannot be set,
 * a warning is logged and WorldEdit keeps its own value.
 * </p>
 */
@Pseudo
@Mixin(targets = "com.sk89q.worldedit.util.PropertiesConfiguration", remap = false)
abstract class WorldEditConfigMixin {

    /**
     * TAIL runs after load has read the properties, so this value overrides whatever the file set.
     */
    @Inject(method = "load", at = @At("TAIL"), require = 0)
    private void lordalix$tallHistory(CallbackInfo info) {
        try {
            // getField finds public fields only, inherited ones included. A missing or non-public
            // field throws into the catch below.
            getClass().getField("extendedYLimit").setBoolean(this, true);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Loading continues after the warning, with the option left as WorldEdit loaded it.
            LordaLixMod.LOGGER.warn(
                "Could not turn on WorldEdit's extended-y-limit; set it in worldedit.properties for edits above Y 2047",
                failure);
        }
    }
}
