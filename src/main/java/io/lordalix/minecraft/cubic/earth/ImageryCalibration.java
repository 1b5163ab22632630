package io.lordalix.minecraft.cubic.earth;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.lordalix.geography.GeoPoint;
import io.lordalix.geography.globe.GroundPalette;
import io.lordalix.geography.globe.ImagerySource;
import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.Cubic;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.CubicSettings;
import io.lordalix.minecraft.cubic.ServerCubeWorld;
import io.lordalix.minecraft.cubic.gen.SurfaceGenerator;
import io.lordalix.minecraft.platform.Loader;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.class_124;
import net.minecraft.class_1959;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * Measures how well the generated ground's colours match the satellite imagery of the place.
 *
 * <p>{@code /cubes calibrate [size]} renders four panels of the {@code size} blocks square around
 * the player: the imagery as the source reads it, the ground the generator produces without
 * imagery, the ground it produces with imagery, and a heat map of the colour gap between the
 * satellite and the generation without imagery (blue none, red 24 or more). A text file next to
 * the picture groups the land pixels by the generated surface and biome and says what each group
 * measures there. Both files go to {@code lordalix/calibration} in the game directory.
 */
public final class ImageryCalibration {

    /** One panel is this many pixels square; the block size adapts to the size asked for. */
    private static final int PIXELS = 384;
    /** White pixels between two panels. */
    private static final int GAP = 8;
    /** A group whose mean colour gap is above this is marked as unlike the place. */
    private static final double OFF = 12.0;

    // palette ground block -> its reference colour, so a surface can be scored against the pixel
    private static final Map<class_2680, Integer> GROUND_RGB = new HashMap<>();
    static {
        // Keys are the default block states of the palette grounds, so colour() only finds a top
        // block here when it is in its default state.
        for (GroundPalette.Ground ground : GroundPalette.Ground.values())
            GROUND_RGB.put(class_7923.field_41175.method_10223(
                    class_2960.method_60656(ground.id())).method_9564(), ground.rgb);
    }

    private ImageryCalibration() {
    }

