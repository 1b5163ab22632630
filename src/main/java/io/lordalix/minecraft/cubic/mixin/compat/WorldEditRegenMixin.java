package io.lordalix.minecraft.cubic.mixin.compat;

import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.compat.WorldEditCompat;

import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On a cubic level, WorldEdit's {@code regenerate} is handed to {@link WorldEditCompat#regenerate} and reported
 * as successful instead of running WorldEdit's own regeneration.
 *
 * <p>Elsewhere the original regeneration runs untouched. {@code require = 0} keeps loading when the target is
 * missing.
 *
 * @see WorldEditCompat
 */
@Pseudo
@Mixin(targets = "com.sk89q.worldedit.neoforge.NeoForgeWorld", remap = false)
abstract class WorldEditRegenMixin {

    /**
     * Shadows the target's own getWorld so the injector can read the level it wraps.
     */
    @Shadow
    public abstract class_3218 getWorld();

    /** On a cubic level, regenerates through {@link WorldEditCompat} and reports success. */
    @Inject(method = "regenerate", at = @At("HEAD"), cancellable = true, require = 0)
    private void lordalix$regen(@Coerce Object region, @Coerce Object extent, @Coerce Object options,
            CallbackInfoReturnable<Boolean> result) {
        class_3218 level = getWorld();
        // Returning without a value lets WorldEdit's own regeneration run unchanged.
        if (CubicLevel.of(level) == null) {
            return;
        }
        // The @Coerce parameters are passed on as plain Object references.
        WorldEditCompat.regenerate(level, region, extent, options);
        // The result of the call above is never read, so success is always reported. An exception
        // from regenerate skips this line and propagates.
        result.setReturnValue(true);
    }
}
