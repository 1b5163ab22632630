/*
 * Adds two hooks to class_3218. At the start of save it forwards the level to CubicEvents.save,
 * and inside tick it reports the value passed to setDayTime to EarthBasics.sleptThrough. Neither
 * hook changes vanilla behaviour.
 */
package io.lordalix.minecraft.fabric.mixin;

import io.lordalix.minecraft.cubic.CubicEvents;
import io.lordalix.minecraft.cubic.play.EarthBasics;

import net.minecraft.class_3218;
import net.minecraft.class_3536;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The two level events NeoForge posts and Fabric API has not: a level saved, and a night slept through in it. */
@Mixin(class_3218.class)
abstract class ServerLevelEventsMixin {

    /** The cubes are saved with their level, and, as the level's own data, not when the save is skipped. */
    @Inject(method = "save", at = @At("HEAD"))
    private void lordalix$save(class_3536 progress, boolean flush, boolean skipSave, CallbackInfo info) {
        if (!skipSave) CubicEvents.save((class_3218) (Object) this);
    }

    /**
     * The morning a night slept through wakes to, taken as it is set: outside the overworld the level's own day
     * time is the overworld's and setting it does nothing, so it could not be read back afterwards.
     */
    @ModifyArg(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;setDayTime(J)V"))
    private long lordalix$sleptThrough(long newTime) {
        // The argument is returned unchanged, so this hook only reads the new time, and it fires
        // for every matching setDayTime call inside tick.
        EarthBasics.sleptThrough((class_3218) (Object) this, newTime);
        return newTime;
    }
}
