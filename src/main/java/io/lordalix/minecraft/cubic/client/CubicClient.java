package io.lordalix.minecraft.cubic.client;

import io.lordalix.minecraft.LordaLixMod;
import io.lordalix.minecraft.cubic.CubicLevel;
import io.lordalix.minecraft.cubic.Timings;
import io.lordalix.minecraft.cubic.jet.JetStream;
import io.lordalix.minecraft.cubic.play.EarthConfig;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.class_1657;
import net.minecraft.class_1936;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_5636;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_758;

import org.joml.Matrix4f;

/**
 * Client-side Cubic hooks: world lifecycle, ticking, frame timing, level rendering stages, fog and the F3 screen.
 */
public final class CubicClient {
    /**
     * Static hooks only; never instantiated.
     */
    private CubicClient() { }

    public static void load(class_1936 level) {
        if (level instanceof class_638 clientLevel) ClientCubeWorld.attach(clientLevel);
    }

    public static void unload(class_1936 level) {
        // Only a level whose cubes are a ClientCubeWorld is closed, and its cubes are then set to
        // null so the level stops referring to the closed world.
        if (level instanceof class_638 clientLevel && CubicLevel.of(clientLevel) instanceof ClientCubeWorld world) {
            world.close();
            ((CubicLevel) clientLevel).lordalix$setCubes(null);
        }
    }

    public static void respawn() {
        var world = ClientCubeWorld.current();
        if (world != null) world.reset();
    }

    /** True while the cube at the player's block or the one two blocks below it is not loaded yet. */
    private static boolean waitingForCubes(ClientCubeWorld world, class_1657 player) {
        // Both checks use the player's column; the second keeps the wait going until the cube two
        // blocks below the player's block is present too.
        return world.cubeAtBlock(player.method_31477(), player.method_31478(), player.method_31479()) == null
                || world.cubeAtBlock(player.method_31477(), player.method_31478() - 2, player.method_31479()) == null;
    }

    /** Whether the player is one of Replay Mod's entities. */
    private static boolean inReplay(class_1657 player) {
        // Matched by class name, so no Replay Mod class is needed to compile or run this.
        return player.getClass().getName().startsWith("com.replaymod.");
    }

    /** True while the client player is a Replay Mod entity, i.e. during replay playback. */
    public static boolean inReplay() {
        class_746 player = class_310.method_1551().field_1724;
        return player != null && inReplay(player);
    }

    /**
     * Start of level rendering. Begins a frame when no frame() call did, while Flawless or a replay drives rendering;
     * in a replay without Flawless it also ticks the renderers, at most once every 100 ms.
     */
    public static void levelPass() {
        boolean flawless = Flawless.active();
        boolean replay = inReplay();
        // frame() sets framed, so a pass right after a frame() call starts no second frame;
        // clearing it here means the next pass starts one unless frame() runs first.
        if (!framed && (flawless || replay)) startFrame();
        framed = false;
        var world = ClientCubeWorld.current();
        // tick() also sets tickedAt, so this runs only after 100 ms (100_000_000 ns) without a
        // client tick, keeping the renderers ticking at most ten times a second.
        if (replay && !flawless && world != null && System.nanoTime() - tickedAt > 100_000_000L) {
            tickedAt = System.nanoTime();
            world.renderer().tick();
            world.far().tick();
        }
        if (flawless && world != null) Flawless.settle(world);
    }

    /**
     * Position the player is pinned to while waiting; null whenever no hold is in force.
     */
    private static class_243 held;

    /** Keeps the player in place, without motion or fall distance, while the cubes around it are still missing. */
    private static void hold() {
        class_746 player = class_310.method_1551().field_1724;
        var world = ClientCubeWorld.current();
        if (world == null || player == null || player.method_7325() || inReplay(player) || player.method_6128()
                || player.method_5765() || JetStream.aboveTerrain(player) || !waitingForCubes(world, player)) {
            held = null;
            return;
        }
        // Re-anchor only on the first wait or after moving more than two blocks from the anchor.
        if (held == null || held.method_1025(player.method_19538()) > 4.0) held = player.method_19538();
        // Position, motion and fall distance are all reset each time, so nothing builds up during
        // the wait.
        player.method_33574(held);
        player.method_18799(class_243.field_1353);
        player.method_38785();
    }

