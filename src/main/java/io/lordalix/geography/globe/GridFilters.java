/*
 * Raster helpers for square grids stored row by row at j*side+i: a square dilation of a boolean
 * mask, bilinear sampling, midpoint filling of a stride-2 lattice, quickselect, and a normalised
 * blur. The blur runs box once per row and once per column for each pass, and weighted divides two
 * such blurs. Each method works only on its arguments, with no shared state.
 */
package io.lordalix.geography.globe;

/** Small raster operators on square boolean and float grids. */
final class GridFilters {
    private GridFilters() {}

    /**
     * A row pass marks cells within radius columns of a marked cell, then a column pass spreads
     * rowPass within radius rows, so out covers the (2·radius+1)-wide square around every marked
     * cell.
     */
    static boolean[] dilate(boolean[] marked, int side, int radius) {
        boolean[] rowPass = new boolean[marked.length], out = new boolean[marked.length];
        for (int j = 0; j < side; j++) {
            // The distant sentinel keeps i - last above any real radius before the first mark,
            // without overflowing int.
            for (int i = 0, last = -0x4000_0000; i < side; i++) {
                if (marked[j * side + i]) {
                    last = i;
                } else if (i - last <= radius) {
                    rowPass[j * side + i] = true;
                }
            }
            for (int i = side - 1, last = 0x3fff_ffff; i >= 0; i--) {
                if (marked[j * side + i]) {
                    last = i;
                    // Only this backward pass sets the marked cells themselves, so the original
                    // mask reaches out only through it.
                    rowPass[j * side + i] = true;
                } else if (last - i <= radius) {
                    rowPass[j * side + i] = true;
                }
            }
        }
        for (int i = 0; i < side; i++) {
            for (int j = 0, last = -0x4000_0000; j < side; j++) {
                if (rowPass[j * side + i]) {
                    last = j;
                } else if (j - last <= radius) {
                    out[j * side + i] = true;
                }
            }
            for (int j = side - 1, last = 0x3fff_ffff; j >= 0; j--) {
                if (rowPass[j * side + i]) {
                    last = j;
                    out[j * side + i] = true;
                } else if (last - j <= radius) {
                    out[j * side + i] = true;
                }
            }
        }
        return out;
    }

    /**
     * Clamping x and y and capping x0 and y0 at width-2 keeps all four neighbours inside the grid;
     * at x = width-1, x0 = width-2 and fx = 1, which reads the last column. Both axes use width,
     * so width must be at least 2.
     */
    static float sample(float[] grid, int width, double x, double y) {
        x = Math.max(0, Math.min(width - 1, x));
        y = Math.max(0, Math.min(width - 1, y));
        int x0 = Math.min(width - 2, (int) x), y0 = Math.min(width - 2, (int) y);
        double fx = x - x0, fy = y - y0;
        int at = y0 * width + x0;
        return (float) ((grid[at] * (1 - fx) + grid[at + 1] * fx) * (1 - fy)
                + (grid[at + width] * (1 - fx) + grid[at + width + 1] * fx) * fy);
    }

    /**
     * Other strides leave grid unchanged. Even rows fill their odd columns first, so that odd rows
     * can then average the completed rows above and below; a trailing odd column or row copies its
     * predecessor.
     */
    static void fill(float[] grid, int side, int stride) {
        if (stride != 2) return;
        for (int j = 0; j < side; j += 2) {
            for (int i = 1; i < side; i += 2) {
                int at = j * side + i;
                grid[at] = i + 1 < side ? (grid[at - 1] + grid[at + 1]) / 2f : grid[at - 1];
            }
        }
        for (int j = 1; j < side; j += 2) {
            for (int i = 0; i < side; i++) {
                int at = j * side + i;
                grid[at] = j + 1 < side ? (grid[at - side] + grid[at + side]) / 2f : grid[at - side];
            }
        }
    }

    /** Returns the {@code k}th smallest of the first {@code n} values, partially reordering them. */
    static float select(float[] a, int n, int k) {
        // After a Hoare partition around the middle value, lo..j hold values no greater than pivot
        // and i..hi no smaller, so k lies in one side or in the pivot-equal gap between them.
        for (int lo = 0, hi = n - 1; lo < hi; ) {
            float pivot = a[(lo + hi) >>> 1];
            int i = lo, j = hi;
            while (i <= j) {
                while (a[i] < pivot) i++;
                while (a[j] > pivot) j--;
                if (i <= j) {
                    float t = a[i];
                    a[i++] = a[j];
                    a[j--] = t;
                }
            }
            if (k <= j) hi = j;
            else if (k < i) return a[k];
            else lo = i;
        }
        return a[k];
    }

    /**
     * Blurred value·weight divided by blurred weight lets zero-weight cells borrow from their
     * neighbours; cells whose blurred weight is at most 1e-4 get empty.
     */
    static float[] weighted(float[] values, float[] weights, int width, int radius, float empty) {
        float[] num = new float[values.length], den = weights.clone();
        for (int i = 0; i < num.length; i++) num[i] = values[i] * weights[i];
        blur(num, width, width, radius);
        blur(den, width, width, radius);
        for (int i = 0; i < num.length; i++) num[i] = den[i] > 1e-4f ? num[i] / den[i] : empty;
        return num;
    }

    static void blur(float[] a, int width, int height, int radius) {
        float[] line = new float[Math.max(width, height)], out = new float[line.length];
        for (int pass = 0; pass < 3; pass++) {
            for (int j = 0; j < height; j++) {
                System.arraycopy(a, j * width, line, 0, width);
                box(line, out, width, radius);
                System.arraycopy(out, 0, a, j * width, width);
            }
            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) line[j] = a[j * width + i];
                box(line, out, height, radius);
                for (int j = 0; j < height; j++) a[j * width + i] = out[j];
            }
        }
    }

    private static void box(float[] line, float[] out, int n, int radius) {
        float first = line[0], last = line[n - 1], scale = 1f / (2 * radius + 1);
        double sum = 0;
        for (int k = -radius; k <= radius; k++) sum += line[Math.max(0, Math.min(n - 1, k))];
        for (int i = 0; i < n; i++) {
            out[i] = (float) sum * scale;
            int add = i + radius + 1, drop = i - radius;
            sum += (add < n ? line[add] : last) - (drop >= 0 ? line[drop] : first);
        }
    }
}
