package io.lordalix.minecraft.platform;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1920;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5819;
import net.minecraft.class_776;
import net.minecraft.class_7764;
import net.minecraft.class_777;

/**
 * Client-side hooks whose implementation depends on the mod loader. Model data stays an opaque
 * Object the whole way through. The value from blockEntityModelData goes into modelData, and
 * modelData's result is then passed to renderTypes, quads and renderBatched. Each call must
 * receive what the step before it returned, and null is accepted at every step.
 */
public interface ClientPlatform {

    /**
     * Set once, when this interface is first initialized, to the first service provider found.
     * With no provider, load throws IllegalStateException. The first access then fails with
     * ExceptionInInitializerError, and later accesses fail with NoClassDefFoundError.
     */
    ClientPlatform INSTANCE = Loader.load(ClientPlatform.class);

    /**
     * Gets extra model data for the given block entity.
     *
     * @param blockEntity the block entity
     * @return data or null
     */
    @Nullable Object blockEntityModelData(class_2586 blockEntity);

    /**
     * Gets extra model data for the given block model.
     *
     * @param model the block model
     * @param level the level
     * @param pos the block position
     * @param state the block state
     * @param data the data returned by blockEntityModelData
     */
    @Nullable Object modelData(class_1087 model, class_1920 level, class_2338 pos, class_2680 state, @Nullable Object data);

    /**
     * Gets the render types for the given state.
     *
     * @param model the block model
     * @param state the block state
     * @param random a random number generator
     * @param data the data returned by modelData
     */
    Iterable<class_1921> renderTypes(class_1087 model, class_2680 state, class_5819 random, @Nullable Object data);

    /**
     * Returns a list of quads for the given state and side.
     *
     * @param model the block model
     * @param state the block state
     * @param side the side (may be `null`)
     * @param random a random number generator
     * @param data the data returned by modelData
     * @param renderType the render type
     */
    List<class_777> quads(class_1087 model, class_2680 state, @Nullable class_2350 side, class_5819 random, @Nullable Object data, @Nullable class_1921 renderType);

    /**
     * Returns the sprite that should be used to render the specified model particle.
     *
     * @param model the block model
     * @return the particle sprite
     */
    class_1058 particleIcon(class_1087 model);

    /**
     * Renders a block state using the block render dispatcher.
     *
     * @param dispatcher the dispatcher
     * @param state the state
     * @param pos the pos
     * @param level the level
     * @param poseStack the pose stack
     * @param consumer the vertex consumer
     * @param random a random number generator
     * @param data the model data
     * @param renderType the render type
     */
    void renderBatched(class_776 dispatcher, class_2680 state, class_2338 pos, class_1920 level, class_4587 poseStack, class_4588 consumer, class_5819 random, @Nullable Object data, class_1921 renderType);

    /**
     * Returns the fluid tint.
     *
     * @param fluid the fluid
     * @param level the level
     * @param pos the position
     */
    int fluidTint(class_3610 fluid, class_1920 level, class_2338 pos);

    /**
     * Returns the still fluid sprite.
     *
     * @param fluid the fluid
     * @param level the level
     * @param pos the position
     */
    class_1058 fluidStill(class_3610 fluid, class_1920 level, class_2338 pos);

    /**
     * Returns the original image from a dynamic texture.
     */
    class_1011 originalImage(class_7764 texture);

    /**
     * Returns a config screen.
     * @param screen the parent screen
     */
    class_437 configScreen(class_437 screen);
}
