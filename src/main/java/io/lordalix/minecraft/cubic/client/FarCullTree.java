package io.lordalix.minecraft.cubic.client;

import java.util.Arrays;

import net.minecraft.class_238;

import org.joml.FrustumIntersection;

/**
 * The columns of a far page collected into a tree of boxes, each holding the world-space bounds
 * of the columns under it, so a frustum test can settle a whole subtree at once.
 *
 * <p>{@link #open} and {@link #close} bracket a subtree and {@link #own} adds a column to the
 * open one, growing its box. {@link #classify} folds every box into its parent in one reverse
 * pass and then marks each column {@link #INSIDE}, {@link #OUTSIDE} or {@link #PARTLY}, the last
 * meaning the column still needs its own test.
 */
final class FarCullTree {
    /**
     * PARTLY is 0. It is the state left on columns whose subtree the view only partly sees.
     */
    static final byte PARTLY = 0, INSIDE = 1, OUTSIDE = 2;

    private boolean enabled;
    private boolean grown;
    /**
     * current is -1 while no subtree is open. columns is one past the highest column index owned.
     */
    private int nodes, current = -1, columns;

    // Per node: parent (-1 for a root), the [start, end) range of its columns in draw order,
    // and a min/max box (X, Y, Z) as six doubles at node * 6. Per column: its owning node
    // and its settled state.
    private int[] parent = new int[64];
    private int[] start = new int[64], end = new int[64];
    private int[] owner = new int[1024];
    /**
     * 64 nodes times six bounds.
     */
    private double[] box = new double[384];
    private byte[] state = new byte[1024];

    void clear(boolean enabled) {
        this.enabled = enabled;
        grown = false;
        nodes = 0;
        current = -1;
        columns = 0;
    }

    /**
     * Opens a subtree under whichever subtree is open, returning that one for {@link #close}.
     */
    int open() {
        int outer = current;
        // When disabled, nothing is recorded and the caller's open and close pairs still balance.
        if (!enabled) return outer;
        // The per-node arrays grow together. owner and state grow per column on their own.
        if (nodes == parent.length) {
            int size = nodes * 2;
            parent = Arrays.copyOf(parent, size);
            start = Arrays.copyOf(start, size);
            end = Arrays.copyOf(end, size);
            box = Arrays.copyOf(box, size * 6);
        }
        parent[nodes] = outer;
        // Column indices only rise, so the range ends wherever columns stands at close and takes
        // in every nested subtree.
        start[nodes] = end[nodes] = columns;
        // An empty box (min above max), grown as columns are added
        box[nodes * 6] = box[nodes * 6 + 1] = box[nodes * 6 + 2] = Double.POSITIVE_INFINITY;
        box[nodes * 6 + 3] = box[nodes * 6 + 4] = box[nodes * 6 + 5] = Double.NEGATIVE_INFINITY;
        current = nodes++;
        return outer;
    }

    /**
     * Closes the open subtree, reopening its parent.
     */
    void close(int outer) {
        if (!enabled) return;
        end[current] = columns;
        current = outer;
    }

    int current() {
        return current;
    }

    /**
     * Makes a closed subtree current again, so the boxes are folded anew on the next
     * {@link #classify}.
     */
    int reopen(int node) {
        int outer = current;
        if (!enabled) return outer;
        current = node;
        grown = false;
        return outer;
    }

    void closeAgain(int outer) {
        if (enabled) current = outer;
    }

    /**
     * Adds a column to the open subtree, growing its box by the column's bounds.
     */
    void own(int index, class_238 column) {
        own(index, column.field_1323, column.field_1322, column.field_1321,
                column.field_1320, column.field_1325, column.field_1324);
    }

    /**
     * Adds a column to the open subtree, growing its box by the given bounds.
     */
    void own(int index, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (!enabled) return;
        // Columns must be owned in ascending draw order, since columns becomes index + 1.
        if (index >= owner.length) owner = Arrays.copyOf(owner, Math.max(index + 1, owner.length * 2));
        owner[index] = current;
        columns = index + 1;
        // A column owned with no open subtree gets owner -1 and is left out of every box.
        if (current >= 0) grow(current, minX, minY, minZ, maxX, maxY, maxZ);
    }

