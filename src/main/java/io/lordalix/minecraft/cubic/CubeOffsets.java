package io.lordalix.minecraft.cubic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cube offsets around an origin, as flat parallel arrays. Disc-shaped when
 * {@code verticalRadius < horizontalRadius}, and ordered by distance from the
 * origin. A negative sector keeps that order as it is; a sector pulls the
 * cubes straight ahead to the front.
 */
public final class CubeOffsets {

    private static final ConcurrentHashMap<Long, CubeOffsets> CACHE = new ConcurrentHashMap<>();

    private final int[] dx;
    private final int[] dy;
    private final int[] dz;

    private CubeOffsets(int horizontalRadius, int verticalRadius, int sector) {
        List<int[]> all = new ArrayList<>();
        for (int y = -verticalRadius; y <= verticalRadius; y++) {
            for (int z = -horizontalRadius; z <= horizontalRadius; z++) {
                for (int x = -horizontalRadius; x <= horizontalRadius; x++) {
                    if (within(x, y, z, horizontalRadius, verticalRadius)) {
                        all.add(new int[] {x, y, z});
                    }
                }
            }
        }
        double lookX = sector < 0 ? 0 : ViewOrder.lookX(ViewOrder.sectorYaw(sector));
        double lookZ = sector < 0 ? 0 : ViewOrder.lookZ(ViewOrder.sectorYaw(sector));
        // List.sort is stable, so offsets with equal scores keep their loop order: y first, then
        // z, then x, each from negative to positive.
        all.sort(Comparator.comparingDouble(o -> {
            // Squared distance with the vertical step weighted 1.5 times; the
            // sector bias below scales it further.
            double distance = o[0] * o[0] + o[2] * o[2] + 2.25 * o[1] * o[1];
            if (sector < 0) {
                return distance;
            }
            // The distance is multiplied by the square of this factor, so the bias grows with
            // distance and the origin stays first.
            double later = ViewOrder.later(o[0], o[2], lookX, lookZ, 1.5);
            return distance * later * later;
        }));
        dx = new int[all.size()];
        dy = new int[all.size()];
        dz = new int[all.size()];
        for (int i = 0; i < all.size(); i++) {
            dx[i] = all.get(i)[0];
            dy[i] = all.get(i)[1];
            dz[i] = all.get(i)[2];
        }
    }

    public static CubeOffsets of(int horizontalRadius, int verticalRadius) {
        return of(horizontalRadius, verticalRadius, -1);
    }

    public static CubeOffsets of(int horizontalRadius, int verticalRadius, int sector) {
        // Keys stay distinct only for radii of zero or more and a sector from -1 to 254. The -1
        // default packs to 0 in the low byte.
        return CACHE.computeIfAbsent(
                ((long) horizontalRadius << 40) | ((long) verticalRadius << 8) | (sector + 1),
                key -> new CubeOffsets(horizontalRadius, verticalRadius, sector));
    }

    /** Whether an offset belongs to the set: horizontal circle, vertical clamp. */
    public static boolean within(int dx, int dy, int dz, int horizontalRadius, int verticalRadius) {
        // A radius of r admits dx² + dz² up to r² + r, which rounds the circle outward. With r =
        // 2, (2,1) at 5 is in and (2,2) at 8 is out. The long casts keep large radii from
        // overflowing.
        return Math.abs(dy) <= verticalRadius
                && (long) dx * dx + (long) dz * dz <= (long) horizontalRadius * horizontalRadius + horizontalRadius;
    }

    public int size() {
        return dx.length;
    }

    public int dx(int i) {
        return dx[i];
    }

    public int dy(int i) {
        return dy[i];
    }

    public int dz(int i) {
        return dz[i];
    }
}
