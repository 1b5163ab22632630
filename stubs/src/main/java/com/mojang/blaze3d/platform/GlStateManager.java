// Stand-in for Minecraft's GlStateManager (com.mojang.blaze3d.platform): hands out names and keeps the active texture unit; never calls GL.
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

public final class GlStateManager {
    /**
     * One counter numbers buffers, programs, framebuffers, vertex arrays and textures alike, from
     * 1 up, so no two objects of any kind share a name; in GL each kind is numbered on its own.
     */
    private static final AtomicInteger NAMES = new AtomicInteger();
    private static int activeTexture = 0x84C0;

    private GlStateManager() {
    }

    private static int name() {
        return NAMES.incrementAndGet();
    }

    public static void _activeTexture(int texture) {
        activeTexture = texture;
    }

    public static int _getActiveTexture() {
        return activeTexture;
    }

    public static void _bindTexture(int texture) {
    }

    public static void _texParameter(int target, int name, int value) {
    }

    public static void _texParameter(int target, int name, float value) {
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glBindVertexArray(int array) {
    }

    public static void _glBindBuffer(int target, int buffer) {
    }

    public static int _glGenBuffers() {
        return name();
    }

    public static int glCreateProgram() {
        return name();
    }

    public static int glGenFramebuffers() {
        return name();
    }

    public static int _glGenVertexArrays() {
        return name();
    }

    public static int _genTexture() {
        return name();
    }

    public static void _glUseProgram(int id) {
    }

    public static void _enableBlend() {
    }

    public static void _disableBlend() {
    }

    public static void _enableCull() {
    }

    public static void _disableCull() {
    }

    public static void _enableDepthTest() {
    }

    public static void _disableDepthTest() {
    }

    public static void _depthMask(boolean mask) {
    }

    public static void _depthFunc(int func) {
    }

    public static void _colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void _drawElements(int mode, int count, int type, long indices) {
    }
}
