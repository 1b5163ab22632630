package io.lordalix.minecraft.cubic.mixin;

import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_3532;
import net.minecraft.class_4208;
import net.minecraft.class_8589;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The last death location is written with its y clamped to -2047..2047, so positions beyond what the packed
 * block position can hold do not break the spawn info on the wire.
 */
@Mixin(class_8589.class)
abstract class CubicSpawnInfoWireMixin {
	@Redirect(method = "write", at = @At(value = "FIELD", opcode = Opcodes.GETFIELD,
			target = "Lnet/minecraft/network/protocol/game/CommonPlayerSpawnInfo;lastDeathLocation:Ljava/util/Optional;"))
	private Optional<class_4208> lordalix$vanillaDeath(class_8589 info) {
		// An absent location stays absent. Only the written value is clamped, and the info object
		// keeps its own.
		return info.comp_1560().map(CubicSpawnInfoWireMixin::lordalix$vanillaY);
	}

	private static class_4208 lordalix$vanillaY(class_4208 death) {
		class_2338 pos = death.comp_2208();
		// For example, y 5000 becomes 2047 and y -3000 becomes -2047, while x, z and the dimension
		// are kept.
		int y = class_3532.method_15340(pos.method_10264(), -2047, 2047);
		// When y is already within range, the same object is written as is.
		return y == pos.method_10264() ? death : class_4208.method_19443(death.comp_2207(),
			new class_2338(pos.method_10263(), y, pos.method_10260()));
	}
}
