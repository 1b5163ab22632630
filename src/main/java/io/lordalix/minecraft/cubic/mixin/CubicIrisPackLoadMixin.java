/*
 * Rewrites three arguments inside Iris's loadExternalShaderpack: the pack root and the option map
 * given to the ShaderPack constructor, and the Properties handed to tryUpdateConfigPropertiesFile.
 * Each injector returns whatever PhotonCompat or PhotonCloudsHook gives back, so those helpers
 * decide the values. @Pseudo and require = 0 let the mixin apply without error when Iris or these
 * call sites are absent.
 */
package io.lordalix.minecraft.cubic.mixin;

import io.lordalix.minecraft.cubic.client.PhotonCloudsHook;
import io.lordalix.minecraft.cubic.client.PhotonCompat;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Where Iris loads a shader pack from its folder: the pack's shaders directory is mended for this driver first, the
 * option values it is made with get the Earth's cloud defaults, and the values Iris then saves get the player's own
 * back. The pack's constructor is named without a descriptor, so that Iris 1.8's (with isZip) and the older one
 * (without) both match.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.Iris", remap = false)
abstract class CubicIrisPackLoadMixin {

    @ModifyArg(method = "loadExternalShaderpack", index = 0, remap = false, require = 0, at = @At(value = "INVOKE",
            target = "Lnet/irisshaders/iris/shaderpack/ShaderPack;<init>", remap = false))
    private static Path lordalix$mendedPack(final Path root) {
        return PhotonCompat.adapt(root);
    }

    /**
     * This and the path rewrite above target the same constructor call, and each replaces only its
     * own argument index.
     */
    @ModifyArg(method = "loadExternalShaderpack", index = 1, remap = false, require = 0, at = @At(value = "INVOKE",
            target = "Lnet/irisshaders/iris/shaderpack/ShaderPack;<init>", remap = false))
    private static Map<String, String> lordalix$cloudOptions(final Map<String, String> changed) {
        return PhotonCloudsHook.options(changed);
    }

    @ModifyArg(method = "loadExternalShaderpack", index = 1, remap = false, require = 0, at = @At(value = "INVOKE",
            target = "Lnet/irisshaders/iris/Iris;tryUpdateConfigPropertiesFile(Ljava/nio/file/Path;Ljava/util/Properties;)V",
            remap = false))
    private static Properties lordalix$savedOptions(final Properties properties) {
        return PhotonCloudsHook.toSave(properties);
    }
}
