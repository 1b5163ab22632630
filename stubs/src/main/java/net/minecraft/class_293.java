// Stand-in for Minecraft's VertexFormat (intermediary class_293): elements in order, their offsets and the vertex size; GL state setup does nothing.
package net.minecraft;

import java.util.List;

public class class_293 {
    private final List<class_296> elements;
    private final int[] offsets = new int[8];
    private final int vertexSize;

    public class_293(List<class_296> elements, int padding) {
        this.elements = List.copyOf(elements);
        java.util.Arrays.fill(offsets, -1);
        int offset = 0;
        for (int i = 0; i < elements.size(); i++) {
            offsets[i] = offset;
            offset += elements.get(i).method_60847();
        }
        this.vertexSize = offset + padding;
    }

    public int method_1362() {
        return vertexSize;
    }

    public List<class_296> method_1357() {
        return elements;
    }

    /** The element's byte offset in a vertex, or -1 when the format lacks it. */
    public int method_60835(class_296 element) {
        int index = elements.indexOf(element);
        return index < 0 ? -1 : offsets[index];
    }

    /** Sets up the vertex attributes: nothing without GL. */
    public void method_22649() {
    }

    public void method_22651() {
    }

    @Override
    public String toString() {
        return "VertexFormat" + elements;
    }

    /** How vertices make primitives. */
    public enum class_5596 {
        /**
         * Only quads exist in this stub; Minecraft's DrawMode also has lines, triangles, strips
         * and fans.
         */
        field_27382(4, 6);

        private final int vertices;
        private final int indices;

        class_5596(int vertices, int indices) {
            this.vertices = vertices;
            this.indices = indices;
        }

        public int method_43588(int vertexCount) {
            return vertexCount / vertices * indices;
        }
    }

    /** Index width: short or int. */
    public enum class_5595 {
        field_27372(2),
        field_27373(4);

        public final int field_27374;

        class_5595(int size) {
            this.field_27374 = size;
        }

        public static class_5595 method_31972(int indexCount) {
            return (indexCount & 0xFFFF0000) != 0 ? field_27373 : field_27372;
        }
    }
}
