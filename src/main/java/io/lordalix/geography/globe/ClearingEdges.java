package io.lordalix.geography.globe;

/**
 * Finds the long, straight edges of open ground in a DEM window.
 *
 * <p>Each pixel of the square is scored against a test line turned through
 * {@value #DIRECTIONS} directions: the step across the line must be clear,
 * point the same way along the line, and have level ground on both flanks.
 * Gentle slope, low relief and no nearby water gate where edges count at
 * all.</p>
 *
 * <p>From the clear core a frontier follows fainter edges for up to
 * {@value #FOLLOW_METRES} m. The reached pixels make a mask, and under it
 * the square is flowed level by a screened Poisson solve.</p>
 */
final class ClearingEdges {

    /** How far across the test line the step is sampled, in metres. */
    static final double ACROSS_METRES = 75.0;

    /** Half the length of the test line, in metres. */
    static final double LENGTH_METRES = 600.0;

    /** Half the length of the fainter test line the frontier follows. */
    static final double FAINT_LENGTH_METRES = 300.0;

    /** Where the flanking test samples are taken from. */
    static final double FLANK_METRES = 225.0;

    static final double FAINT_FLANK_METRES = 225.0;

    static final double FLANK_SHARE = 0.4;

    static final double FAINT_FLANK_SHARE = 0.5;

    /** The share of the steps along the line that must point the same way. */
    static final double STRAIGHT = 0.92;

    static final double FAINT_STRAIGHT = 0.88;

    /** The step, in metres, beneath which ground offers no edge. */
    static final double LOWEST = 2.5;

    /** The step, in metres, at which an edge counts as too tall. */
    static final double HIGHEST = 40.0;

    /** How far a frontier runs out from the core, in metres. */
    static final double FOLLOW_METRES = 2300.0;

    /** How many axes the test line turns through across the half-turn. */
    static final int DIRECTIONS = 12;

    /** What is smoothed out before anything is tested. */
    static final double TREND_METRES = 300.0;

    static final double BROAD_METRES = 400.0;

    /** A gate slope of it opens completely. */
    static final double FLAT_TO = 0.04;

    static final double FLAT_FROM = 0.06;

    /** A gate variation across the square of it opens completely, in metres. */
    static final double RELIEF_TO = 40.0;

    static final double RELIEF_FROM = 60.0;

    static final double RELIEF_METRES = 1000.0;

    /** Open water around it is not open ground. */
    static final double WATER_METRES = 500.0;

    /** How far the cloth keeps the edge, in metres. */
    static final double DECAY_METRES = 570.0;

    /** The cloth held down along the border and the flowed level inside it. */
    @SuppressWarnings("SpellCheckingInspection")
    record Steps(int from, int side, float[] delta, float[] smooth,
                 float[] band) {
    }

    private ClearingEdges() {
    }

