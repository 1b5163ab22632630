// Stand-in for Minecraft's RenderSystem (com.mojang.blaze3d.systems): keeps the shader, shader textures, fog and matrices it is given; GL calls do nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5944;
import net.minecraft.class_6854;
import net.minecraft.class_8251;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final Queue<RenderCall> QUEUE = new ConcurrentLinkedQueue<>();
    private static Thread renderThread;
    private static volatile boolean withoutContext;
    private static class_5944 shader;
    private static final int[] shaderTextures = new int[12];
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] shaderFogColor = {0.0F, 0.0F, 0.0F, 0.0F};
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;
    private static class_6854 shaderFogShape = class_6854.field_36350;
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();
    private static class_8251 vertexSorting = class_8251.field_43360;
    private static class_8251 savedVertexSorting = class_8251.field_43360;
    private static final Matrix4fStack modelViewStack = new Matrix4fStack(16);

    private RenderSystem() {
    }

    /** The host names its render thread; before that every thread counts as one. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    /** Host: no thread holds a GL context (there is no GL at all), so none answers as the render thread. */
    public static void withoutContext() {
        withoutContext = true;
    }

    public static boolean isOnRenderThread() {
        return !withoutContext && (renderThread == null || Thread.currentThread() == renderThread);
    }

    /**
     * Without a context the client's thread still does the render thread's own work, such as freeing what it never
     * made on a GPU.
     */
    public static void assertOnRenderThread() {
        if (renderThread != null && Thread.currentThread() != renderThread) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    public static void recordRenderCall(RenderCall call) {
        QUEUE.add(call);
    }

    /** Runs the queued calls, as the client does once a frame. */
    public static void replayQueue() {
        RenderCall call;
        while ((call = QUEUE.poll()) != null) {
            call.execute();
        }
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean mask) {
    }

    public static void depthFunc(int func) {
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
    }

    public static void glBufferData(int target, ByteBuffer data, int usage) {
    }

    public static void glDeleteBuffers(int buffer) {
    }

    public static void glDeleteVertexArrays(int array) {
    }

    public static void setShader(Supplier<class_5944> supplier) {
        // Sets the shader at once on any thread, whereas Minecraft, off the render thread, queues
        // the change through recordRenderCall.
        shader = supplier.get();
    }

    public static class_5944 getShader() {
        return shader;
    }

    public static void setShaderTexture(int unit, int texture) {
        if (unit >= 0 && unit < shaderTextures.length) {
            shaderTextures[unit] = texture;
        }
    }

    public static void setShaderTexture(int unit, class_2960 id) {
        setShaderTexture(unit, class_310.method_1551().method_1531().method_4619(id).method_4624());
    }

    public static int getShaderTexture(int unit) {
        return unit >= 0 && unit < shaderTextures.length ? shaderTextures[unit] : 0;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static float[] getShaderFogColor() {
        return shaderFogColor;
    }

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static class_6854 getShaderFogShape() {
        return shaderFogShape;
    }

    public static void setProjectionMatrix(Matrix4f matrix, class_8251 sorting) {
        // Stores the copy at once on any thread, whereas Minecraft queues the change as a render
        // call off the render thread.
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
        savedVertexSorting = vertexSorting;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
        vertexSorting = savedVertexSorting;
    }

    public static Matrix4fStack getModelViewStack() {
        return modelViewStack;
    }

    public static void applyModelViewMatrix() {
    }
}
