// Stand-in for Minecraft's LightmapTextureManager (intermediary class_765): a 16x16 lightmap image in its texture; updates and GL calls do nothing.
package net.minecraft;

public class class_765 implements AutoCloseable {
    private final class_1043 field_4138;
    private final class_1011 field_4133;
    private final class_757 renderer;
    private final class_310 client;

    public class_765(class_757 renderer, class_310 client) {
        this.renderer = renderer;
        this.client = client;
        this.field_4138 = new class_1043(16, 16, false);
        this.field_4133 = field_4138.method_4525();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                field_4133.method_4305(x, y, -1);
            }
        }
        field_4138.method_4524();
    }

    @Override
    public void close() {
        field_4138.close();
    }
}