    /**
     * Flows the square at {@code from} level toward its edges, or returns
     * null where the square is not gated open or holds no clear edge.
     *
     * @param dem      the surface the base shows — the cloth is fitted to it
     * @param dry      where there is land above the water
     * @param water    where there is water, for the ground that adjoins it
     * @param span     the window's side in samples
     * @param metres   a sample's footprint in metres
     * @param from     the square's first row and column within the window
     * @param side     the square's side in samples
     */
    static Steps find(final float[] dem, final boolean[] dry,
                      final boolean[] water, final int span,
                      final double metres, final int from, final int side) {
        // The square must lie wholly inside the span-by-span window, since every later index is
        // taken as (from + j) * span + from + i with no further check.
        if (from < 0 || side < 1 || from + side > span) {
            throw new IllegalArgumentException(
                "Square " + from + "+" + side + " is not inside a "
                    + span + "-pixel window");
        }
        // All window arrays are row-major, span by span; all square arrays are side by side.
        final int n = span * span;

        // The trend of the dry ground: heights averaged over land only.
        final float[] land = new float[n];
        final float[] height = new float[n];
        for (int i = 0; i < n; i++) {
            if (dry[i]) {
                land[i] = 1f;
                height[i] = dem[i];
            }
        }
        // The blur reach is rounded to whole samples and is never less than one.
        final int trendReach = px(TREND_METRES / 1.7, metres);
        // num is height itself and is blurred in place. den is a copy, because land is never
        // blurred.
        final float[] num = height;
        final float[] den = land.clone();
        GridFilters.blur(num, span, span, trendReach);
        GridFilters.blur(den, span, span, trendReach);

        final float[] trend = new float[n];
        for (int i = 0; i < n; i++) {
            // Blurring heights and the land weights alike, then dividing, gives the mean over dry
            // pixels only, so water heights never enter. Where almost no land lies in reach the
            // trend is 0 rather than a division by a near-zero weight.
            trend[i] = den[i] > 1e-4f ? num[i] / den[i] : 0f;
        }
        final int relief = px(RELIEF_METRES, metres);
        // The local maximum minus the local minimum of the trend is the relief at each pixel.
        final float[] highest = filter(trend, span, relief, true);
        final float[] lowest = filter(trend, span, relief, false);

        // Water, widened and softened, holds back the ground beside it.
        float[] wet = new float[n];
        for (int i = 0; i < n; i++) {
            if (water[i]) {
                wet[i] = 1f;
            }
        }
        // Water is widened by WATER_METRES and then blurred three samples, so the gate fades out
        // near it rather than stepping.
        wet = filter(wet, span, px(WATER_METRES, metres), true);
        GridFilters.blur(wet, span, span, 3);

        // The gate opens on gentle slope, low relief and no nearby water.
        final int m = side * side;
        final float[] gate = new float[m];
        boolean open = false;
        for (int j = 0; j < side; j++) {
            for (int i = 0; i < side; i++) {
                final int w = (from + j) * span + from + i;
                // Central differences of the trend, in height per metre; the indices are held
                // inside the window array.
                final double gx = (trend[Math.min(n - 1, w + 1)]
                    - trend[Math.max(0, w - 1)]) / (2 * metres);
                final double gy = (trend[Math.min(n - 1, w + span)]
                    - trend[Math.max(0, w - span)]) / (2 * metres);
                // Each factor ramps linearly from 0 to 1. A slope of 0.05 gives 0.5, a relief of
                // 50 m gives 0.5, and a wet value of 1/3 or more shuts the gate.
                gate[j * side + i] = (float) (
                    clamp((FLAT_FROM - Math.hypot(gx, gy)) / (FLAT_FROM - FLAT_TO))
                        * clamp((RELIEF_FROM - (highest[w] - lowest[w]))
                        / (RELIEF_FROM - RELIEF_TO))
                        * clamp(1f - 3f * wet[w]));
                // Only one open pixel is needed to go on. With none, the costly edge tests are
                // skipped.
                open |= gate[j * side + i] > 0f;
            }
        }
        if (!open) {
            return null;
        }

        // Clear edges, tested at full length.
        final int length = px(LENGTH_METRES, metres);
        final int faintLength = px(FAINT_LENGTH_METRES, metres);
        final int across = px(ACROSS_METRES, metres);
        final float[] clear = edges(dem, span, from, side, length,
            across, px(FLANK_METRES, metres), FLANK_SHARE, STRAIGHT);

        // At least one clear edge on dry ground is needed.
        int clearCore = 0;
        // The loops stop at the first clear pixel on dry ground, since only its existence matters.
        for (int j = 0; j < side && clearCore == 0; j++) {
            for (int i = 0; i < side && clearCore == 0; i++) {
                clearCore = clear[j * side + i] > 0.5f
                    && dry[(from + j) * span + from + i] ? 1 : 0;
            }
        }
        if (clearCore == 0) {
            return null;
        }
        // The faint pass runs only once a clear core is known to exist.
        final float[] faint = edges(dem, span, from, side, faintLength,
            across, px(FLANK_METRES, metres), FAINT_FLANK_SHARE,
            FAINT_STRAIGHT);

        // From the clear core, a frontier follows the faint edges on dry
        // ground for up to FOLLOW_METRES worth of steps.
        final int follow = px(FOLLOW_METRES, metres);
        // Holds the step count from the core, or -1 where not yet reached.
        final int[] reached = new int[m];
        java.util.Arrays.fill(reached, -1);
        final java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        final boolean[] along = new boolean[m];
        for (int j = 0; j < side; j++) {
            for (int i = 0; i < side; i++) {
                final int at = j * side + i;
                final int w = (from + j) * span + from + i;
                // Faint pixels on dry ground may carry the frontier; seeds must also be clear.
                along[at] = faint[at] > 0.3f && dry[w];
                if (along[at] && clear[at] > 0.5f) {
                    reached[at] = 0;
                    queue.add(at);
                }
            }
        }
        // This can still be empty when no clear pixel is also faint enough to be along.
        if (queue.isEmpty()) {
            return null;
        }
        while (!queue.isEmpty()) {
            final int at = queue.poll();
            final int j = at / side;
            final int i = at % side;
            final int d = reached[at];
            // Pixels at the limit are kept but do not spread. A diagonal step counts as one, so
            // along a diagonal the reach is about √2 × FOLLOW_METRES.
            if (d >= follow) {
                continue;
            }
            for (int q = Math.max(0, j - 1);
                 q <= Math.min(side - 1, j + 1); q++) {
                for (int p = Math.max(0, i - 1);
                     p <= Math.min(side - 1, i + 1); p++) {
                    final int next = q * side + p;
                    // Marking on enqueue puts each pixel in the queue at most once, with its least
                    // step count.
                    if (along[next] && reached[next] < 0) {
                        reached[next] = d + 1;
                        queue.add(next);
                    }
                }
            }
        }

        // The reached pixels, widened by a max filter, softened into a
        // lip, and weighted by the gate.
        float[] mask = new float[m];
        for (int i = 0; i < m; i++) {
            if (reached[i] >= 0) {
                mask[i] = 1f;
            }
        }
        // Widened by ACROSS_METRES so the mask covers the step samples on both sides of the line.
        mask = filter(mask, side, px(ACROSS_METRES, metres), true);
        GridFilters.blur(mask, side, side, 1);
        boolean any = false;
        for (int at = 0; at < m; at++) {
            // Doubling restores full weight where the blur halved it, so a blurred 0.3 becomes
            // 0.6.
            mask[at] = Math.min(1f, 2f * mask[at]) * gate[at];
            any |= mask[at] > 0.01f;
        }
        // Null where the gate is shut everywhere the frontier ran.
        return any ? levelled(dem, span, from, side, mask, metres) : null;
    }

