package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.cubic.far.Far;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * View limits of one far-view zoom setting.
 */
final class FarZoom {
    /**
     * Zoom 1.6 gives level floor(2 * log2 1.6) = 1, so every view built by at has at least one
     * zoom step.
     */
    static final double MIN = 1.6;
    /**
     * Zoom 128 gives level 2 * log2 128 = 14, which matches the upper clamp of MAX_STEPS.
     */
    static final double MAX = 128.0;
    /** Column budget for zoomed views, overridable by system property. */
    static final int MAX_COLUMNS = Math.max(1, Integer.getInteger("lordalix.far.zoomColumns", 8000));
    /** Cap on the zoom steps, overridable by system property. */
    static final int MAX_STEPS = Math.clamp(Integer.getInteger("lordalix.far.zoomSteps", 14), 1, 14);
    /**
     * Padding in blocks added to column bounds in the view tests and the drop, and the eye's
     * height above y in Horizon.
     */
    private static final int CAMERA = 32;
    private static final double BOB_PITCH = Math.toRadians(0.5);
    private static final double BOB_ROLL = Math.toRadians(0.3);
    /** Bob amount below which bobbing counts as off. */
    private static final float BOB_MIN = 0.005f;
    /** How many calls bobbing stays held after it stops - see {@link #bobHold}/{@link #bobs}. */
    static final int BOB_HOLD = 20;
    /** Curvature is rounded up to powers of this step. */
    private static final double CURVE_STEP = 1.25;

    /** Zoom factor, a power of sqrt(2). */
    final double zoom;
    final int x, y, z, height;
    private final int yaw, pitch, spreadSteps, aspectSteps;
    /** The capped zoom steps, and the uncapped ones that set the view angle. */
    private final int zoomSteps, viewSteps;
    private final boolean bobbing;
    private final float curvature;
    private final double dx, dy, dz;
    /** Cosine of the widened view cone's half-angle. */
    private final double cone;
    /** Outward normals of the four padded window sides; empty when only the cone is tested. */
    private final double[][] sides;

    private FarZoom(int zoomSteps, int x, int y, int z, int height, int yaw, int pitch, int spreadSteps, int viewSteps,
            int aspectSteps, boolean bobbing, float curvature) {
        this.zoomSteps = zoomSteps;
        this.viewSteps = viewSteps;
        this.bobbing = bobbing;
        this.curvature = curvature;
        // For example, 3 steps give 2^1.5 ≈ 2.83 and 14 steps give 128.
        zoom = Math.pow(2, zoomSteps / 2.0);
        this.x = x;
        this.y = y;
        this.z = z;
        this.height = height;
        this.yaw = yaw;
        this.pitch = pitch;
        this.spreadSteps = spreadSteps;
        // Uses the uncapped viewSteps, so capping the zoom steps leaves the angle and its quantum
        // unchanged. For example, spread 100 and viewSteps 2 give atan(0.5) ≈ 0.464 rad.
        var half = Math.atan(spreadSteps / 100.0 / Math.pow(2, viewSteps / 2.0));
        var step = step(half);
        var yaw0 = yaw * step;
        var pitch0 = pitch * step;
        // Unit view direction, rebuilt from the whole-step yaw and pitch; it is the same vector
        // that sides builds as forward.
        dx = -Math.sin(yaw0) * Math.cos(pitch0);
        dy = -Math.sin(pitch0);
        dz = Math.cos(yaw0) * Math.cos(pitch0);
        // Widen the cone by one angular step and, while bobbing, by the bob's pitch.
        var reach = half + step + (bobbing ? BOB_PITCH : 0.0);
        // Capped at a right angle, so cone never drops below 0.
        cone = Math.cos(Math.min(Math.PI / 2, reach));
        this.aspectSteps = aspectSteps;
        // An aspect of 0 leaves only the cone test.
        this.sides = aspectSteps > 0
                ? sides(Math.tan(half), aspectSteps / 100.0, step, bobbing, yaw0, pitch0)
                : new double[0][];
    }

