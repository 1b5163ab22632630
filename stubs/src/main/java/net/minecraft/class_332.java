// Stand-in for Minecraft's DrawContext (intermediary class_332): a window size, a matrix stack, a shader colour and a scissor stack; drawing does nothing, text draws return the end x at 6 per char.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_332 {
    private final class_310 client;
    private final class_4587 matrices = new class_4587();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public class_332(class_310 client, class_4597.class_4598 vertexConsumers) {
        // The vertex consumers are ignored because nothing is drawn.
        this.client = client;
    }

    public int method_51421() {
        return client.method_22683().method_4486();
    }

    public int method_51443() {
        return client.method_22683().method_4502();
    }

    public class_4587 method_51448() {
        return matrices;
    }

    public void method_51452() {
    }

    public void method_51422(float red, float green, float blue, float alpha) {
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(red, green, blue, alpha);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        // Each rectangle is stored as given and never applied. Minecraft intersects it with the
        // enclosing one and clips drawing to it.
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    public void method_44380() {
        scissors.pop();
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
    }

    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return x + textRenderer.method_1727(text);
    }

    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return x + textRenderer.method_27525(text);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
    }

    public void method_35719(class_327 textRenderer, class_5481 text, int centerX, int y, int color) {
    }

    public void method_51438(class_327 textRenderer, class_2561 text, int x, int y) {
    }
}
