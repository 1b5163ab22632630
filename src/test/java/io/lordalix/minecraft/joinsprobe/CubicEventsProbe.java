/*
 * Mixin that records every call of CubicEvents.save, with the level passed, in JoinsChecks.CALLS
 * before the method body runs, so a test can check the call happened and for which level; remap =
 * false keeps the target names as written.
 */
package io.lordalix.minecraft.joinsprobe;

import io.lordalix.minecraft.JoinsChecks;
import io.lordalix.minecraft.cubic.CubicEvents;

import net.minecraft.class_1936;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Test only: tells JoinsChecks that CubicEvents.save ran, for which level. */
@Mixin(value = CubicEvents.class, remap = false)
abstract class CubicEventsProbe {

    @Inject(method = "save", at = @At("HEAD"), remap = false)
    private static void lordalix$probe(class_1936 level, CallbackInfo info) {
        JoinsChecks.CALLS.add(new JoinsChecks.Call("save", level));
    }
}
