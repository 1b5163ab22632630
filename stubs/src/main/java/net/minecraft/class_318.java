// Stand-in for Minecraft's ScreenshotRecorder (intermediary class_318): a screenshot is a blank image of the framebuffer's size.
package net.minecraft;

public final class class_318 {
    private class_318() {
    }

    public static class_1011 method_1663(class_276 framebuffer) {
        // This stub gives a blank image, where the game copies the framebuffer's pixels.
        return new class_1011(framebuffer.field_1482, framebuffer.field_1481, false);
    }
}