    public static void tickStart() {
        hold();
    }

    public static void tick() {
        // Read by levelPass(), which ticks the renderers itself only when this has not run for 100
        // ms.
        tickedAt = System.nanoTime();
        hold();
        var world = ClientCubeWorld.current();
        if (world != null) {
            world.checkShaders();
            world.renderer().tick();
            world.far().tick();
        }
        PhotonCloudsHook.tick();

        // perfTicks only counts ticks that have a world while logging is on. With PERF_TICKS at
        // 100, one line is written per 100 such ticks.
        if (world != null && Timings.LOG && ++perfTicks % PERF_TICKS == 0) {
            Runtime runtime = Runtime.getRuntime();
            class_4184 camera = class_310.method_1551().field_1773.method_19418();
            // Only byView[0] is used below.
            int[] byView = world.renderer().meshesByView(camera.method_19326(), camera.method_19330());
            // ">> 20" turns bytes into MB: 268,435,456 >> 20 = 256.
            LordaLixMod.LOGGER.info(
                    "cubic perf: {} fps, heap {} MB, {} cubes, {} meshes ({} in view, {} drawn, {} behind rock, {} tested hidden, {} in shadow map, {} draw calls, {} shared buffers {} MB, {} MB used), {} to compile, "
                            + "far {}/{} columns {}% settled ({}% in view) {} MB {} draws ({} of them only where queries pass), {} sent again, {}; {}",
                    class_310.method_1551().method_47599(), (runtime.totalMemory() - runtime.freeMemory()) >> 20,
                    world.loadedCubes(), world.renderer().meshCount(), byView[0], world.renderer().visibleMeshCount(),
                    world.renderer().caveCulledCount(), world.renderer().occlusionTestedCount(), world.renderer().shadowDrawnCount(), world.renderer().drawCallCount(),
                    world.renderer().regionBufferCount(), world.renderer().regionBufferMegabytes(), world.renderer().regionUsedMegabytes(),
                    world.renderer().pendingCount(),
                    world.far().drawnCount(), world.far().columnCount(), world.far().settledPercent(),
                    world.far().settledInViewPercent(), world.far().vertexBytes() >> 20, world.far().drawnRanges(),
                    world.far().queryHiddenRanges(), world.far().replacedCount(), world.far().previews(), timings(1));
        }
    }

    /** Every timing bucket as read by the given reader: 0 for the debug screen, 1 for the perf log. */
    private static String timings(int reader) {
        // debugText splits this string on ", ", so an entry holding ", " itself would be split
        // across two entries.
        return String.join(", ",
                Timings.FRAME.read(reader),
                Timings.CUBE_DRAW.read(reader), Timings.CUBE_CAVES.read(reader),
                Timings.FAR_DRAW.read(reader), Timings.FAR_WALK.read(reader), Timings.FAR_WATER.read(reader),
                Timings.CUBE_UPLOAD.read(reader), Timings.FAR_UPLOAD.read(reader),
                Timings.CUBE_SNAPSHOT.read(reader), Timings.CUBE_MESH.read(reader), Timings.CUBE_LIGHT.read(reader),
                Timings.FAR_MESH.read(reader), Timings.FAR_MAKE.read(reader),
                Timings.SERVER_TICK.read(reader), Timings.CUBE_UNLOAD.read(reader), Timings.CUBE_FLUSH.read(reader));
    }

    /**
     * nanoTime of the previous startFrame; 0 until the first frame.
     */
    private static long lastFrame;

    /** Starts a frame and marks it, so the following level pass does not start another. */
    public static void frame() {
        startFrame();
        framed = true;
    }

    private static int perfTicks;

