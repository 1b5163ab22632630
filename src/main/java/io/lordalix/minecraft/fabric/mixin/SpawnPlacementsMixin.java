/*
 * Hooks class_1317.checkSpawnRules at each return and, when the result is false, consults
 * LordaLixFabric.SPAWN_RULES for an extra rule keyed by the type argument.
 */
package io.lordalix.minecraft.fabric.mixin;

import io.lordalix.minecraft.fabric.LordaLixFabric;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1317;
import net.minecraft.class_2338;
import net.minecraft.class_3730;
import net.minecraft.class_5425;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a registered LordaLix spawn rule accept a spawn that vanilla
 * placement rules reject.
 */
@Mixin(class_1317.class)
abstract class SpawnPlacementsMixin {

    /**
     * A rule may only turn rejection into acceptance; vanilla acceptance remains final.
     */
    @Inject(method = "checkSpawnRules", at = @At("RETURN"), cancellable = true)
    private static <T extends class_1297> void lordalix$orEarthRule(class_1299<T> type, class_5425 level,
                                                                         class_3730 spawn, class_2338 pos,
                                                                         class_5819 random,
                                                                         CallbackInfoReturnable<Boolean> result) {
        // getReturnValueZ reads the result as a primitive boolean; a true result returns at once,
        // so no rule is looked up or tested.
        if (result.getReturnValueZ()) return;
        // A type with no entry gets null here and keeps its false result.
        class_1317.class_4306 rule = LordaLixFabric.SPAWN_RULES.get(type);
        // The rule receives the same five arguments as checkSpawnRules. For example, an original
        // false with a rule answering true becomes true, while a rule answering false leaves it
        // false.
        if (rule != null && rule.test(type, level, spawn, pos, random)) result.setReturnValue(true);
    }
}