    /** Side planes of the aspect-widened window; empty when no plane set is safe. */
    private static double[][] sides(double drop, double aspect, double step, boolean bobbing, double yaw, double pitch) {
        // drop is the tangent to the window's corner; aspect splits it into vertical and
        // horizontal parts. For example, drop 1 and aspect 1 give 0.707 each.
        var baseDrop = drop / Math.sqrt(1 + aspect * aspect);
        var baseHalf = baseDrop * aspect;
        var spreadX = Math.atan(baseHalf) + step;
        var spreadY = Math.atan(baseDrop) + step;
        if (bobbing) {
            // Widen by the bob's pitch and by the roll turning each side into the other.
            var w = spreadX;
            var h = spreadY;
            spreadX = w + BOB_ROLL * (h + BOB_PITCH);
            spreadY = h + BOB_PITCH + BOB_ROLL * w;
        }
        // Spreads of a right angle or more give no usable planes; the cone alone stays.
        if (!(spreadX < Math.PI / 2) || !(spreadY < Math.PI / 2)) {
            return new double[0][];
        }
        var forward = new double[]{-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
        var right = new double[]{Math.cos(yaw), 0, Math.sin(yaw)};
        // up is right × forward.
        var up = new double[]{right[1] * forward[2] - right[2] * forward[1],
                right[2] * forward[0] - right[0] * forward[2],
                right[0] * forward[1] - right[1] * forward[0]};
        var tanX = Math.tan(spreadX);
        var tanY = Math.tan(spreadY);
        var sides = new double[4][3];
        for (var i = 0; i < 3; i++) {
            // A point relative to the eye is outside side 0 when its right component exceeds tanX
            // times its forward component; the other sides mirror this.
            sides[0][i] = right[i] - tanX * forward[i];
            sides[1][i] = -right[i] - tanX * forward[i];
            sides[2][i] = up[i] - tanY * forward[i];
            sides[3][i] = -up[i] - tanY * forward[i];
        }
        return sides;
    }

    /** Angular quantum of yaw and pitch: a quarter of the half-angle. */
    private static double step(double half) {
        return half / 4;
    }

    /** Zoom steps of this view. */
    int steps() {
        return zoomSteps;
    }

    /** The same view with its zoom steps lowered to at most {@code steps}. */
    FarZoom limited(int steps) {
        // Keeps viewSteps, so the limited view has the same angle and the same yaw and pitch
        // quanta.
        return steps >= zoomSteps ? this
                : new FarZoom(steps, x, y, z, height, yaw, pitch, spreadSteps, viewSteps, aspectSteps, bobbing, curvature);
    }

    /** Whether bobbing is enabled and currently moving the view. */
    static boolean bobs(boolean option, float bob, float previousBob) {
        return option && Math.max(bob, previousBob) > BOB_MIN;
    }

    /**
     * Returns BOB_HOLD while bobbing, then one less per call down to 0. Turning the option off
     * resets it to 0 at once.
     */
    static int bobHold(boolean option, float bob, float previousBob, int hold) {
        return bobs(option, bob, previousBob) ? BOB_HOLD : option ? Math.max(0, hold - 1) : 0;
    }

    /**
     * Quantizes the view: eye coordinates to a 32-block grid and angles to whole steps. Returns
     * {@code previous} when nothing changed, and null below the minimum zoom.
     */
    @Nullable
    static FarZoom at(double zoom, double spread, double aspect, boolean bobbing, float curvature,
                      double x, double y, double z, double height, float yawDegrees, float pitchDegrees,
                      @Nullable FarZoom previous) {
        // Negated so that NaN also returns null.
        if (!(zoom >= MIN)) {
            return null;
        }
        // For example, zoom 3 gives floor(2 * 1.585) = 3. Zooms above MAX count as MAX.
        var level = (int) Math.floor(2 * Math.log(Math.min(zoom, MAX)) / Math.log(2));
        // Rounded up to hundredths, so 0.333 becomes 34.
        var spreadSteps = (int) Math.ceil(spread * 100);
        // Yaw and pitch are divided by the same step that the constructor multiplies back. Any
        // positive aspect keeps at least 1 step, so it still gets side planes.
        var current = new FarZoom(Math.min(level, MAX_STEPS), round(x), round(y), round(z), round(Math.max(0, height)),
                (int) Math.round(Math.toRadians(yawDegrees) / step(Math.atan(spreadSteps / 100.0 / Math.pow(2, level / 2.0)))),
                (int) Math.round(Math.toRadians(pitchDegrees) / step(Math.atan(spreadSteps / 100.0 / Math.pow(2, level / 2.0)))),
                spreadSteps, level, aspect > 0 ? Math.max(1, (int) Math.floor(aspect * 100)) : 0, bobbing, curve(curvature));
        // An equal view returns the earlier instance, so identity changes only when the quantized
        // view does.
        return current.equals(previous) ? previous : current;
    }

    /** Rounds to the 32-block grid. */
    private static int round(double position) {
        // Half-way values round up. For example, 47 gives 32 and 48 gives 64.
        return (int) Math.round(position / 32) * 32;
    }

    /** Rounds curvature up to a power of {@link #CURVE_STEP}, so small changes keep the same view. */
    private static float curve(float curvature) {
        // For example, 1.3 rounds up to 1.25² = 1.5625 and 1.0 stays 1. Zero, negative and NaN
        // give 0.
        return curvature > 0
                ? (float) Math.pow(CURVE_STEP, Math.ceil(Math.log(curvature) / Math.log(CURVE_STEP)))
                : 0;
    }

    /** Whether level {@code l} of column (cx,cz) should be refined for this view. */
    boolean refined(int l, int cx, int cz, @Nullable Box below) {
        return refined(l, cx, cz, below, null);
    }

    boolean refined(int l, int cx, int cz, @Nullable Box below, @Nullable Horizon horizon) {
        // Levels 0 and 1 are never refined.
        if (l <= 1) {
            return false;
        }
        var width = Far.width(l);
        var hx = (cx + 0.5) * width - x;
        var hz = (cz + 0.5) * width - z;
        // Gap from the eye to the column's range, with its bottom lowered by the curvature drop;
        // it is 0 when the eye lies inside that range.
        var height = below == null ? this.height
                : Math.max(0, Math.max(below.lowY() - drop(cx, cz, width) - y, y - below.highY()));
        // The column is refined only while both its horizontal distance and its vertical gap are
        // within hole(l) × width × zoom.
        if (Math.max(Math.sqrt(hx * hx + hz * hz), height) > Far.hole(l) * width * zoom) {
            return false;
        }
        // Without column bounds only the distance test applies.
        return below == null
                || (inView(cx, cz, width, below.lowY(), below.highY())
                && (horizon == null || !horizon.hidden((cx + 0.5) * width, (cz + 0.5) * width, width, below.highY() + 2 * below.voxel())));
    }

    Horizon horizon() {
        // Inner instance that reads this view's x, y and z.
        return this.new Horizon();
    }

    /** Whether a square of the given width around (cx, cz) can lie within the view cone horizontally. */
    boolean across(double cx, double cz, double width) {
        var ox = cx - x;
        var oz = cz - z;
        var distance = Math.sqrt(ox * ox + oz * oz);
        // 0.75 × width covers the square's half-diagonal of about 0.707 × width.
        var radius = width * 0.75 + CAMERA;
        if (distance <= radius) {
            return true;
        }
        // Horizontal length of the unit view direction.
        var flat = Math.sqrt(dx * dx + dz * dz);
        var half = Math.acos(cone);
        // A view steep enough that the cone covers every horizontal direction.
        if (flat <= Math.sin(half)) {
            return true;
        }
        // Past this point distance exceeds radius, so both asin arguments stay at or below 1.
        var spread = Math.asin(Math.sin(half) / flat) + Math.asin(radius / distance);
        var along = (ox * dx + oz * dz) / (distance * flat);
        // Clamped so that rounding cannot push acos outside its domain.
        return Math.acos(Math.max(-1, Math.min(1, along))) <= spread;
    }

    /** Tracks the steepest terrain per direction and distance band, to hide columns behind it. */
    final class Horizon {
        /**
         * Directions around the eye, each about 0.0015 rad wide.
         */
        private static final int BINS = 4096;
        private static final int BANDS = 26;
        private static final double BIN = 2 * Math.PI / BINS;
        /**
         * Indexed band * BINS + bin. A bin holds the steepest slope in it: height over the eye
         * divided by horizontal distance.
         */
        private final float[] steepest = new float[BANDS * BINS];
        /**
         * slack widens every column's distance range by 24 blocks.
         */
        private final double eye = y + CAMERA, slack = 24;

        private Horizon() {
            // Negative infinity means no occluder, so an empty bin hides nothing.
            Arrays.fill(steepest, Float.NEGATIVE_INFINITY);
        }

        /** Records a column's ground as an occluder. */
        void add(double cx, double cz, double size, double ground, double voxel) {
            var vx = cx - x;
            var vz = cz - z;
            var distance = Math.sqrt(vx * vx + vz * vz);
            var half = size / 2;
            var nearest = distance - half - slack;
            var farthest = distance + half + slack;
            // Columns within 64 blocks never occlude, and hidden never hides them.
            if (nearest <= 64) {
                return;
            }
            // Ground above the eye counts at its farthest edge, ground below at its nearest.
            var top = ground - 2 * voxel - eye;
            var steep = top / (top > 0 ? farthest : nearest);
            // Narrowed by the slack, so only directions the column surely covers are recorded.
            var spread = Math.asin(half / distance) - Math.asin(Math.min(1, slack / distance));
            if (spread <= 0) {
                return;
            }
            var angle = Math.atan2(vz, vx);
            // Only bins lying wholly inside the angle range: ceil on the start edge, floor minus
            // one on the end edge.
            var first = (int) Math.ceil((angle - spread) / BIN);
            var last = (int) Math.floor((angle + spread) / BIN) - 1;
            // The band is the bit length of the far edge, so band b holds far edges below 2^b. For
            // example, 300 falls in band 9.
            var band = Math.min(BANDS - 1, 64 - Long.numberOfLeadingZeros((long) Math.ceil(farthest)));
            for (var bin = first; bin <= last; bin++) {
                // floorMod wraps the negative bins that atan2 produces.
                var at = band * BINS + Math.floorMod(bin, BINS);
                if (steep > steepest[at]) {
                    steepest[at] = (float) steep;
                }
            }
        }

        /** Carries each band's steepest slopes into all farther bands. */
        void finish() {
            // Must run after every add and before hidden. Afterwards each band holds the maximum
            // over itself and all nearer bands.
            for (var band = 1; band < BANDS; band++) {
                for (var bin = 0; bin < BINS; bin++) {
                    var at = band * BINS + bin;
                    steepest[at] = Math.max(steepest[at], steepest[at - BINS]);
                }
            }
        }

        /** Whether a column's top lies below the recorded horizon in every direction it covers. */
        boolean hidden(double cx, double cz, double size, double top) {
            var vx = cx - x;
            var vz = cz - z;
            var distance = Math.sqrt(vx * vx + vz * vz);
            var half = size * Math.sqrt(0.5);
            var nearest = distance - half - slack;
            var farthest = distance + half + slack;
            if (nearest <= 64) {
                return false;
            }
            var height = top - eye;
            // The steepest slope the top can have: the nearest edge when it is above the eye, the
            // farthest when it is below.
            var shallow = height / (height > 0 ? nearest : farthest);
            // Widened by the slack, which is the opposite of add.
            var spread = Math.asin(Math.min(1, (half + slack) / distance));
            if (spread >= Math.PI / 2) {
                return false;
            }
            var angle = Math.atan2(vz, vx);
            // floor(log2 nearest). For example, 300 gives band 8, whose cumulative slopes come
            // from occluders ending below 256, wholly in front.
            var band = Math.min(BANDS - 1, 63 - Long.numberOfLeadingZeros((long) nearest));
            for (int bin = (int) Math.floor((angle - spread) / BIN), last = (int) Math.floor((angle + spread) / BIN);
                 bin <= last; bin++) {
                // Negated so that empty bins and NaN both count as visible.
                if (!(steepest[band * BINS + Math.floorMod(bin, BINS)] > shallow))
                    return false;
            }
            return true;
        }
    }

    /** Vertical bounds of a column. */
    interface Box {
        double lowY();

        double highY();

        double voxel();
    }

    /** How far the earth's curvature drops a column below the eye. */
    double drop(int cx, int cz, int width) {
        return EarthView.drop((double) cx * width, (double) (cx + 1) * width, (double) cz * width, (double) (cz + 1) * width,
                x, z, CAMERA, curvature);
    }

    /** Whether the column's padded bounding box can intersect the widened view. */
    private boolean inView(int cx, int cz, int width, double lowY, double highY) {
        // Lowers the bottom of the box by the curvature drop, as refined does for height.
        lowY -= drop(cx, cz, width);
        var dx = (cx + 0.5) * width - this.x;
        var dy = (lowY + highY) / 2 - this.y;
        var dz = (cz + 0.5) * width - this.z;
        var halfY = (highY - lowY) / 2;
        // Radius of the box's bounding sphere: half-diagonal sqrt(0.5) × width horizontally and
        // halfY vertically.
        var radius = Math.sqrt(0.5 * width * width + halfY * halfY);
        var dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist <= radius + CAMERA)
            return true;
        var along = Math.acos(Math.max(-1, Math.min(1, (dx * this.dx + dy * this.dy + dz * this.dz) / dist)));
        // Sphere-against-cone test, with the sphere padded by CAMERA.
        if (along > Math.acos(cone) + Math.asin(Math.min(1, (radius + CAMERA) / dist)))
            return false;
        var across = width / 2.0 + CAMERA;
        var up = halfY + CAMERA;
        for (var side : sides) {
            // The box is outside a plane when its centre's signed distance exceeds the box's
            // padded half-extents projected on the normal.
            if (dx * side[0] + dy * side[1] + dz * side[2] > across * (Math.abs(side[0]) + Math.abs(side[2])) + up * Math.abs(side[1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Alignment to the key's centre column: 1 along the view direction, -1 opposite it.
     */
    double central(long key) {
        var level = Far.level(key);
        var width = Far.width(level);
        var dx = (Far.x(key) + 0.5) * width - x;
        var dz = (Far.z(key) + 0.5) * width - z;
        // Aims at a point height blocks below the eye over the column centre. Since the direction
        // is unit length, the result is a cosine in [-1, 1].
        var height = -this.height;
        var dist = Math.sqrt(dx * dx + height * height + dz * dz);
        if (dist == 0)
            return 1;
        return (dx * this.dx + height * this.dy + dz * this.dz) / dist;
    }

    @Override
    public boolean equals(Object other) {
        // Compares only the quantized inputs; zoom, the direction, cone and sides all follow from
        // them.
        return other instanceof FarZoom that
                && that.zoomSteps == zoomSteps && that.viewSteps == viewSteps
                && that.x == x && that.y == y && that.z == z && that.height == height
                && that.yaw == yaw && that.pitch == pitch && that.spreadSteps == spreadSteps && that.aspectSteps == aspectSteps
                && that.bobbing == bobbing && that.curvature == curvature;
    }

    @Override
    public int hashCode() {
        var hash = zoomSteps * 31 + viewSteps;
        for (var value : new int[]{x, y, z, height, yaw, pitch, spreadSteps, aspectSteps, bobbing ? 1 : 0, Float.floatToIntBits(curvature)}) {
            hash = hash * 31 + value;
        }
        return hash;
    }

    @Override
    public String toString() {
        // For example, 3 steps print as "2.8x".
        return String.format("%.1fx", zoom);
    }

}
