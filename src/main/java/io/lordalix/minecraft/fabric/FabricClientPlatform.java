/*
 * Answers the client-side platform queries on Fabric by calling vanilla model, block-renderer and
 * texture-atlas methods and Fabric API's fluid render handler registry. Model data is not
 * supported, so both data-producing methods return null and the render methods ignore any data
 * handed back to them. The constructor fills an identity map once with a one-element list per
 * render type, and renderTypes serves those lists for each block state. Fluid tint and still
 * sprite both look up the fluid's registered handler and fall back to a fixed answer when none
 * exists.
 */
package io.lordalix.minecraft.fabric;

import io.lordalix.minecraft.fabric.mixin.SpriteContentsAccess;
import io.lordalix.minecraft.platform.ClientPlatform;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandler;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandlerRegistry;
import net.minecraft.class_1011;
import net.minecraft.class_1047;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1723;
import net.minecraft.class_1920;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3610;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4696;
import net.minecraft.class_5819;
import net.minecraft.class_776;
import net.minecraft.class_7764;
import net.minecraft.class_777;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

/** Fabric client answers, resolved through Fabric API and vanilla. */
public final class FabricClientPlatform implements ClientPlatform {

    /**
     * Built once so renderTypes can return a prebuilt one-element list instead of allocating one
     * per call; IdentityHashMap compares keys by reference, so lookups match the exact instances
     * listed by class_1921.method_22720().
     */
    private final Map<class_1921, List<class_1921>> layers = new IdentityHashMap<>();

    /**
     * Each type maps to a list holding only itself, for example type A maps to [A].
     */
    public FabricClientPlatform() {
        for (class_1921 type : class_1921.method_22720()) {
            layers.put(type, List.of(type));
        }
    }

    @Override
    @Nullable
    public Object blockEntityModelData(class_2586 entity) {
        // Always null on Fabric, so callers get no block-entity data to pass into modelData.
        return null;
    }

    @Override
    @Nullable
    public Object modelData(class_1087 model, class_1920 level, class_2338 pos, class_2680 state, @Nullable Object blockEntityData) {
        // Always null, matching blockEntityModelData; the data argument of the render methods is
        // therefore null on this platform.
        return null;
    }

    @Override
    public Iterable<class_1921> renderTypes(class_1087 model, class_2680 state, class_5819 random, @Nullable Object data) {
        // The choice rests on the block state alone through class_4696.method_23679; model, random
        // and data are not consulted, so one state always yields the same single-entry list.
        return layers.get(class_4696.method_23679(state));
    }

    @Override
    public List<class_777> quads(class_1087 model, class_2680 state, @Nullable class_2350 side, class_5819 random, @Nullable Object data, @Nullable class_1921 renderType) {
        // Data and renderType are ignored: the model returns the same quads for a given state,
        // side and random whatever layer is being built.
        return model.method_4707(state, side, random);
    }

    @Override
    public class_1058 particleIcon(class_1087 model) {
        return model.method_4711();
    }

    @Override
    public void renderBatched(class_776 blockRenderer, class_2680 state, class_2338 pos, class_1920 level, class_4587 poseStack, class_4588 consumer, class_5819 random, @Nullable Object data, class_1921 renderType) {
        // Vanilla's batched entry point with side culling; model data and render type are unused here.
        blockRenderer.method_3355(state, pos, level, poseStack, consumer, true, random);
    }

    @Override
    public int fluidTint(class_3610 state, class_1920 level, class_2338 pos) {
        FluidRenderHandler handler = FluidRenderHandlerRegistry.INSTANCE.get(state.method_15772());
        // The handler is found by the fluid taken from the state; with no handler registered the
        // tint is -1 and no handler call is made.
        return handler == null ? -1 : handler.getFluidColor(level, pos, state);
    }

    @Override
    public class_1058 fluidStill(class_3610 state, class_1920 level, class_2338 pos) {
        FluidRenderHandler handler = FluidRenderHandlerRegistry.INSTANCE.get(state.method_15772());
        // Index 0 of the handler's sprite array is the still texture; the missing sprite when no handler is registered.
        if (handler == null) {
            return class_310.method_1551().method_1554().method_24153(class_1723.field_21668).method_4608(class_1047.method_4539());
        }
        // The handler is asked per level and position, so the still sprite may differ by location.
        return handler.getFluidSprites(level, pos, state)[0];
    }

    @Override
    public class_1011 originalImage(class_7764 contents) {
        // The cast works only while the SpriteContentsAccess mixin is applied to class_7764;
        // otherwise it throws ClassCastException.
        return ((SpriteContentsAccess) contents).lordalix$originalImage();
    }

    @Override
    public class_437 configScreen(class_437 parent) {
        // Builds the config screen for the same "lordalix" id the entrypoints use for config
        // registration, returning to parent when closed.
        return new ConfigurationScreen("lordalix", parent);
    }
}
