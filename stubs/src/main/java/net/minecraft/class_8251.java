// Stand-in for Minecraft's VertexSorter (intermediary class_8251): the order of quads, nearest last from a point.
package net.minecraft;

import org.joml.Vector3f;

public interface class_8251 {
    class_8251 field_43360 = method_49906(0.0F, 0.0F, 0.0F);

    static class_8251 method_49906(float x, float y, float z) {
        Vector3f origin = new Vector3f(x, y, z);
        return centroids -> {
            float[] distances = new float[centroids.length];
            Integer[] order = new Integer[centroids.length];
            for (int i = 0; i < centroids.length; i++) {
                distances[i] = origin.distanceSquared(centroids[i]);
                order[i] = i;
            }
            java.util.Arrays.sort(order, (a, b) -> Float.compare(distances[b], distances[a]));
            int[] sorted = new int[order.length];
            for (int i = 0; i < order.length; i++) {
                sorted[i] = order[i];
            }
            return sorted;
        };
    }

    int[] method_49905(Vector3f[] centroids);
}
