// Stand-in for Minecraft's light engine (intermediary class_3568): lighting is not rebuilt; section status changes are ignored.
package net.minecraft;

public class class_3568 {
    private final class_2823 chunks;
    protected final class_5539 field_27339;

    /**
     * Both flags are ignored; Minecraft builds an engine for each true one.
     */
    public class_3568(class_2823 chunks, boolean blockLight, boolean skyLight) {
        this.chunks = chunks;
        this.field_27339 = chunks == null ? null : chunks.method_16399();
    }

    public void method_15551(class_4076 pos, boolean empty) {
    }

}
