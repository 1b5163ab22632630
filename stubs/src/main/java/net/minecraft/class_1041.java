// Stand-in for Minecraft's Window (intermediary class_1041): a framebuffer size, a GUI scale and a frame-rate limit; no real window.
package net.minecraft;

public final class class_1041 {
    private int framebufferWidth;
    private int framebufferHeight;
    private double scaleFactor;
    private int framerateLimit = 120;

    public class_1041(int width, int height, double scaleFactor) {
        this.framebufferWidth = width;
        this.framebufferHeight = height;
        this.scaleFactor = scaleFactor;
    }

    /** Host: a new framebuffer size and GUI scale. */
    public void resize(int width, int height, double scaleFactor) {
        this.framebufferWidth = width;
        this.framebufferHeight = height;
        this.scaleFactor = scaleFactor;
    }

    public int method_4489() {
        return framebufferWidth;
    }

    public int method_4506() {
        return framebufferHeight;
    }

    public double method_4495() {
        return scaleFactor;
    }

    public int method_4486() {
        return (int) Math.ceil(framebufferWidth / scaleFactor);
    }

    public int method_4502() {
        return (int) Math.ceil(framebufferHeight / scaleFactor);
    }

    public int method_16000() {
        return framerateLimit;
    }
}