    /** Registers under the {@code /cubes} tree. */
    public static void commands(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<class_2168>literal("cubes").then(
                LiteralArgumentBuilder.<class_2168>literal("calibrate")
                        .requires(source -> source.method_9259(2))     // permission level 2, like the cheat commands
                        .executes(context -> calibrate(context.getSource(), 2048))
                        .then(RequiredArgumentBuilder.<class_2168, Integer>argument("size",
                                        IntegerArgumentType.integer(64, 65536))
                                .executes(context -> calibrate(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "size"))))));
    }

    /**
     * Reads the player's column on the server thread, then does the slow sampling on a worker
     * thread; returns 1 at once, before any result exists.
     */
    private static int calibrate(class_2168 source, int size) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        class_3218 level = source.method_9211().method_3847(Cubic.LEVEL);
        if (level == null || !(CubicLevel.of(level) instanceof ServerCubeWorld cubes)
                || !(cubes.generator() instanceof EarthGenerator earth)) {
            source.method_9213(class_2561.method_43470("This save's cubic world is not the Earth."));
            return 0;
        }
        // The column is captured here, so moving during the run does not shift the area.
        class_2338 at = player.method_24515();
        String place = earth.place(at.method_10263(), at.method_10260());
        source.method_9226(() -> class_2561.method_43470("Calibrating " + size + " blocks around " + place + "...")
                .method_27692(class_124.field_1080), false);
        // runs off the server thread; the result is posted back to it
        Thread thread = new Thread(() -> {
            // Any failure is logged and turned into a chat line, so the player always gets an
            // answer.
            String result;
            try {
                result = run(earth, at.method_10263(), at.method_10260(), size);
            } catch (RuntimeException | java.io.IOException failure) {
                LordaLixMod.LOGGER.warn("Calibration failed", failure);
                result = "Calibration failed: " + failure.getMessage();
            }
            String message = result;
            // The message is handed back to the server's executor, so it is sent from the server
            // thread and not the worker.
            source.method_9211().execute(() -> source.method_9226(() -> class_2561.method_43470(message), false));
        }, "Earth calibration");
        // Daemon, so an unfinished calibration does not keep the process alive on shutdown.
        thread.setDaemon(true);
        thread.start();
        return 1;
    }

    /** Renders the panels and the report; writes both files. Returns the summary line. */
    static String run(EarthGenerator earth, int cx, int cz, int size) throws java.io.IOException {
        return run(earth, CubicSettings.imagery(),
                Loader.INSTANCE.gameDir().resolve("lordalix").resolve("calibration"), null, cx, cz, size);
    }

    /** Like the above: {@code folder} and {@code named} let a harness keep the pictures for review. */
    static String run(EarthGenerator earth, ImagerySource imagery, java.nio.file.Path folder,
                      @javax.annotation.Nullable String named, int cx, int cz, int size)
            throws java.io.IOException {
        ImageryGround ground = earth.imageryGround(imagery);
        // Blocks per pixel; e.g. size 2048 gives 5.33, size 64 gives 0.17.
        double step = size / (double) PIXELS;
        // Rounded down to a power of two, at least 1: step 5.33 gives voxel 4, 0.17 gives 1, and
        // size 65536 (step 170.7) gives 128.
        int voxel = Math.max(1, Integer.highestOneBit((int) Math.max(1, step)));   // the real block size
        int zoom = ground.zoom(voxel);
        // The area is prepared and its imagery prefetched before the pixel loop begins.
        earth.prepare(cx, cz);
        // fetch the area's imagery before sampling it; mean() then only reads
        imagery.prefetch(earth.grid(), cx - size / 2.0, cz - size / 2.0, cx + size / 2.0, cz + size / 2.0,
                zoom);

        // Four panels side by side: 4 * 384 + 3 * 8 = 1560 wide, with panels starting at x 0, 392,
        // 784 and 1176.
        BufferedImage image = new BufferedImage(4 * PIXELS + 3 * GAP, PIXELS, BufferedImage.TYPE_INT_RGB);
        // The heat panel keeps this white wherever a pixel is water or has no imagery.
        for (int i = 0; i < image.getWidth(); i++)
            for (int j = 0; j < PIXELS; j++)
                image.setRGB(i, j, 0xFFFFFF);    // white gaps between the panels
        Map<String, Group> groups = new HashMap<>();
        double[] linear = new double[3];
        double totalOff = 0;
        double changed = 0;
        int land = 0;

        for (int j = 0; j < PIXELS; j++)
            for (int i = 0; i < PIXELS; i++) {
                // block at the centre of this pixel
                int x = (int) Math.floor(cx - size / 2.0 + (i + 0.5) * step);
                // Pixel centres: pixel 0 lands half a step inside the west or north edge.
                int z = (int) Math.floor(cz - size / 2.0 + (j + 0.5) * step);
                int y = earth.surfaceY(x, z);
                int water = earth.waterY(x, z);
                // Height change across two blocks on each axis, summed; flat ground gives 0.
                int slope = Math.abs(earth.surfaceY(x + 1, z) - earth.surfaceY(x - 1, z))
                        + Math.abs(earth.surfaceY(x, z + 1) - earth.surfaceY(x, z - 1));

                // the same column generated without and with imagery
                SurfaceGenerator.Surface plain = earth.surface(x, z, y, water, slope, voxel, null);
                SurfaceGenerator.Surface with = earth.surface(x, z, y, water, slope, voxel, ground);

                // MIN_VALUE means the column has no water level.
                boolean wet = water != Integer.MIN_VALUE && water > y;
                int plainRgb = wet ? 0x2B4F8C : colour(plain, x, z);
                int withRgb = wet ? 0x2B4F8C : colour(with, x, z);
                // Shading distance is the step truncated to whole blocks, never below 1.
                double light = shade(earth, x, z, Math.max(1, (int) step));
                image.setRGB(PIXELS + GAP + i, j, scale(plainRgb, light));
                image.setRGB(2 * (PIXELS + GAP) + i, j, scale(withRgb, light));

                // one imagery mean over the area this pixel covers
                double px = earth.grid().pixelX(x + 0.5, zoom);
                double py = earth.grid().pixelY(z + 0.5, zoom);
                // Imagery pixels averaged per calibration pixel; e.g. a step of 5.33 blocks over
                // 2-block imagery pixels gives 3.
                int span = Math.max(1, (int) Math.round(step / earth.grid().blocksPerPixel(zoom)));
                // Columns without imagery are not counted as land and join no group.
                if (!imagery.mean(px, py, zoom, span, linear)) {
                    image.setRGB(i, j, 0x000000);    // black where the source has no data
                    continue;
                }
                image.setRGB(i, j, rgb(linear));
                if (wet)
                    continue;   // water has no ground to score against the palette

                GroundPalette.Reading satellite = GroundPalette.read(linear);
                // The gap is measured against the generation without imagery, not the corrected
                // one.
                double off = distance(satellite, plainRgb);
                image.setRGB(3 * (PIXELS + GAP) + i, j, heat(off));
                land++;
                totalOff += off;
                // Counts land columns where imagery alters the top block or the tree count.
                if (with.top() != plain.top() || with.trees() != plain.trees())
                    changed++;

                // Key such as "grass_block + trees in forest"; a biome without a registry key
                // groups under "?".
                String key = class_7923.field_41175.method_10221(plain.top().method_26204()).method_12832()
                        + (plain.trees() > 0 ? " + trees" : "")
                        + " in " + plain.biome().method_40230()
                                .map(k -> k.method_29177().method_12832()).orElse("?");
                Group group = groups.computeIfAbsent(key, Group::new);
                group.add(satellite, linear, plainRgb, off);
            }

        GeoPoint centre = earth.grid().geographic(cx, cz);
        Files.createDirectories(folder);
        String name = named != null ? named
                : String.format(Locale.ROOT, "%.4f_%.4f_%d", centre.latitude(), centre.longitude(), size);
        ImageIO.write(image, "png", folder.resolve(name + ".png").toFile());
        // With no land pixels the mean and the change share are reported as 0 instead of dividing
        // by zero.
        double meanOff = land == 0 ? 0 : totalOff / land;

        Files.writeString(folder.resolve(name + ".txt"),
                report(centre, size, land, meanOff, changed, groups));
        return String.format(Locale.ROOT,
                "Calibration of %s: generated ground is %.1f off the satellite on average; imagery would change %.0f%% of land. "
                        + "Saved lordalix/calibration/%s.png and .txt",
                centre, meanOff, land == 0 ? 0 : 100.0 * changed / land, name);
    }

    // ---- the report -------------------------------------------------------------------

    /** Measurements adding up to a group. */
    private static final class Group {
        /**
         * Running sums; every average divides by count, which is at least 1 because a group is
         * created only right before its first add().
         */
        final String key;
        int count;
        int bare;   // not a shadow, not a green plant: this is ground
        double off;
        double genL, satL, genGreen, satGreen;
        double r, g, b, sr, sg, sb;   // colour sums, for the mean swatches
        final int[] matches = new int[GroundPalette.Ground.values().length];

        Group(String key) {
            this.key = key;
        }

        void add(GroundPalette.Reading satellite, double[] linear, int generated, double off) {
            count++;
            this.off += off;
            // the generated ground scored with the same instrument as the satellite
            GroundPalette.Reading made = GroundPalette.read(new double[]{
                    linear(generated >> 16 & 0xFF), linear(generated >> 8 & 0xFF), linear(generated & 0xFF)});
            genL += made.lightness();
            satL += satellite.lightness();
            genGreen += made.greenness();
            satGreen += satellite.greenness();
            r += generated >> 16 & 0xFF;
            g += generated >> 8 & 0xFF;
            b += generated & 0xFF;
            int sat = rgb(linear);
            sr += sat >> 16 & 0xFF;
            sg += sat >> 8 & 0xFF;
            sb += sat & 0xFF;
            if (!satellite.shadow() && !satellite.green()) {
                bare++;
                // Roll 0 makes the match deterministic, always the nearest ground of the whole
                // palette.
                matches[GroundPalette.match(satellite, GroundPalette.Ground.values(), 0).ordinal()]++;
            }
        }

        int generated() {
            // Mean channels, truncated to integers.
            return (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
        }

        int satellite() {
            return (int) (sr / count) << 16 | (int) (sg / count) << 8 | (int) (sb / count);
        }

        /** The vanilla blocks the bare pixels resemble, most first, as share of the bare ones. */
        String matches() {
            StringBuilder text = new StringBuilder();
            Integer[] order = new Integer[matches.length];
            for (int i = 0; i < order.length; i++)
                order[i] = i;
            // Palette indices ordered by how many bare pixels matched them, most first.
            java.util.Arrays.sort(order, (a, b) -> matches[b] - matches[a]);
            // Under 10% bare pixels the shares would rest on too few pixels, so no blocks are
            // listed.
            if (bare * 10 < count)
                return "(mostly green or shadow)";
            // At most three blocks, each with at least 10% of the bare pixels; e.g. 50 bare with
            // matches 30, 15 and 4 lists the first two at 60% and 30%.
            for (int k = 0; k < 3 && matches[order[k]] * 10 >= bare; k++)
                text.append(k == 0 ? "" : ", ").append(GroundPalette.Ground.values()[order[k]].id())
                        .append(' ').append((100 * matches[order[k]]) / bare).append('%');
            // Shares are truncated integer percentages.
            return text.append(" (bare ").append((100 * bare) / count).append("%)").toString();
        }
    }

    private static String report(GeoPoint centre, int size, int land, double meanOff, double changed,
                                 Map<String, Group> groups) {
        StringBuilder out = new StringBuilder();
        out.append(String.format(Locale.ROOT,
                "Calibration at %s, %d blocks square. Panels: satellite | generation alone | with imagery "
                        + "| color gap (blue none, red %.0f+)%n", centre, size, 24.0));
        out.append(String.format(Locale.ROOT,
                "Land pixels read: %d; mean color gap %.1f; imagery would change %.0f%% of them.%n%n",
                land, meanOff, land == 0 ? 0 : 100.0 * changed / land));
        out.append("share  gap    color gen / sat     lightness gen/sat  green gen/sat   "
                + "bare ground there looks like            group\n");
        List<Group> sorted = new ArrayList<>(groups.values());
        // Largest groups first.
        sorted.sort((a, b) -> Double.compare(b.count, a.count));
        for (Group g : sorted) {
            // With 10000 land pixels a group of 99 is dropped and one of 100 is kept.
            if (g.count * 100 < land)      // groups below 1% of the land are left out
                continue;
            out.append(String.format(Locale.ROOT,
                    "%4.0f%%  %4.1f%s  %s / %s   %5.1f / %5.1f     %5.3f / %5.3f   %-38s  %s%n",
                    100.0 * g.count / land, g.off / g.count, g.off / g.count > OFF ? "*" : " ",
                    hex(g.generated()), hex(g.satellite()),
                    g.genL / g.count, g.satL / g.count, g.genGreen / g.count, g.satGreen / g.count,
                    g.matches(), g.key));
        }
        out.append("\n* color gap above ").append((int) OFF)
                .append(": the group looks unlike the place. Lightness is CIELAB L*; green is the excess green\n")
                .append("of sRGB chromaticity (about 0 for bare ground, 0.1 and up for lush plants). 'Bare ground "
                        + "there looks like' lists, for the\ngroup's pixels the satellite shows bare (not green, not shadow), the "
                        + "nearest vanilla ground blocks with shares and the bare share.\n");
        return out.toString();
    }

    // ---- generated colour -------------------------------------------------------------

    /** The colour the generator draws this column with: top block, grass or leaves over it. */
    static int colour(SurfaceGenerator.Surface surface, int x, int z) {
        class_2680 top = surface.top();
        Integer known = GROUND_RGB.get(top);
        // Water is checked before the palette lookup and shown in the same blue as wet columns.
        if (top.method_27852(class_2246.field_10382))
            return 0x2B4F8C;                 // a shore dipped below the waterline (minecraft:water)
        int ground;
        if (known != null)
            ground = known;
        else if (top.method_27852(class_2246.field_10219))
            ground = tint(surface.biome().comp_349().method_8711(x, z), 0.58);
        else {
            // any other top block's own map colour
            ground = top.method_26205(class_2682.field_12294, class_2338.field_10980).field_16011;
        }
        // blend the biome's leaf colour in by tree density
        double canopy = Math.min(1.0, surface.trees() * 0.006);
        if (canopy <= 0)
            return ground;
        int leaves = tint(surface.biome().comp_349().method_8698(), 0.48);
        return blend(ground, leaves, canopy);
    }

    // ---- colour ----------------------------------------------------------------------

    /** CIELAB distance between a reading and a colour, with lightness down-weighted. */
    private static double distance(GroundPalette.Reading satellite, int rgb) {
        double[] lab = GroundPalette.lab(linear(rgb >> 16 & 0xFF), linear(rgb >> 8 & 0xFF),
                linear(rgb & 0xFF));
        // Lightness counts 0.45 of a chroma difference: a gap of 20 in L* alone scores 9.
        double dl = (satellite.lightness() - lab[0]) * 0.45;
        double da = satellite.a() - lab[1];
        double db = satellite.b() - lab[2];
        return Math.sqrt(dl * dl + da * da + db * db);
    }

    /** Slope shading from the generator's own heights. */
    private static double shade(EarthGenerator earth, int x, int z, int d) {
        double dx = earth.surfaceY(x + d, z) - earth.surfaceY(x - d, z);
        double dz = earth.surfaceY(x, z + d) - earth.surfaceY(x, z - d);
        // Slopes rising toward +x or +z are lit, the others darkened; e.g. a rise of 2 across d =
        // 1 on x alone gives 1.35, clamped to 1.25.
        return Math.clamp(1.0 + (dx + dz) / (2.0 * d) * 0.35, 0.55, 1.25);
    }

    private static int heat(double off) {
        // A gap of 0 is blue (40, 60, 200), 12 is (147, 140, 100), and 24 or more is red (255, 60,
        // 0).
        double t = Math.clamp(off / 24.0, 0, 1);
        return (int) (40 + 215 * t) << 16 | (int) (60 + 80 * (1 - Math.abs(2 * t - 1))) << 8
                | (int) (200 * (1 - t));
    }

    private static int tint(int rgb, double factor) {
        return scale(rgb, factor);
    }

    private static int blend(int a, int b, double t) {
        // t = 0 gives a, t = 1 gives b.
        int r = (int) ((a >> 16 & 0xFF) * (1 - t) + (b >> 16 & 0xFF) * t);
        int g = (int) ((a >> 8 & 0xFF) * (1 - t) + (b >> 8 & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return r << 16 | g << 8 | bl;
    }

    private static int scale(int rgb, double factor) {
        // Factors above 1 saturate each channel at 255.
        int r = (int) Math.min(255, (rgb >> 16 & 0xFF) * factor);
        int g = (int) Math.min(255, (rgb >> 8 & 0xFF) * factor);
        int b = (int) Math.min(255, (rgb & 0xFF) * factor);
        return r << 16 | g << 8 | b;
    }

    private static double linear(int c) {
        double v = c / 255.0;
        // Standard sRGB decoding to linear light; e.g. 128 gives about 0.216.
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static int rgb(double[] linear) {
        int r = (int) Math.round(255 * GroundPalette.srgb(linear[0]));
        int g = (int) Math.round(255 * GroundPalette.srgb(linear[1]));
        int b = (int) Math.round(255 * GroundPalette.srgb(linear[2]));
        // Channels are clamped, so a linear value outside 0 to 1 still packs into one byte each.
        return Math.clamp(r, 0, 255) << 16 | Math.clamp(g, 0, 255) << 8 | Math.clamp(b, 0, 255);
    }

    private static String hex(int rgb) {
        return String.format(Locale.ROOT, "#%06X", rgb);
    }
}