    void classify(FrustumIntersection view, double camX, double camY, double camZ) {
        classify(view, camX, camY, camZ, 0);
    }

    void classify(FrustumIntersection view, double camX, double camY, double camZ, double grow) {
        classify(view, camX, camY, camZ, grow, 0);
    }

    /**
     * Settles every box and classifies the columns against the view, each box widened by
     * {@code grow} all round and lowered by its {@link EarthView#drop} for {@code curvature}.
     */
    void classify(FrustumIntersection view, double camX, double camY, double camZ, double grow, float curvature) {
        if (!enabled) return;
        // Children come after their parents, so a reverse pass folds each box into its parent
        // after the box itself is complete
        for (int n = nodes - 1; n >= 0 && !grown; n--) {
            int p = parent[n];
            if (p >= 0) grow(p, box[n * 6], box[n * 6 + 1], box[n * 6 + 2], box[n * 6 + 3], box[n * 6 + 4], box[n * 6 + 5]);
        }
        grown = true;
        // This makes a new array rather than a copy, since every used entry is filled next.
        if (state.length < columns) state = new byte[Math.max(columns, state.length * 2)];
        Arrays.fill(state, 0, columns, PARTLY);
        for (int n = 0; n < nodes; ) {
            // Skips nodes with no columns and nodes whose box was never grown.
            if (start[n] == end[n] || box[n * 6] > box[n * 6 + 3]) {
                n++;
                continue;
            }
            double drop = EarthView.drop(box[n * 6], box[n * 6 + 3], box[n * 6 + 2], box[n * 6 + 5],
                    camX, camZ, grow, curvature);
            // Bounds are made relative to the camera before the cast to float, keeping precision
            // near it. Only the bottom is lowered by the drop.
            int seen = view.intersectAab(
                    (float) (box[n * 6] - grow - camX), (float) (box[n * 6 + 1] - grow - drop - camY), (float) (box[n * 6 + 2] - grow - camZ),
                    (float) (box[n * 6 + 3] + grow - camX), (float) (box[n * 6 + 4] + grow - camY), (float) (box[n * 6 + 5] + grow - camZ));
            // -1 is JOML's INTERSECT. The pass moves on to the next node, which is its first child
            // if it has one, and leaves the node's own columns PARTLY.
            if (seen == -1) {
                n++;
                continue;
            }
            // -2 is JOML's INSIDE. Any other result is the index of a plane the box lies outside.
            byte settled = seen == -2 ? INSIDE : OUTSIDE;
            Arrays.fill(state, start[n], end[n], settled);
            // Skip the nodes nested inside this one, whose columns are settled with it
            for (int last = end[n]; ++n < nodes && start[n] < last; ) ;
        }
    }

    /**
     * Grows an owned column's node by new bounds, so the next {@link #classify} folds them
     * into every ancestor.
     */
    void regrow(int index, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Unknown columns and columns owned outside any subtree are ignored.
        if (!enabled || index >= columns || owner[index] < 0) return;
        grow(owner[index], minX, minY, minZ, maxX, maxY, maxZ);
        grown = false;
    }

    /**
     * The settled state of a draw-order column after {@link #classify}: a column of a
     * {@link #PARTLY} subtree still needs its own frustum test.
     */
    byte state(int index) {
        // Disabled trees and unknown columns report PARTLY, so the caller tests the column itself.
        return enabled && index < columns ? state[index] : PARTLY;
    }

    private void grow(int n, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        int at = n * 6;
        if (minX < box[at]) box[at] = minX;
        if (minY < box[at + 1]) box[at + 1] = minY;
        if (minZ < box[at + 2]) box[at + 2] = minZ;
        if (maxX > box[at + 3]) box[at + 3] = maxX;
        if (maxY > box[at + 4]) box[at + 4] = maxY;
        if (maxZ > box[at + 5]) box[at + 5] = maxZ;
    }

}