    /** Client ticks between two perf log lines. */
    private static final int PERF_TICKS = Math.max(1, Integer.getInteger("lordalix.cubic.perfTicks", 100));

    /**
     * Set by frame(), cleared by the next levelPass().
     */
    private static boolean framed;

    /**
     * nanoTime of the last tick() or of levelPass()'s own renderer tick.
     */
    private static long tickedAt;

    /** Begins the render frame for the level passes, the cube renderer and the far renderer, and records the frame time. */
    private static void startFrame() {
        LevelPasses.beginFrame();

        var world = ClientCubeWorld.current();
        if (world != null) {
            world.renderer().beginFrame();
            world.far().beginFrame();
        }

        long now = System.nanoTime();
        // No gap to measure before the first frame.
        if (world != null && lastFrame != 0) Timings.FRAME.add(now - lastFrame);
        lastFrame = now;
    }

    /** Level render stages the Cubic world draws at. */
    public enum Stage {
        AFTER_CUTOUT_BLOCKS, AFTER_ENTITIES, AFTER_BLOCK_ENTITIES, AFTER_TRANSLUCENT_BLOCKS, AFTER_PARTICLES
    }

    /**
     * One pass of the Cubic world at one render stage. In a shadow pass only the shadow map is drawn, at the cutout
     * stage. Otherwise opaque cubes and far terrain are drawn at the cutout stage, or after entities when that was
     * missed; block entities after block entities; far water and translucent cubes after translucent blocks or particles.
     */
    public static void render(Stage stage, class_4184 camera, class_4604 frustum,
                              Matrix4f modelView, Matrix4f projection, class_4587 pose,
                              float partialTick) {
        var world = ClientCubeWorld.current();
        if (world == null) return;
        var renderer = world.renderer();
        // During a shadow pass every stage but the cutout stage draws nothing.
        if (ShaderBlocks.shadowPass()) {
            if (stage == Stage.AFTER_CUTOUT_BLOCKS) renderer.drawShadow(camera, modelView, projection);
        } else if (stage == Stage.AFTER_CUTOUT_BLOCKS
                || (stage == Stage.AFTER_ENTITIES && !renderer.drewOpaqueThisPass())) {
            renderer.drawOpaque(camera, frustum, modelView, projection);
            world.far().draw(camera, frustum, modelView, projection);
        } else if (stage == Stage.AFTER_BLOCK_ENTITIES) {
            renderer.drawBlockEntities(camera, frustum, pose, partialTick);
        } else if (stage == Stage.AFTER_TRANSLUCENT_BLOCKS || stage == Stage.AFTER_PARTICLES) {
            world.far().drawWater(camera, modelView, projection);
            renderer.drawTranslucent(camera, frustum, modelView, projection);
        }
    }

    /**
     * timings(0) split on ", "; empty until the first refresh.
     */
    private static String[] timingLines = new String[0];

    private static long timingsAt;

    /**
     * Depths are in blocks below sea level; DARKEST is the lowest light factor returned.
     */
    private static final double LIT_DEPTH = 100.0;
    private static final double FADE_DEPTH = 700.0;
    private static final double DARKEST = 0.15;

