package io.lordalix.minecraft.cubic.compat;

import io.lordalix.minecraft.platform.Loader;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Skips mixins whose target class is missing - a mixin into an absent
 * class fails the game at startup. On Fabric, only the compat mixins
 * listed in {@link #ON_FABRIC} apply.
 */
public final class OptionalMixins implements IMixinConfigPlugin {
    /** Packages that are always present, so their targets skip the class probe. */
    private static final List<String> ALWAYS_THERE = List.of(
            "net.minecraft.", "com.mojang.", "net.neoforged.", "net.fabricmc."
    );
    /** Memoized per target class: many mixins may ask about the same class. */
    private final Map<String, Boolean> present = new ConcurrentHashMap<>();

    /**
     * Decided once, when this class loads.
     */
    private static final boolean FABRIC = "fabric".equals(Loader.INSTANCE.name());
    private static final Set<String> ON_FABRIC = Set.of(
            "ComputerCraftTurtleMoveMixin",
            "ComputerCraftModemRangeMixin"
    );

    @Override
    public void onLoad(String mixinPackage) {}

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // On Fabric, compat mixins apply only when listed by simple name.
        if (FABRIC && mixinClassName.contains(".mixin.compat.")) {
            // Only the simple name is compared, so a listed name matches in any compat package.
            String simple = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
            if (!ON_FABRIC.contains(simple)) return false;
        }
        // Always-present targets skip the probe; anything else is
        // probed once and remembered.
        for (String prefix : ALWAYS_THERE) {
            // A prefix match always applies, without checking that the class exists.
            if (targetClassName.startsWith(prefix)) return true;
        }
        // Both true and false answers are kept, so each target is probed at most once.
        return present.computeIfAbsent(targetClassName, Loader.INSTANCE::hasClass);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        // null means this plugin adds no mixins of its own.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {}
}