    /**
     * Scores each pixel of the square from 0 to 1 as the best over all DIRECTIONS. Results are
     * row-major, side by side.
     */
    static float[] edges(final float[] dem, final int span,
                         final int from, final int side,
                         final int length, final int across,
                         final int flank, final double keepShare,
                         final double keepAlong) {
        // A test line reaches its half-length beyond the square, so every
        // pixel of the square can stand in the middle of one — and the
        // samples the line sums are computed once per direction, not once
        // per line.
        final int ext = side + 2 * length;
        final int m = side * side;
        final float[] best = new float[m];

        final float[] step = new float[ext * ext];
        final float[] size = new float[ext * ext];
        final float[] rise = new float[ext * ext];
        final float[] sum = new float[m];
        final float[] total = new float[m];
        final float[] flanks = new float[m];
        final int count = 2 * length + 1;
        for (int direction = 0; direction < DIRECTIONS; direction++) {
            // Only a half-turn is needed because the score uses |sum|, so a line and its reverse
            // score alike; twelve directions lie 15° apart.
            final double angle = Math.PI * direction / DIRECTIONS;
            final double ty = Math.sin(angle);
            final double tx = Math.cos(angle);
            // (nx, ny) is the normal of the line direction (tx, ty).
            final double ny = Math.cos(angle);
            final double nx = -Math.sin(angle);
            final int ay = (int) Math.round(across * ny);
            final int ax = (int) Math.round(across * nx);
            final int by = (int) Math.round(flank * ny);
            final int bx = (int) Math.round(flank * nx);

            final int origin = from - length;
            for (int j = 0; j < ext; j++) {
                for (int i = 0; i < ext; i++) {
                    final int y = origin + j;
                    final int x = origin + i;
                    // at() clamps to the window edge, so samples past it repeat the border value.
                    final float p2 = at(dem, span, y + ay, x + ax);
                    final float m2 = at(dem, span, y - ay, x - ax);
                    final float p5 = at(dem, span, y + by, x + bx);
                    final float m5 = at(dem, span, y - by, x - bx);
                    final int e = j * ext + i;
                    // step keeps its sign and size does not, so |Σ step| / Σ size is 1 only when
                    // every step along the line points the same way.
                    step[e] = p2 - m2;
                    size[e] = Math.abs(p2 - m2);
                    // The larger step between the flank and the edge
                    // sample, on either side.
                    rise[e] = Math.max(Math.abs(p5 - p2), Math.abs(m2 - m5));
                }
            }

            java.util.Arrays.fill(sum, 0f);
            java.util.Arrays.fill(total, 0f);
            java.util.Arrays.fill(flanks, 0f);
            for (int k = -length; k <= length; k++) {
                // Adding length keeps the offsets non-negative, and j + oy stays below ext,
                // because |round(k·t)| ≤ length.
                final int oy = (int) Math.round(k * ty) + length;
                final int ox = (int) Math.round(k * tx) + length;
                for (int j = 0; j < side; j++) {
                    final int row = j * side;
                    final int e = (j + oy) * ext + ox;
                    for (int i = 0; i < side; i++) {
                        sum[row + i] += step[e + i];
                        total[row + i] += size[e + i];
                        flanks[row + i] += rise[e + i];
                    }
                }
            }

            for (int i = 0; i < m; i++) {
                // The mean step across the line; weaker ones are skipped outright.
                final double s = Math.abs(sum[i]) / count;
                if (s < LOWEST) {
                    continue;
                }
                // How much of the steps along the line point the same way.
                final double straight = Math.abs(sum[i]) / (total[i] + 1e-6);
                // The steps on the flanks, against the step across the line:
                // a level edge has level ground on either side.
                final double level = flanks[i] / count / (s + 1e-6);
                // altitude runs from 0 at 2.5 m to 1 at 4.5 m. facet is 1 up to 30 m and 0 at 40
                // m.
                final double altitude = clamp((s - LOWEST) / 2.0);
                final double facet = clamp((HIGHEST - s) / 10.0);
                // With a share of 0.4 the flank factor is 1 up to 0.25 and 0 from 0.4. With a
                // straightness of 0.92 the face factor is 0 at 0.92 and 1 at 0.97.
                final double flat = clamp((keepShare - level) / 0.15);
                final double face = clamp((straight - keepAlong) / 0.05);
                final double score = altitude * facet * flat * face;
                if (score > best[i]) {
                    best[i] = (float) score;
                }
            }
        }
        return best;
    }

