/*
 * Reads the selected preset holder through method_48730().comp_1238(). At each return of
 * getPresetEditor, a null result may then be filled with one shared class_5293.
 */
package io.lordalix.minecraft.fabric.mixin;

import io.lordalix.minecraft.cubic.play.EarthWorlds;
import io.lordalix.minecraft.cubic.play.client.EarthPlayClient;

import net.minecraft.class_5293;
import net.minecraft.class_6880;
import net.minecraft.class_7145;
import net.minecraft.class_8100;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Supplies the Earth Play preset editor when the Earth preset is selected and none other is set. */
@Mixin(class_8100.class)
abstract class PresetEditorMixin {
    /**
     * This single static instance serves every call. The lambda ignores its context argument and
     * passes only parent to EarthPlayClient.presetEditor each time it is invoked.
     */
    private static final class_5293 LORDALIX$EDITOR =
        (parent, context) -> EarthPlayClient.presetEditor(parent);

    @Inject(method = "getPresetEditor", at = @At("RETURN"), cancellable = true)
    private void lordalix$earthEditor(CallbackInfoReturnable<class_5293> result) {
        class_6880<class_7145> preset = ((class_8100) (Object) this).method_48730().comp_1238();
        // A non-null result from the method is kept untouched, and a null holder stops the check.
        // Only when both are null and non-null respectively is method_40225 called with
        // EarthWorlds.PRESET.
        if (result.getReturnValue() == null && preset != null && preset.method_40225(EarthWorlds.PRESET)) {
            result.setReturnValue(LORDALIX$EDITOR);
        }
    }
}
