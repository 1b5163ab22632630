// Stand-in for Minecraft's BuiltBuffer (intermediary class_9801): built vertices, their draw parameters and, once sorted, quad indices.
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.joml.Vector3f;

public class class_9801 implements AutoCloseable {
    private final ByteBuffer vertices;
    private final class_4574 drawParameters;
    private ByteBuffer sorted;

    public class_9801(ByteBuffer vertices, class_4574 drawParameters) {
        this.vertices = vertices;
        this.drawParameters = drawParameters;
    }

    public ByteBuffer method_60818() {
        return vertices;
    }

    public ByteBuffer method_60821() {
        return sorted;
    }

    public class_4574 method_60822() {
        return drawParameters;
    }

    /** Orders the quads by the sorter (from each quad's centre) and keeps their indices. */
    public void method_60819(class_9799 allocator, class_8251 sorter) {
        class_293 format = drawParameters.comp_749();
        int size = format.method_1362();
        int position = format.method_60835(class_296.field_52107);
        int quads = drawParameters.comp_750() / 4;
        Vector3f[] centres = new Vector3f[quads];
        for (int q = 0; q < quads; q++) {
            Vector3f sum = new Vector3f();
            for (int v = 0; v < 4; v++) {
                int at = (q * 4 + v) * size + position;
                sum.add(vertices.getFloat(at), vertices.getFloat(at + 4), vertices.getFloat(at + 8));
            }
            centres[q] = sum.div(4.0F);
        }
        int[] order = sorter.method_49905(centres);
        boolean wide = drawParameters.comp_753() == class_293.class_5595.field_27373;
        // The indices go to a new direct buffer rather than into the allocator, and no sort state
        // is returned as the game's method does.
        ByteBuffer indices = ByteBuffer.allocateDirect(order.length * 6 * (wide ? 4 : 2))
                .order(ByteOrder.LITTLE_ENDIAN);
        for (int quad : order) {
            int v = quad * 4;
            for (int index : new int[] {v, v + 1, v + 2, v + 2, v + 3, v}) {
                if (wide) {
                    indices.putInt(index);
                } else {
                    indices.putShort((short) index);
                }
            }
        }
        sorted = indices.flip();
    }

    /**
     * This frees nothing, while the game's close releases the vertex and index memory.
     */
    @Override
    public void close() {
    }

    /** What a draw of the buffer needs: format, counts, primitive mode and index width. */
    public record class_4574(class_293 comp_749, int comp_750, int comp_751, class_293.class_5596 comp_752,
            class_293.class_5595 comp_753) {
    }
}