    /**
     * The flow: under the mask the slope relative to the broad surface is
     * cancelled, and the height change that does so is solved for.
     */
    private static Steps levelled(final float[] dem, final int span,
                                  final int from, final int side,
                                  final float[] mask,
                                  final double metres) {
        final int m = side * side;
        // The broad surface is kept; only the detail above it is levelled.
        final float[] broad = dem.clone();
        GridFilters.blur(broad, span, span, px(BROAD_METRES / 1.7, metres));
        // Full strength where the edge runs, easing down across the lip.
        final float[] dx = new float[m];
        final float[] dy = new float[m];
        for (int j = 0; j < side; j++) {
            for (int i = 0; i < side; i++) {
                final int at = j * side + i;
                final int w = (from + j) * span + from + i;
                if (i + 1 < side) {
                    // A link between two pixels takes the larger mask weight, so links touching
                    // the mask count. Links off the last column or row stay 0.
                    final float weight = Math.max(mask[at], mask[at + 1]);
                    if (weight > 0f) {
                        // The target gradient is the negated detail gradient, scaled by the
                        // weight.
                        dx[at] = -weight * (dem[w + 1] - dem[w]
                            - (broad[w + 1] - broad[w]));
                    }
                }
                if (j + 1 < side) {
                    final float weight = Math.max(mask[at], mask[at + side]);
                    if (weight > 0f) {
                        dy[at] = -weight * (dem[w + span] - dem[w]
                            - (broad[w + span] - broad[w]));
                    }
                }
            }
        }
        final float[] b = new float[m];
        for (int j = 0; j < side; j++) {
            for (int i = 0; i < side; i++) {
                final int at = j * side + i;
                float div = dx[at] + dy[at];
                if (i > 0) {
                    div -= dx[at - 1];
                }
                if (j > 0) {
                    div -= dy[at - side];
                }
                // Backward differences of the forward-difference field give its divergence, so
                // solving with b = -div matches the target gradients in the least-squares sense.
                b[at] = -div;
            }
        }

        final double decay = DECAY_METRES / metres;
        // λ = 1/decay², with decay in samples, lets the correction fade over about DECAY_METRES.
        // At 30 m samples, decay is 19 and λ is about 0.0028.
        final float[] delta = solve(b, side, 1.0 / (decay * decay));
        final float[] smooth = new float[m];
        for (int j = 0; j < side; j++) {
            for (int i = 0; i < side; i++) {
                final int at = j * side + i;
                smooth[at] = dem[(from + j) * span + from + i] + delta[at];
            }
        }
        // smooth, delta and band are all side by side, addressed from the square's corner.
        GridFilters.blur(smooth, side, side,
            px(ACROSS_METRES, metres));
        // The band is the mask, softened once more and boosted.
        final float[] band = mask.clone();
        GridFilters.blur(band, side, side, 1);
        for (int i = 0; i < m; i++) {
            band[i] = Math.min(1f, 1.5f * band[i]);
        }
        return new Steps(from, side, delta, smooth, band);
    }

