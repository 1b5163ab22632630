/*
 * On the client, water tinting in a cubic level replaces the biome water color of five vanilla
 * biomes and the lordalix glacial_lake biome with fixed colors from DARK. Every other biome, and
 * every non-cubic level, keeps the biome's own color.
 */
package io.lordalix.minecraft.cubic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.lordalix.minecraft.cubic.CubicLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** In a cubic level the client tints the water of a few ocean biomes and of the glacial lake with darker colors.
 */
@Mixin(net.minecraft.class_1163.class)
abstract class CubicWaterTintMixin {
    /** The darker water color for each listed biome. */
    private static final java.util.Map<net.minecraft.class_5321<net.minecraft.class_1959>, Integer> DARK = java.util.Map.of(
            net.minecraft.class_1972.field_9423, 0x25467F, net.minecraft.class_1972.field_9446, 0x213D72,
            net.minecraft.class_1972.field_9467, 0x24435F, net.minecraft.class_1972.field_9470, 0x1F3A55,
            net.minecraft.class_1972.field_9439, 0x234478,
            net.minecraft.class_5321.method_29179(net.minecraft.class_7924.field_41236,
                    net.minecraft.class_2960.method_60655("lordalix", "glacial_lake")), 0x52B8BE);

    /** The water color resolver's lambda. */
    @WrapOperation(method = {"lambda$static$1(Lnet/minecraft/world/level/biome/Biome;DD)I",
            "method_23790(Lnet/minecraft/world/level/biome/Biome;DD)I"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/biome/Biome;getWaterColor()I"))
    private static int lordalix$darkSea(net.minecraft.class_1959 biome, Operation<Integer> original) {
        // The client's current level; it is null while no level is loaded, and then the vanilla
        // color is used.
        net.minecraft.class_638 level = net.minecraft.class_310.method_1551().field_1687;
        if (level == null || CubicLevel.of(level) == null) return original.call(biome);
        // Maps the biome instance to its registry key through the level's biome registry. An
        // unregistered biome gives an empty Optional, and a key missing from DARK maps to null;
        // both fall through to the original color.
        Integer dark = level.method_30349().method_30530(net.minecraft.class_7924.field_41236)
                .method_29113(biome).map(DARK::get).orElse(null);
        return dark != null ? dark : original.call(biome);
    }
}