    /**
     * Cubic and far-terrain lines for the F3 left column, followed by the timings two to a line, refreshed every half second.
     */
    public static void debugText(List<String> left) {
        var world = ClientCubeWorld.current();
        if (world == null) return;
        // Lines go after at most the first three existing ones; a shorter list gets them at its
        // end.
        int at = Math.min(3, left.size());
        left.add(at, "Cubic: " + world.loadedCubes() + " cubes, " + world.renderer().meshCount()
                + " meshes, " + world.renderer().pendingCount() + " to compile");
        left.add(at + 1, "Far: " + world.far().drawnCount() + "/" + world.far().columnCount() + " columns, "
                + world.far().settledPercent() + "% settled (" + world.far().settledInViewPercent() + "% in view), "
                + world.far().vertexBytes() / 1048576L + " MB, " + world.far().drawnRanges() + " draws");
        int held = EarthConfig.sharpnessSteps();
        if (held > 0) left.add(at + 2, "Far sharpness held " + held + " lower to hold " + EarthConfig.FAR_TARGET_FPS.get() + " fps");
        String zoom = world.far().zoomInfo();
        // Placed after the sharpness line when that line was added.
        if (!zoom.isEmpty()) left.add(at + (held > 0 ? 3 : 2), zoom);

        long now = System.nanoTime();
        // The timing text changes at most twice a second (500_000_000 ns).
        if (now - timingsAt > 500_000_000L) {
            timingsAt = now;
            timingLines = timings(0).split(", ");
        }
        for (int i = 0; i < timingLines.length; i += 2) {
            // Each insert at at + 2 + i / 2 pushes the sharpness and zoom lines down, so they end
            // up after the timings. The 16 timings fill 8 lines at at + 2 to at + 9.
            left.add(at + 2 + i / 2,
                    i + 1 < timingLines.length ? timingLines[i] + ", " + timingLines[i + 1] : timingLines[i]);
        }
    }

    /**
     * Light left in underwater fog: full down to LIT_DEPTH blocks below sea level, then fading exponentially
     * over FADE_DEPTH blocks, never below DARKEST.
     */
    public static float waterFogLight(class_4184 camera) {
        // Full light unless a Cubic world exists and the camera is in the fluid type checked here.
        if (ClientCubeWorld.current() == null || camera.method_19334() != class_5636.field_27886) return 1;
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return 1;
        // A depth of 200 gives exp(-100 / 700) ≈ 0.87. Below about 1428 blocks the DARKEST floor
        // of 0.15 applies.
        double depth = level.method_8615() - camera.method_19326().field_1351;
        if (depth <= LIT_DEPTH) return 1;
        return (float) Math.max(DARKEST,
                Math.exp(-(depth - LIT_DEPTH) / FADE_DEPTH));
    }

    /**
     * Terrain fog range for open air at full render distance, following the far renderer's fog scaled by its haze,
     * with the start pushed out by the camera's height above the sky top. Null leaves the vanilla fog.
     */
    public static @Nullable float[] fog(
            class_758.class_4596 mode,
            class_5636 type,
            class_4184 view, float farPlaneDistance) {
        if (ClientCubeWorld.current() == null
                || mode != class_758.class_4596.field_20946
                || type != class_5636.field_27888) return null;
        // A far plane more than one block short of full render distance keeps the vanilla fog.
        if (farPlaneDistance < class_310.method_1551().field_1773.method_3193() - 1) return null;

        class_243 camera = view.method_19326();
        var world = ClientCubeWorld.current();
        float height = (float) camera.field_1351
                - world.skyTop(class_3532.method_15357(camera.field_1352), class_3532.method_15357(camera.field_1350));
        // With haze at the edge, the far renderer's fog is used unscaled.
        float scale = FarRenderer.hazeAtEdge() ? 1.0F : world.far().hazeScale(camera.field_1350);
        float end = FarRenderer.fogEnd() * scale;
        // Start never goes past 80% of end, so at least a fifth of the range fades. fogStart 1000,
        // end 2000 and height 1000: max(1000, 1250) = 1250, within the 1600 cap.
        float start = Math.min(Math.max(FarRenderer.fogStart() * scale, height * 1.25F), end * 0.8F);
        return new float[] { start, end };
    }

    /** Centred loading message while the player waits for the cubes around it. */
    public static void waiting(class_332 graphics) {
        class_310 mc = class_310.method_1551();
        var world = ClientCubeWorld.current();
        class_746 player = mc.field_1724;
        if (world == null || player == null || player.method_7325() || inReplay(player)) return;
        if (JetStream.outrunsTerrain(player) || !waitingForCubes(world, player)) return;

        class_332 gui = graphics;
        class_2561 text = class_2561.method_43470("Loading terrain at Y " + player.method_31478() + "...");
        gui.method_27534(mc.field_1772, text, gui.method_51421() / 2, gui.method_51443() / 2 - 20, 0xFFFFFF);
    }
}