    /** Solves (lambda - Laplacian) x = b by at most twelve multigrid V-cycles. */
    static float[] solve(final float[] b, final int side, final double lambda) {
        // Starts from zero. norm is ‖b‖².
        final double[] x = new double[side * side];
        final double[] rhs = new double[side * side];
        double norm = 0;
        for (int i = 0; i < rhs.length; i++) {
            rhs[i] = b[i];
            norm += rhs[i] * rhs[i];
        }
        for (int cycle = 0; cycle < 12; cycle++) {
            cycle(x, rhs, side, lambda, 1);
            // Stops once the squared residual falls under 1e-8 of ‖b‖², a relative residual of
            // 1e-4. With b all zero the test never passes, so all twelve cycles run and x stays
            // zero.
            if (residual(x, rhs, side, lambda, 1, null) < 1e-8 * norm) {
                break;
            }
        }
        final float[] out = new float[x.length];
        for (int i = 0; i < x.length; i++) {
            out[i] = (float) x[i];
        }
        return out;
    }

    private static void cycle(final double[] x, final double[] b,
                              final int side, final double lambda,
                              final double h) {
        // On grids this small, many sweeps stand in for an exact solve.
        if (side <= 4) {
            for (int sweep = 0; sweep < 50; sweep++) {
                relax(x, b, side, lambda, h);
            }
            return;
        }
        relax(x, b, side, lambda, h);
        relax(x, b, side, lambda, h);

        final double[] r = new double[side * side];
        residual(x, b, side, lambda, h, r);
        // Odd sides keep a last partial block; count makes each coarse value a true mean.
        final int coarse = (side + 1) / 2;
        final double[] rc = new double[coarse * coarse];
        final double[] ec = new double[coarse * coarse];
        final int[] count = new int[coarse * coarse];
        for (int j = 0; j < side; j++) {
            for (int i = 0; i < side; i++) {
                final int c = (j >> 1) * coarse + (i >> 1);
                rc[c] += r[j * side + i];
                count[c]++;
            }
        }
        for (int c = 0; c < rc.length; c++) {
            rc[c] /= count[c];
        }
        // The coarse correction starts at zero, on twice the spacing.
        cycle(ec, rc, coarse, lambda, 2 * h);

        // Bilinear prolongation of the coarse correction.
        for (int j = 0; j < side; j++) {
            for (int i = 0; i < side; i++) {
                // Coarse pixel c is centred on fine coordinate 2c + 1, so fine pixel i sits at
                // coarse (i - 0.5) / 2. For example, i = 3 gives 1.25, weighted 0.75 on coarse 1
                // and 0.25 on coarse 2.
                final double u = (i - 0.5) / 2.0;
                final double v = (j - 0.5) / 2.0;
                final int i0 = Math.max(0,
                    Math.min(coarse - 1, (int) Math.floor(u)));
                final int j0 = Math.max(0,
                    Math.min(coarse - 1, (int) Math.floor(v)));
                final int i1 = Math.min(coarse - 1, i0 + 1);
                final int j1 = Math.min(coarse - 1, j0 + 1);
                final double fu = Math.max(
                    0, Math.min(1, u - i0));
                final double fv = Math.max(
                    0, Math.min(1, v - j0));
                x[j * side + i] += (ec[j0 * coarse + i0] * (1 - fu)
                    + ec[j0 * coarse + i1] * fu) * (1 - fv)
                    + (ec[j1 * coarse + i0] * (1 - fu)
                    + ec[j1 * coarse + i1] * fu) * fv;
            }
        }
        relax(x, b, side, lambda, h);
        relax(x, b, side, lambda, h);
    }

    private static void relax(final double[] x, final double[] b,
                              final int side, final double lambda,
                              final double h) {
        final double scale = 1.0 / (h * h);
        // Red-black order: colour 0 updates the pixels with i + j even, and colour 1 then uses
        // their new values.
        for (int colour = 0; colour < 2; colour++) {
            for (int j = 0; j < side; j++) {
                for (int i = (j + colour) & 1; i < side; i += 2) {
                    final int at = j * side + i;
                    int k = 0;
                    double around = 0;
                    if (i > 0) {
                        around += x[at - 1];
                        k++;
                    }
                    if (i + 1 < side) {
                        around += x[at + 1];
                        k++;
                    }
                    if (j > 0) {
                        around += x[at - side];
                        k++;
                    }
                    if (j + 1 < side) {
                        around += x[at + side];
                        k++;
                    }
                    // Solves the pixel's row exactly. Only neighbours inside the grid count, which
                    // gives a zero-flux border.
                    x[at] = (b[at] + around * scale) / (lambda + k * scale);
                }
            }
        }
    }

    /**
     * r = b - (λ - Laplacian) x, stored only when r is given. Returns the sum of squares.
     */
    private static double residual(final double[] x, final double[] b,
                                   final int side, final double lambda,
                                   final double h, final double[] r) {
        final double scale = 1.0 / (h * h);
        double sum = 0;
        for (int j = 0; j < side; j++) {
            for (int i = 0; i < side; i++) {
                final int at = j * side + i;
                int k = 0;
                double around = 0;
                if (i > 0) {
                    around += x[at - 1];
                    k++;
                }
                if (i + 1 < side) {
                    around += x[at + 1];
                    k++;
                }
                if (j > 0) {
                    around += x[at - side];
                    k++;
                }
                if (j + 1 < side) {
                    around += x[at + side];
                    k++;
                }
                final double rest = b[at] - (lambda + k * scale) * x[at]
                    + around * scale;
                if (r != null) {
                    r[at] = rest;
                }
                sum += rest * rest;
            }
        }
        return sum;
    }

    private static float at(final float[] dem, final int span,
                            final int y, final int x) {
        return dem[Math.max(0, Math.min(span - 1, y)) * span
            + Math.max(0, Math.min(span - 1, x))];
    }

    /** A separable max (or min) filter over a square of the given radius. */
    static float[] filter(final float[] a, final int width,
                          final int radius, final boolean highest) {
        final float[] rows = new float[a.length];
        final float[] out = new float[a.length];
        for (int j = 0; j < width; j++) {
            for (int i = 0; i < width; i++) {
                // The window is clipped at the grid edge; it always holds the pixel itself.
                float most = a[j * width + i];
                for (int k = Math.max(0, i - radius);
                     k <= Math.min(width - 1, i + radius); k++) {
                    most = highest ? Math.max(most, a[j * width + k])
                        : Math.min(most, a[j * width + k]);
                }
                rows[j * width + i] = most;
            }
        }
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < width; j++) {
                float most = rows[j * width + i];
                for (int k = Math.max(0, j - radius);
                     k <= Math.min(width - 1, j + radius); k++) {
                    most = highest ? Math.max(most, rows[k * width + i])
                        : Math.min(most, rows[k * width + i]);
                }
                out[j * width + i] = most;
            }
        }
        return out;
    }

    private static int px(final double reach, final double metres) {
        // Rounds to whole samples, never below one.
        return Math.max(1, (int) Math.round(reach / metres));
    }

    private static double clamp(final double t) {
        return Math.min(1, Math.max(0, t));
    }
}
